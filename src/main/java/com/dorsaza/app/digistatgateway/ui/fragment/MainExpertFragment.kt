/*
 * Builds the expert main screen: onCreateView inflates fragment_main_expert, runs the
 * BaseMainFragment init helpers in sequence and adds the config tile at tile_top_center. The
 * config tile's state follows bluetooth readiness. updateWearableTile sets it on creation, resume
 * and service attach, while onBluetoothReady and onBluetoothDown toggle it as readiness changes.
 * When enabled, a tap opens showConfigFlow.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorsaza.app.digistatgateway.R
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.GatewayMessageHandler

class MainExpertFragment : BaseMainFragment() {

  companion object {
    private val TAG = MainExpertFragment::class.java.simpleName
  }

  /**
   * Assigned in initConfig during onCreateView; the bluetooth callbacks and updateWearableTile use
   * it, so they assume the view has already been created.
   */
  internal lateinit var config: TileContainer

  private fun initConfig(parent: View) {
    config =
        updateTile(parent, R.id.tile_top_center, R.drawable.img_tile_config, R.string.tile_config)
    updateWearableTile()
  }

  override fun initCall(rootView: View) {}

  override fun refreshCall() {
    // nothing to do
  }

  override fun onBluetoothDown() {
    super.onBluetoothDown()
    config.disable()
  }

  override fun onBluetoothReady() {
    super.onBluetoothReady()
    config.enable { gatewayActivity.showConfigFlow() }
  }

  /**
   * Enabled only when system and its bluetooth are present and isReady is true; otherwise disabled.
   * An exception is logged and leaves the tile unchanged.
   */
  private fun updateWearableTile() {
    try {
      system?.bluetooth?.let {
        if (it.isReady) {
          config.enable { gatewayActivity.showConfigFlow() }
          return
        }
      }
      config.disable()
    } catch (ex: Exception) {
      Logs.warn(TAG, "MainExpertFragment.updateWearableTile:: error " + ex.message)
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val rootView = inflater.inflate(R.layout.fragment_main_expert, container, false)
    initMessageArea(rootView, GatewayMessageHandler(gatewayActivity))
    initEvents(rootView)
    initManualInput(rootView)
    initSporadic(rootView)
    initParameters(rootView)
    initConfig(rootView)
    initQRCode(rootView)
    initSettings(rootView)
    initMode(rootView)
    refreshSettingsFAB()
    return rootView
  }

  override fun onResume()
  {
    super.onResume()
    updateWearableTile()
  }

  override fun onServiceAttached() {
    super.onServiceAttached()
    updateWearableTile()
  }
}
