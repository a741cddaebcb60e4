package com.dorsaza.app.digistatgateway.ui.component.ecg

/**
 * One ECG sample to draw: when it was taken, its value in millivolts and its colour.
 */
class EcgPoint {
    var time: Long = 0L
    var mv: Float = 0f
    var color: Int = 0
}
