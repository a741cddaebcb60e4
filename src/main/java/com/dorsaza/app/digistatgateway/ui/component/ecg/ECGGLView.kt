/*
 * Declares an OpenGL surface view, open for subclassing, with code and XML constructors.
 */
package com.dorsaza.app.digistatgateway.ui.component.ecg

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

open class ECGGLView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs)
