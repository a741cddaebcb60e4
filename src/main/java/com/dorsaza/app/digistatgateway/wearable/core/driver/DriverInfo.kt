package com.dorsaza.app.digistatgateway.wearable.core.driver

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName.*

/**
 * One constant a device model. target is the key of its driver, name (deviceName) the name stored
 * in the wearable configuration. ONLINE devices are connected as soon as they are found and stay
 * connected; ON_DEMAND ones are connected by a measurement screen. measureCategories are the
 * measure screens that the selector offers for the model: only those that TutorialHelper shows it.
 * UNKNOWN, the model of the device lists' headings, has the first MeasureType, so that a heading
 * sorts above every device of its group.
 */
enum class DriverInfo(
    val vendor: String,
    val model: String,
    val measureCategories: Collection<MeasureCategory>,
    val params: List<ParamName>,
    val mode: Mode = Mode.ON_DEMAND,
    val type: MeasureType = MeasureType.SPORADIC
) {
    UNKNOWN("", "", listOf(MeasureCategory.UNKNOWN), emptyList(), type = MeasureType.CONTINUOUS),
    DEFAULT("", "", listOf(MeasureCategory.GENERIC), emptyList()),
    GENERIC_DEVICE("", "Generic", listOf(MeasureCategory.GENERIC), listOf(HR, SPO2, RR, SKIN_TEMP), Mode.ONLINE, MeasureType.CONTINUOUS),
    ACTIVITY_SENSOR("", "Activity", listOf(MeasureCategory.GENERIC), listOf(ACTIVITY), Mode.ONLINE, MeasureType.CONTINUOUS),
    PO3("iHealth", "PO3", listOf(MeasureCategory.SPO2), listOf(SPO2, HR_SPO2)),
    BP3("iHealth", "BP3", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    BP5("iHealth", "BP5", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    BP5S("iHealth", "BP5S", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    BP550BT("iHealth", "BP550BT", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    BG5("iHealth", "BG5", listOf(MeasureCategory.GLUCOMETER), listOf(GLYCEMIA)),
    BG5S("iHealth", "BG5S", listOf(MeasureCategory.GLUCOMETER), listOf(GLYCEMIA)),
    EVERION("Biofourmis", "Everion", listOf(MeasureCategory.GENERIC), listOf(HR, RR, HRV, SPO2, SKIN_TEMP, BODY_TEMP, IPI), Mode.ONLINE, MeasureType.CONTINUOUS),
    CACHING("", "Caching", listOf(MeasureCategory.GENERIC), emptyList(), Mode.ONLINE, MeasureType.CONTINUOUS),
    CHECKME_O2("Viatom", "Checkme O2", listOf(MeasureCategory.GENERIC), listOf(SPO2, HR_SPO2), Mode.ONLINE, MeasureType.CONTINUOUS),
    THERMOMETER("", "Thermometer", listOf(MeasureCategory.GENERIC), listOf(BODY_TEMP), Mode.ONLINE, MeasureType.CONTINUOUS),
    KA("", "KA", listOf(MeasureCategory.GENERIC), listOf(HR, STEPS), Mode.ONLINE, MeasureType.CONTINUOUS),
    BRIROTRO("Brirotro", "Patch", listOf(MeasureCategory.GENERIC), listOf(HR, RR, SPO2, SKIN_TEMP, HRV, STEPS, AWAKE, ACTIVITY), Mode.ONLINE, MeasureType.CONTINUOUS),
    VV200("Brirotro", "VV200", listOf(MeasureCategory.GENERIC), listOf(HR, RR, SKIN_TEMP), Mode.ONLINE, MeasureType.CONTINUOUS),
    VV330("Brirotro", "VV330", listOf(MeasureCategory.GENERIC), listOf(HR, RR, SKIN_TEMP, WAVEFORM), Mode.ONLINE, MeasureType.CONTINUOUS),
    VITAL_PATCH("Brirotro", "VitalPatch", listOf(MeasureCategory.GENERIC), listOf(HR, RR, SKIN_TEMP, WAVEFORM), Mode.ONLINE, MeasureType.CONTINUOUS),
    GEMINI("Gemini", "Gemini", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    M4000("Vitalograph", "4000", listOf(MeasureCategory.SPIROMETER), listOf(PEF, FEV1, FEV075, FEV10, FEV1_10, FEF2575, FEV1PB, PEFPB, FEV1_PERC, PEF_PERC)),
    CMED("C-Med", "C-Med", listOf(MeasureCategory.GENERIC), listOf(SPO2, HR, BODY_TEMP), Mode.ONLINE, MeasureType.CONTINUOUS),
    R813("seca", "813", listOf(MeasureCategory.WEIGHT_SCALE), listOf(WEIGHT)),
    WT1("", "WT1", listOf(MeasureCategory.WEIGHT_SCALE), listOf(WEIGHT)),
    SURESYNC("GIMA", "SureSync", listOf(MeasureCategory.GLUCOMETER), listOf(GLYCEMIA)),
    HC03("Linktop", "HC03", listOf(MeasureCategory.SPO2, MeasureCategory.TEMP, MeasureCategory.ECG, MeasureCategory.PRESSURE), listOf(SPO2, HR_SPO2, BODY_TEMP, HR, HRV, RRI, RR, BP_SYSTOLIC, BP_DIASTOLIC, WAVEFORM)),
    LINKTOP("Linktop", "Linktop", listOf(MeasureCategory.GENERIC), listOf(SPO2, HR_SPO2, BODY_TEMP, HR, WAVEFORM)),
    OXITONE_1000M("Oxitone", "1000M", listOf(MeasureCategory.GENERIC), listOf(SPO2, HR_SPO2), Mode.ONLINE, MeasureType.CONTINUOUS),
    DEMO_PRESSURE("Demo", "Pressure", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    ASCOM_UMS_DEMO_GENERIC("Demo", "Generic", listOf(MeasureCategory.GENERIC), listOf(HR, RR, SPO2, SKIN_TEMP), Mode.ONLINE, MeasureType.CONTINUOUS),
    ASCOM_UMS_DEMO_GENERIC_WF("Demo", "Generic WF", listOf(MeasureCategory.GENERIC), listOf(HR, RR, WAVEFORM), Mode.ONLINE, MeasureType.CONTINUOUS),
    ASCOM_UMS_DEMO_THERM("Demo", "Thermometer", listOf(MeasureCategory.GENERIC), listOf(BODY_TEMP)),
    ASCOM_UMS_DEMO_PRESSURE("Demo", "Pressure", listOf(MeasureCategory.PRESSURE), listOf(BP_SYSTOLIC, BP_DIASTOLIC, HR)),
    ASCOM_UMS_DEMO_PO("Demo", "Pulse oximeter", listOf(MeasureCategory.SPO2), listOf(SPO2, HR_SPO2)),
    ASCOM_UMS_DEMO_SPIROMETER("Demo", "Spirometer", listOf(MeasureCategory.SPIROMETER), listOf(PEF, FEV1)),
    ASCOM_UMS_DEMO_SCALE("Demo", "Scale", listOf(MeasureCategory.WEIGHT_SCALE), listOf(WEIGHT)),
    ASCOM_UMS_DEMO_GLUCOMETER("Demo", "Glucometer", listOf(MeasureCategory.GLUCOMETER), listOf(GLYCEMIA));

    enum class MeasureCategory { GENERIC, UNKNOWN, PRESSURE, SPO2, SPIROMETER, WEIGHT_SCALE, GLUCOMETER, TEMP, ECG }

    enum class MeasureType { CONTINUOUS, SPORADIC }

    enum class Mode { ONLINE, ON_DEMAND }

    /** The key of the driver in WearableManager's driver map; the Linktop monitor's driver serves the HC03. */
    val target: String
        get() = if (this == LINKTOP) HC03.name else name

    val deviceName: String
        get() = name

    val manufacturer: String
        get() = vendor

    /** The source attribute of this model's parameters. */
    val source: String
        get() = name

    /** Sort key of the parameter lists. */
    val severity: Int
        get() = ordinal

    /** View types of the device lists: one a model. */
    object Registry {
        fun find(name: String): DriverInfo = DriverInfo.valueOf(name)

        fun driverAt(viewType: Int): String = entries[viewType].name

        fun viewTypeOf(name: String): Int = fromName(name).ordinal
    }

    companion object {
        @JvmField
        val registry = Registry

        /** The model of a stored name, or UNKNOWN. */
        @JvmStatic
        fun fromName(name: String): DriverInfo = entries.firstOrNull { it.name == name } ?: UNKNOWN

        /** The model whose position in this list is id, as a device barcode gives it. */
        @JvmStatic
        fun fromId(id: Int): DriverInfo = entries[id]
    }
}
