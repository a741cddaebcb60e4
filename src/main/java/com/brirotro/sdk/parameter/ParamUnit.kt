package com.brirotro.sdk.parameter

/** The unit of a parameter's value, with the symbol shown beside it. */
enum class ParamUnit(val symbol: String) {
    NONE(""),
    BPM("bpm"),
    BREATH_PER_MINUTE("rpm"),
    CELSIUS("°C"),
    DEC_DEG("°"),
    KG("kg"),
    LITRE("L"),
    LITRES_PER_MINUTE("L/min"),
    LITRES_PER_SECOND("L/s"),
    METER("m"),
    MG_DL("mg/dL"),
    MMHG("mmHg"),
    MS("ms"),
    PERCENT("%")
}
