/*
 * Pairs an error code with its message text in an immutable value; both fields are final and
 * checked non-null when constructed.
 */
package com.brirotro.sdk.error;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class ErrorInfo {
	@NotNull
	public final ErrorCode code;
	@NotNull
	public final String text;

	@NotNull
	public final ErrorCode getCode() {
		return this.code;
	}

	@NotNull
	public final String getText() {
		return this.text;
	}

	public ErrorInfo(@NotNull ErrorCode code, @NotNull String text) {
		Intrinsics.checkNotNullParameter(code, "code");
		Intrinsics.checkNotNullParameter(text, "text");
		this.code = code;
		this.text = text;
	}

	/**
	 * Delegates to the two-argument constructor, so the text is still null-checked and the code
	 * becomes GENERIC.
	 */
	public ErrorInfo(@NotNull String text) {
		this(ErrorCode.GENERIC, text);
	}
}
