package com.brirotro.sdk.m4000

/** One spirometry result of the M4000: flows in l/s (PEF in l/min), volumes in l, ratios in %. */
data class M4000Data(
    val isValid: Boolean,
    val pef: Int,
    val fev075: Float,
    val fev1: Float,
    val fev10: Float,
    val fev1Tenth: Float,
    val fef2575: Float,
    val fev1Pb: Float,
    val pefPb: Int,
    val fev1Perc: Int,
    val pefPerc: Int
)
