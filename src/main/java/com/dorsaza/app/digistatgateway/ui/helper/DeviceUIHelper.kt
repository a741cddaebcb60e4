/*
 * Maps a device's driver type to the drawable resource that the UI shows for it. One static lookup
 * compares dev.info with each DriverInfo constant in turn and returns the image of the first
 * match. Any type that is not listed gets a generic unknown-device image, and nothing is kept
 * between calls.
 */
package com.dorsaza.app.digistatgateway.ui.helper

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

class DeviceUIHelper {
    companion object {
        /**
         * Because every branch is a plain equality test on dev.info, the order of the checks does
         * not change the result; a new driver type needs its own branch here, or it silently falls
         * through to the unknown image.
         */
        fun drawable(dev : Device): Int {
            if(dev.info == DriverInfo.EVERION)
                return R.drawable.everion
            else if(dev.info == DriverInfo.VV330)
                return R.drawable.brirotro_vv330
            else if(dev.info == DriverInfo.CHECKME_O2)
                return R.drawable.brirotro_checkme
            else if(dev.info == DriverInfo.VV200 || dev.info == DriverInfo.THERMOMETER)
                return R.drawable.brirotro_vv200
            else if(dev.info == DriverInfo.PO3)
                return R.drawable.ihealth_po3
            else if(dev.info == DriverInfo.WT1)
                return R.drawable.wt1
            else if(dev.info == DriverInfo.OXITONE_1000M)
                return R.drawable.oxitone_1000m
            else if(dev.info == DriverInfo.GEMINI)
                return R.drawable.gemini
            else if(dev.info == DriverInfo.BP550BT)
                return R.drawable.ihealth_bp550bt
            else if(dev.info == DriverInfo.M4000)
                return R.drawable.vitalograph_4000
            else if(dev.info == DriverInfo.CMED)
                return R.drawable.cmed
            else if(dev.info == DriverInfo.R813)
                return R.drawable.seca_813bt
            else if(dev.info == DriverInfo.SURESYNC)
                return R.drawable.gima_suresync
            else if(dev.info == DriverInfo.BP5)
                return R.drawable.ihealth_bp5
            else if(dev.info == DriverInfo.BP5S)
                return R.drawable.ihealth_bp5s
            else if(dev.info == DriverInfo.BG5)
                return R.drawable.bg5s
            else if(dev.info == DriverInfo.BG5S)
                return R.drawable.bg5s
            else if(dev.info == DriverInfo.HC03)
                return R.drawable.hc03
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_GENERIC)
                return R.drawable.ic_watch
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_GENERIC_WF)
                return R.drawable.ic_watch
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_THERM)
                return R.drawable.ic_temp
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_PRESSURE)
                return R.drawable.ic_pressure
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_PO)
                return R.drawable.ic_spo2
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_SPIROMETER)
                return R.drawable.ic_spirometer
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_SCALE)
                return R.drawable.ic_scale
            else if(dev.info == DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER)
                return R.drawable.ic_glucometer
            else
                return R.drawable.unknown_device
        }
    }
}
