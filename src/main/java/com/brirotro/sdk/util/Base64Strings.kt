@file:JvmName("Base64Strings")

package com.brirotro.sdk.util

import com.brirotro.sdk.util5.StringUtilsKt

/** The UTF-8 text that this Base64 string encodes. */
fun String.base64Decode(): String = StringUtilsKt.base64Decode(this)
