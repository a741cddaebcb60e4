/*
 * Shows a three-column grid of six fixed wearable driver types and passes a tap to the activity's
 * selectDriver. onCreateView builds the grid with this fragment as the adapter's click listener.
 * If anything fails while building, it logs the error, returns a null view and tries to navigate
 * back, ignoring a second failure.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.SingleScanAdapter
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs

class ChooseWearableFragment : DigistatGatewayBaseFragment(), OnClickListener<DriverInfo> {

    override fun getMainContainer(): Int = R.id.content_choose_wearable

    companion object {
        val TAG: String = ChooseWearableFragment::class.java.simpleName
    }

    private lateinit var singleScanAdapter: SingleScanAdapter
    private lateinit var singleScanRecycler: RecyclerView

    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * List order is the order shown in the grid; with three columns the six entries fill two rows.
     */
    private val driverInfoList = listOf(
        DriverInfo.VITAL_PATCH, DriverInfo.BG5S, DriverInfo.BP550BT, DriverInfo.PO3, DriverInfo.THERMOMETER, DriverInfo.BP5S
    )

    /**
     * Returning false leaves long presses unhandled.
     */
    override fun onPress(item: DriverInfo): Boolean {
        return false
    }

    override fun onClick(item: DriverInfo) {
        getGatewayActivity().selectDriver(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView: View?
        try {
            rootView = inflater.inflate(R.layout.fragment_choose_wearable, container, false)

            viewManager = GridLayoutManager(context, 3)

            // The adapter calls back into onClick and onPress of this fragment.
            singleScanAdapter = SingleScanAdapter(driverInfoList, this)

            singleScanRecycler = rootView.findViewById<RecyclerView>(R.id.single_scan_devices_list).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use the grid layout manager
                layoutManager = viewManager

                // specify the viewAdapter
                adapter = singleScanAdapter
            }

            initBackFab(rootView)
        }
        catch(e:Exception) {
            // A null view means the fragment shows no UI; navigateBack is then tried to leave the
            // screen.
            rootView = null
            Logs.error(TAG, "error initializing fragment ${e.message}")
            // try go back
            try {
                getGatewayActivity().navigateBack()
            }
            catch(e2:Exception){
                // do nothing
            }
        }

        return rootView

    }

}
