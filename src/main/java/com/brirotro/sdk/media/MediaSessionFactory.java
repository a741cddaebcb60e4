/*
 * Wraps the Android MediaSession constructor in a static method that takes a context, a tag and an
 * extras bundle.
 */
package com.brirotro.sdk.media;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;

/**
 * Creates {@link MediaSession} instances.
 */
public final class MediaSessionFactory {

    public static MediaSession createSession(
            Context context,
            String tag,
            Bundle sessionExtras) {
        return new MediaSession(context, tag, sessionExtras);
    }
}
