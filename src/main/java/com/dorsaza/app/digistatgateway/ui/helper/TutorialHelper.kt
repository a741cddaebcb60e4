/*
 * Chooses the image and the instruction text for each of the three tutorial steps of a measurement
 * (WAITING, PREPARING, MEASURING). The choice depends on the device's driver type and, for HC03
 * only, on the measure category. tutorialImage and tutorialText each test dev.info in an if/else
 * chain, and inside every branch an exhaustive when over TutorialStep gives one resource per step.
 * A device that neither chain covers raises IllegalArgumentException, so callers should ask only
 * for devices that have a tutorial. The two chains group devices slightly differently, so the
 * image for a device and its text are found in separate branches.
 */
package com.dorsaza.app.digistatgateway.ui.helper

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo.MeasureCategory

class TutorialHelper {
    companion object {
        /**
         * measure defaults to GENERIC and only the HC03 branches read it. An HC03 device asked for
         * with GENERIC, or with any category other than PRESSURE, SPO2, TEMP or ECG, therefore
         * matches no branch and reaches the throw; for example, tutorialImage(hc03, WAITING)
         * throws.
         */
        fun tutorialImage(dev: Device, page: TutorialStep, measure:MeasureCategory = MeasureCategory.GENERIC): Int {
            // This branch is tested before the wider BP5/BP5S branch below and returns the same
            // three pressure images. A BP5S whose version is anything other than "S" falls through
            // to that branch.
            return if (dev.info == DriverInfo.BP5S && dev.version == "S") {
                // Each when lists the three steps with no else. As an expression it compiles only
                // while these arms cover every TutorialStep value, so adding a step means adding
                // an arm in every branch of both methods.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_pressure_1
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_2
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_3
                }
            } else if (dev.info == DriverInfo.BP550BT) {
                // BP550BT uses a single image for all three steps.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_pressure_550bt
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_550bt
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_550bt
                }
            } else if (dev.info == DriverInfo.BP5 || dev.info == DriverInfo.BP5S) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_pressure_1
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_2
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_3
                }
            } else if (dev.info == DriverInfo.PO3) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_spo2_1
                    TutorialStep.PREPARING -> R.drawable.tut_spo2_2
                    TutorialStep.MEASURING -> R.drawable.tut_spo2_3
                }
            } else if (dev.info == DriverInfo.GEMINI) {
                // GEMINI shows the generic pressure image on every step.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_pressure_generic
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_generic
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_generic
                }
            } else if (dev.info == DriverInfo.M4000 || dev.info == DriverInfo.ASCOM_UMS_DEMO_SPIROMETER) {
                // The spirometer demo shares the M4000 images; PREPARING and MEASURING both show
                // the second picture.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut1_vitalograph_4000
                    TutorialStep.PREPARING -> R.drawable.tut2_vitalograph_4000
                    TutorialStep.MEASURING -> R.drawable.tut2_vitalograph_4000
                }
            } else if (dev.info == DriverInfo.R813) {
                // R813 and SURESYNC each keep their second image for MEASURING, so only WAITING
                // differs from the later steps.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_weightscale_1
                    TutorialStep.PREPARING -> R.drawable.tut_weightscale_2
                    TutorialStep.MEASURING -> R.drawable.tut_weightscale_2
                }
            } else if (dev.info == DriverInfo.SURESYNC) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_suresync_1
                    TutorialStep.PREPARING -> R.drawable.tut_suresync_2
                    TutorialStep.MEASURING -> R.drawable.tut_suresync_2
                }
            } else if ((dev.info == DriverInfo.BG5) || (dev.info == DriverInfo.BG5S)) {
                // BG5 and BG5S have a single image for every step.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_bg5_1
                    TutorialStep.PREPARING -> R.drawable.tut_bg5_1
                    TutorialStep.MEASURING -> R.drawable.tut_bg5_1
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.PRESSURE) {
                // All four HC03 branches share tut_linktop_1 for WAITING; from PREPARING on, the
                // image depends on the measure category, for example tut_spo2_linktop_2 when
                // measure is SPO2.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_linktop_1
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_linktop_2
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_linktop_2
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.SPO2) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_linktop_1
                    TutorialStep.PREPARING -> R.drawable.tut_spo2_linktop_2
                    TutorialStep.MEASURING -> R.drawable.tut_spo2_linktop_2
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.TEMP) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_linktop_1
                    TutorialStep.PREPARING -> R.drawable.tut_temp_linktop_2
                    TutorialStep.MEASURING -> R.drawable.tut_temp_linktop_2
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.ECG) {
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_linktop_1
                    TutorialStep.PREPARING -> R.drawable.tut_ecg_linktop_2
                    TutorialStep.MEASURING -> R.drawable.tut_ecg_linktop_2
                }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_PO) {
                // The demo pulse oximeter reuses the PO3 image set step for step.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_spo2_1
                    TutorialStep.PREPARING -> R.drawable.tut_spo2_2
                    TutorialStep.MEASURING -> R.drawable.tut_spo2_3
                }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_PRESSURE) {
                // The demo pressure device reuses the three BP5 images.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_pressure_1
                    TutorialStep.PREPARING -> R.drawable.tut_pressure_2
                    TutorialStep.MEASURING -> R.drawable.tut_pressure_3
                }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_SCALE) {
                // The demo scale reuses the R813 images.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_weightscale_1
                    TutorialStep.PREPARING -> R.drawable.tut_weightscale_2
                    TutorialStep.MEASURING -> R.drawable.tut_weightscale_2
                }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER) {
                // The demo glucometer reuses the single BG5 image.
                when (page) {
                    TutorialStep.WAITING -> R.drawable.tut_bg5_1
                    TutorialStep.PREPARING -> R.drawable.tut_bg5_1
                    TutorialStep.MEASURING -> R.drawable.tut_bg5_1
                }
            } else {
                // Reached by driver types that have an icon in DeviceUIHelper but no tutorial,
                // such as EVERION or VV330, and by unsupported HC03 categories. Unlike
                // DeviceUIHelper, this method has no fallback resource.
                throw IllegalArgumentException("invalid device")
            }
        }


        /**
         * Uses the same dispatch as tutorialImage with a few groupings merged: there is no
         * separate BP5S version check, R813 shares a branch with the demo scale, and BG5, BG5S and
         * the demo glucometer share one branch. The same devices and the same HC03 categories
         * reach the throw.
         */
        fun tutorialText(dev: Device, page: TutorialStep,
                         measure:MeasureCategory = MeasureCategory.GENERIC) : Int {
            return if(dev.info == DriverInfo.BP550BT){
                // BP550BT shows its own text while waiting and preparing, then the shared
                // tutorial_pressure_3 text while measuring.
                when (page) {
                    TutorialStep.WAITING -> R.string.tut_pressure_bp550bt
                    TutorialStep.PREPARING -> R.string.tut_pressure_bp550bt
                    TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                }
            } else if(dev.info == DriverInfo.BP5 || dev.info == DriverInfo.BP5S){
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_pressure_1
                    TutorialStep.PREPARING -> R.string.tutorial_pressure_2
                    TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                }

            } else if (dev.info == DriverInfo.PO3) {
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_spo2_1
                    TutorialStep.PREPARING -> R.string.tutorial_spo2_2
                    TutorialStep.MEASURING -> R.string.tutorial_spo2_3
                }
            } else if (dev.info == DriverInfo.GEMINI) {
                when (page) {
                    // GEMINI follows the same pattern as BP550BT: its own text for the first two
                    // steps, then the shared measuring text.
                    TutorialStep.WAITING -> R.string.tut_pressure_gemini
                    TutorialStep.PREPARING -> R.string.tut_pressure_gemini
                    TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                }
            } else if (dev.info == DriverInfo.M4000 || dev.info == DriverInfo.ASCOM_UMS_DEMO_SPIROMETER) {
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_vitalograph_1
                    TutorialStep.PREPARING -> R.string.tutorial_vitalograph_2
                    TutorialStep.MEASURING -> R.string.tutorial_vitalograph_2
                }
            } else if (dev.info == DriverInfo.R813 || dev.info == DriverInfo.ASCOM_UMS_DEMO_SCALE) {
                // tutorial_pressure_3 serves as a common closing text. For the scales and SURESYNC
                // it is shown already at PREPARING, so only WAITING has device-specific text.
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_weight_scale_1
                    TutorialStep.PREPARING -> R.string.tutorial_pressure_3
                    TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                }
            } else if (dev.info == DriverInfo.SURESYNC) {
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_suresync_1
                    TutorialStep.PREPARING -> R.string.tutorial_pressure_3
                    TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                }
            } else if ((dev.info == DriverInfo.BG5) || (dev.info == DriverInfo.BG5S) || (dev.info == DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER)) {
                    // For the glucometer group, WAITING shows the connecting_please_wait string
                    // instead of a tutorial instruction.
                    when (page) {
                        TutorialStep.WAITING -> R.string.connecting_please_wait
                        TutorialStep.PREPARING -> R.string.tutorial_bg5_2
                        TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                    }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.PRESSURE) {
                    // Every HC03 category shows tutorial_vitalograph_1 at WAITING, the same text
                    // as the spirometer.
                    when (page) {
                        TutorialStep.WAITING -> R.string.tutorial_vitalograph_1
                        TutorialStep.PREPARING -> R.string.tutorial_pressure_2
                        TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                    }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.SPO2) {
                // For HC03, only the PREPARING text is specific to SPO2, TEMP or ECG; these three
                // categories all end on tutorial_spo2_3, whereas the pressure category ends on
                // tutorial_pressure_3.
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_vitalograph_1
                    TutorialStep.PREPARING -> R.string.tutorial_spo2_linktop_2
                    TutorialStep.MEASURING -> R.string.tutorial_spo2_3
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.TEMP) {
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_vitalograph_1
                    TutorialStep.PREPARING -> R.string.tutorial_temp_linktop_2
                    TutorialStep.MEASURING -> R.string.tutorial_spo2_3
                }
            } else if (dev.info == DriverInfo.HC03 && measure == MeasureCategory.ECG) {
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_vitalograph_1
                    TutorialStep.PREPARING -> R.string.tutorial_ecg_linktop_2
                    TutorialStep.MEASURING -> R.string.tutorial_spo2_3
                }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_PRESSURE) {
                    // The demo pressure device uses the BP5 texts step for step.
                    when (page) {
                        TutorialStep.WAITING -> R.string.tutorial_pressure_1
                        TutorialStep.PREPARING -> R.string.tutorial_pressure_2
                        TutorialStep.MEASURING -> R.string.tutorial_pressure_3
                    }
            } else if (dev.info == DriverInfo.ASCOM_UMS_DEMO_PO) {
                // The demo pulse oximeter uses the PO3 texts step for step.
                when (page) {
                    TutorialStep.WAITING -> R.string.tutorial_spo2_1
                    TutorialStep.PREPARING -> R.string.tutorial_spo2_2
                    TutorialStep.MEASURING -> R.string.tutorial_spo2_3
                }
            } else {
                // Thrown for the same uncovered devices and HC03 categories as in tutorialImage,
                // so a caller that asks for both the image and the text fails on whichever call
                // comes first.
                throw IllegalArgumentException("invalid device")
            }
        }
    }
}
