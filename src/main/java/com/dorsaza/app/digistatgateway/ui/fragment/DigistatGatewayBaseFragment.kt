/*
 * Base fragment for screens hosted by the DigistatGateway activity: it caches the wearable, system
 * and app managers taken from that activity and gives subclasses guarded ways to run code against
 * the activity, the managers and the UI thread. The caches are filled in onAttach and again in
 * onServiceAttached. Each getter fetches lazily while its cache is still null, so a manager
 * missing at attach time can be picked up later. The helpers log failures instead of passing them
 * up, except getWearable, which rethrows. Subclasses name their root container through
 * getMainContainer, and onViewCreated pads that view by the window insets.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.manager.app.AppManager
import com.dorsaza.app.digistatgateway.manager.system.SystemManager
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager
import com.brirotro.sdk.log.Logs

open class DigistatGatewayBaseFragment : Fragment() {

    companion object {
        val TAG: String = DigistatGatewayBaseFragment::class.java.simpleName
    }

    /**
     * The getters never reset these caches. onAttach and onServiceAttached overwrite them with
     * whatever the activity returns at that moment, including null.
     */
    private var wearableManager: WearableManager? = null
    private var systemManager: SystemManager? = null
    private var appManager: AppManager? = null

    // Kotlin callers read these as properties; Java callers keep the get functions below.
    val gatewayActivity: DigistatGateway @JvmName("gatewayActivity") get() = getGatewayActivity()
    val wearable: WearableManager @JvmName("wearable") get() = getWearable()
    val manager: AppManager? @JvmName("manager") get() = getManager()
    val system: SystemManager? @JvmName("system") get() = getSystem()

    /**
     * Unlike the other getters, this one logs and then rethrows when the fragment is detached or
     * the app manager has no wearable manager. Callers must therefore be attached and ready to
     * handle the exception.
     */
    fun getWearable(): WearableManager {
        try {
            if (wearableManager == null) {
                wearableManager = getGatewayActivity().getAppManager()?.wearableManager
                    ?: throw IllegalStateException("Wearable manager not initialized")
            }
            return wearableManager!!
        } catch (e: Exception) {
            Logs.warn(TAG, e, "DigistatGatewayBaseFragment:: ${e.message}")
            throw e
        }
    }

    /**
     * Returns null both when the activity has no app manager and when getGatewayActivity throws
     * because the fragment is detached. The cache stays null in both cases, so a later call tries
     * again.
     */
    fun getManager(): AppManager? {
        try {
            if (appManager == null) {
                appManager = getGatewayActivity().getAppManager()
            }
            return appManager
        } catch (e: Exception) {
            Logs.warn(TAG, e, "DigistatGatewayBaseFragment:: ${e.message}")
            return null
        }
    }

    /**
     * Follows the same lazy-fetch and null-on-failure rule as getManager, using the activity's
     * system manager.
     */
    fun getSystem(): SystemManager? {
        try {
            if (systemManager == null) {
                systemManager = getGatewayActivity().getSystemManager()
            }
            return systemManager;
        } catch (e: Exception) {
            Logs.warn(TAG, e, "DigistatGatewayBaseFragment:: ${e.message}")
            return null
        }
    }

    /**
     * Id of the layout view that onViewCreated pads by the window insets; subclasses whose layout
     * uses another root override it.
     */
    open fun getMainContainer():Int {
        return R.id.content_main
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a DigistatGateway, or this cast throws. The service binding is
        // requested before the managers are read. Each manager is fetched in its own try, so one
        // failure still lets the others be set.
        val gateway = activity as DigistatGateway
        gateway.ensureServiceBound()
        try {
            wearableManager = gateway.getAppManager()?.wearableManager
        } catch (e: Exception) {
            Logs.error(TAG, e, "onServiceAttached:: error initializing wearableManager")
        }

        try {
            systemManager = gateway.getSystemManager()
        } catch (e: Exception) {
            Logs.error(TAG, e, "onServiceAttached:: error initializing systemManager")
        }

        try {
            appManager = gateway.getAppManager()
        } catch (e: Exception) {
            Logs.error(TAG, e, "onServiceAttached:: error initializing appManager")
        }
    }

    /**
     * Refreshes the three caches the same way onAttach does. An exception leaves that cache's old
     * value, and it is logged without the stack trace.
     */
    open fun onServiceAttached(){
        try {
            wearableManager = getGatewayActivity().getAppManager()?.wearableManager

        } catch (e: Exception) {
            Logs.error(TAG, "onServiceAttached:: error initializing wearableManager")
        }

        try {
            systemManager = getGatewayActivity().getSystemManager()
        } catch (e: Exception) {
            Logs.error(TAG, "onServiceAttached:: error initializing systemManager")
        }

        try {
            appManager = getGatewayActivity().getAppManager()
        } catch (e: Exception) {
            Logs.error(TAG, "onServiceAttached:: error initializing appManager")
        }
    }

    /**
     * Runs the callback with the host activity. A detached fragment or a throwing callback is only
     * logged, so the caller cannot tell whether the callback ran.
     */
    fun onGateway(callback:(DigistatGateway)->Unit)
    {
        try
        {
            callback(getGatewayActivity())
        }catch (e:Exception)
        {
            Logs.error(TAG,e,"onGateway err")
        }

    }

    /**
     * Shows the activity's black_container overlay; restoreBackground hides it again with GONE.
     */
    fun setBackgroundBlack(gatewayActivity: DigistatGateway) {
        gatewayActivity?.findViewById<FrameLayout>(R.id.black_container)?.apply {
            visibility = View.VISIBLE
        }
    }

    fun restoreBackground(gatewayActivity: DigistatGateway) {
        gatewayActivity?.findViewById<FrameLayout>(R.id.black_container)?.apply {
            visibility = View.GONE
        }

    }

    /**
     * Posts the callback to the activity's UI thread. If the fragment has no activity, nothing
     * runs and nothing is logged. Exceptions from the callback are logged on the UI thread and
     * never reach the caller.
     */
    fun onUI(callback:()->Unit)
    {
        try
        {
            activity?.runOnUiThread {
                try
                {
                    callback()
                }catch (e:Exception)
                {
                    Logs.error(TAG,e,"error executing callback on ui thread")
                }
            }
        }catch (e:Exception)
        {
            Logs.error(TAG,e,"cannot run on ui thread")
        }

    }

    /**
     * Runs the callback only when a wearable manager is already cached; unlike getWearable it
     * never fetches one. Before onAttach or onServiceAttached has set the cache, the callback is
     * skipped silently. The callback's return value is discarded.
     */
    fun onWearable(callback:(WearableManager)->Any?)
    {
        try
        {
            wearableManager?.let {
                callback(getWearable())
            }

        }catch (e:Exception)
        {
            Logs.error(TAG,e,"no manager attached ${e.message}")
        }
    }

    /**
     * Wires the optional fabBack button to the activity's back handling; a layout without that id
     * gets no listener.
     */
    open fun initBackFab(rootView:View)
    {
        rootView.findViewById<View>(R.id.fabBack)?.setOnClickListener {
            try
            {
                getGatewayActivity().handleBack()
            }catch (e:Exception)
            {
                Logs.error(TAG,e,"onBackPressed")
            }
        }
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun handleBackPress():Boolean
    {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The insets listener is installed only on API 35 and newer, where apps targeting it draw
        // edge to edge. The RelativeLayout found through getMainContainer is padded by the system
        // bars plus the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            super.onViewCreated(view, savedInstanceState)
            // Pad the main container by the system bar and display cutout insets
            view?.findViewById<RelativeLayout>(getMainContainer())?.apply {
                ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                    val systemBarsInsets = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                or WindowInsetsCompat.Type.displayCutout()
                    )
                    v.setPadding(
                        systemBarsInsets.left,
                        systemBarsInsets.top,
                        systemBarsInsets.right,
                        systemBarsInsets.bottom
                    )
                    // Returning the insets unconsumed lets child views still receive them.
                    insets
                }


            }

        }
    }



    /**
     * Throws IllegalStateException when detached, which the helpers above catch. A host that is
     * not a DigistatGateway fails the cast instead.
     */
    fun getGatewayActivity() : DigistatGateway
    {
        return (activity ?: throw IllegalStateException("activity detached")) as DigistatGateway
    }

}
