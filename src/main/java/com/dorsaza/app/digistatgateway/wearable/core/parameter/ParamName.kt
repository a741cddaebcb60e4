package com.dorsaza.app.digistatgateway.wearable.core.parameter

import android.content.Context

/**
 * The parameters that devices measure. value is the name sent to the server. RoomStorage stores
 * the ordinal, so new names go at the end only.
 */
enum class ParamName(val value: String, val isDisplayable: Boolean = true, val isExpert: Boolean = true) {
    ACTIVITY("ACTIVITY"),
    AWAKE("AWAKE", isDisplayable = false),
    BODY_TEMP("BODY_TEMP"),
    BP_DIASTOLIC("BP_DIASTOLIC"),
    BP_SYSTOLIC("BP_SYSTOLIC"),
    FEF2575("FEF2575"),
    FEV075("FEV075"),
    FEV1("FEV1"),
    FEV10("FEV10"),
    FEV1PB("FEV1PB", isDisplayable = false),
    FEV1_10("FEV1_10", isDisplayable = false),
    FEV1_PERC("FEV1_PERC", isDisplayable = false),
    GLYCEMIA("GLYCEMIA"),
    HR("HR"),
    HRV("HRV"),
    HR_SPO2("HR_SPO2"),
    IPI("IPI", isDisplayable = false),
    LAT("LAT", isDisplayable = false, isExpert = false),
    LON("LON", isDisplayable = false, isExpert = false),
    PEF("PEF"),
    PEFPB("PEFPB", isDisplayable = false),
    PEF_PERC("PEF_PERC", isDisplayable = false),
    PHONE_NUMBER("PHONE_NUMBER", isDisplayable = false, isExpert = false),
    RADIUS("RADIUS", isDisplayable = false, isExpert = false),
    RR("RR"),
    RRI("RRI", isDisplayable = false),
    RRIArray("RRIArray", isDisplayable = false),
    SKIN_TEMP("SKIN_TEMP"),
    SPO2("SPO2"),
    STEPS("STEPS"),
    WAVEFORM("WAVEFORM", isDisplayable = false),
    WAVEFORM_SNAPSHOT("WAVEFORM_SNAPSHOT", isDisplayable = false, isExpert = false),
    WEIGHT("WEIGHT");

    val key: String
        get() = value

    /** Kept by the cache and sent at once; waveforms are not. */
    val isCacheable: Boolean
        get() = this != WAVEFORM && this != WAVEFORM_SNAPSHOT

    /** The label shown in the parameter lists. */
    fun displayName(ctx: Context): String = value.replace('_', ' ')

    fun getLabel(ctx: Context): String = displayName(ctx)

    companion object {
        /** The parameter of a server name, case aside, or null when none has it. */
        @JvmStatic
        fun fromString(name: String): ParamName? = entries.firstOrNull { it.value.equals(name, ignoreCase = true) }
    }
}
