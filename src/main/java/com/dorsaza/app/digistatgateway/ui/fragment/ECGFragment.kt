/*
 * Shows a live ECG trace for one device in landscape. In the frame-view mode, used unless
 * useOpenGL is set, onStart subscribes to the device's status and waveform events. update turns
 * each waveform packet into EcgPoints on a queue, and a loop on a background HandlerThread takes
 * one point per tick and hands it to ECGRTSFrameView. The tick delay is derived from the time gap
 * between the first two non-empty packets, so nothing is drawn before those two arrive. onStop
 * unsubscribes and clears the view, and onDestroyView ends the loop's thread.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.component.ecg.ECGGLView
import com.dorsaza.app.digistatgateway.ui.component.ecg.ECGRTSFrameView
import com.dorsaza.app.digistatgateway.ui.component.ecg.EcgPoint
import com.dorsaza.app.digistatgateway.ui.component.ecg.renderer.ECGGLRenderer
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform
import com.brirotro.sdk.device8.Activatable
import com.brirotro.sdk.device8.WaveformListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.core.BrirotroLibrary
import java.util.concurrent.LinkedBlockingQueue

class ECGFragment : DigistatGatewayBaseFragment(), IDeviceListener, WaveformListener, Handler.Callback {


    companion object {
        private val TAG = ECGFragment::class.java.simpleName
    }

    /**
     * Must be assigned before the view is created and the fragment started, since onCreateView,
     * onStart and onStop all read it.
     */
    lateinit var device: Device
    lateinit var ecgView: ECGGLView
    lateinit var ecgFrameView: ECGRTSFrameView

    /**
     * Last seen active state of an Activatable device, so the lead-off handling runs only when
     * that state changes.
     */
    private var deviceAttached = false

    /**
     * Hand-off between update, which adds points, and the draw loop on handlerThread, which polls
     * them. The LinkedBlockingQueue lets the two threads add and poll at the same time.
     */
    private val ecgRawList = LinkedBlockingQueue<EcgPoint?>()

    /**
     * Gap between the two packets used to size the loop. It stays 0 until measured, and once above
     * 0 this instance never measures it again. That positive value also lets initThread restart
     * the loop for a recreated view.
     */
    private var sampleDeltaTime = 0F
    private var sampleRate = 0
    private var preEcgData: Waveform? = null

    /**
     * timePerPoint spaces the timestamps of filtered points within a packet; drawPerPointTime is
     * the draw loop's delay in ms, set in update.
     */
    private var timePerPoint: Float = 0.toFloat()
    private var drawPerPointTime: Float = 0.toFloat()

    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable

    private var color = 0
    private var stop: Boolean = false
    private var denoisy = false
    var useOpenGL = false
        private set


    /**
     * Each call makes a new thread and handler, so it runs once per created view. onDestroyView
     * quits that thread, which drops the pending tick.
     */
    private fun initThread() {
        handlerThread = HandlerThread(TAG)
        handlerThread.start()
        handler = android.os.Handler(handlerThread.looper, this)
        // Draws one queued point per tick and reschedules itself
        runnable = Runnable {
            // An empty queue yields null and this tick draws nothing, but the loop still
            // reschedules below.
            val point = ecgRawList.poll()
            if (point != null) {
                ecgFrameView.addEcgPoint(point)
            }

            // The delay is floored to whole milliseconds and held at no less than 1 ms: a
            // drawPerPointTime of 3.92 gives 3 ms, while 1.84 or 0.5 give 1 ms.
            handler.postDelayed(runnable, Math.max(Math.floor(drawPerPointTime.toDouble()), 1.0).toLong())
        }
        // A view made again resumes the loop that the destroyed view's thread ended.
        if (sampleDeltaTime > 0) handler.post(runnable)
    }

    /**
     * Clears only the frame view's drawn data; points still waiting in ecgRawList are left in the
     * queue.
     */
    fun clear() {

        ecgFrameView?.clearDataList()

    }

    fun denoisy(value: Boolean) {
        denoisy = value
    }

    fun destroy() {
        clear()
    }

    override fun getMainContainer(): Int {
        return R.id.content_ecg
    }

    /**
     * Runnables posted to the handler bypass this callback. Returning false leaves any plain
     * message to the Handler's own handling.
     */
    override fun handleMessage(msg: Message): Boolean {

        return false
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        try {

            // useOpenGL selects both the layout and the view type expected under R.id.ecgRenderer.
            // The frame mode also takes the point color and starts the draw thread.
            val rootView = inflater.inflate(
                if (useOpenGL) R.layout.fragment_ecg else R.layout.fragment_ecg_frame, container, false
            )
            if (useOpenGL) {
                ecgView = rootView.findViewById<View>(R.id.ecgRenderer) as ECGGLView;
                ecgView.setEGLContextClientVersion(2)
                ecgView.preserveEGLContextOnPause = true
                ecgView.setRenderer(ECGGLRenderer(getGatewayActivity().applicationContext));
            } else {
                ecgFrameView = rootView.findViewById<View>(R.id.ecgRenderer) as ECGRTSFrameView
                color = getGatewayActivity().getColor(R.color.black)
            }
            getGatewayActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

            initBackFab(rootView)

            // Reading device here throws if it was never assigned, which lands in the catch below.
            rootView.findViewById<TextView>(R.id.txtECGDevice).apply {
                text = "${getString(R.string.tile_ecg)} - ${this@ECGFragment.device.info.name}"
            }
            if (!useOpenGL) {
                initThread()
            }

            return rootView
        } catch (e: Exception) {
            // Any failure while building the view asks the activity to go back and returns null,
            // so the fragment gets no view.
            Logs.error(TAG, "onCreateView::err ${e.message}")
            try {
                getGatewayActivity().handleBack()
            } catch (e: Exception) {

            }
            return null
        }
    }

    override fun onDeviceConnected(device: Device) {

    }

    override fun onDeviceConnecting(device: Device) {
    }

    override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
    }

    override fun onDeviceDisconnected(device: Device) {
        Logs.verbose(TAG, "disconnected: ${device.info.name} ${device.serial}")
    }

    override fun onDeviceMeasure(device: Device) {
    }

    override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {

    }

    override fun onDeviceMeasureStarted(device: Device) {
    }

    override fun onDeviceMeasureStopped(device: Device) {
    }

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: MutableCollection<out Parameter>) {

    }

    override fun onDevicePairingStatus(device: Device) {

    }

    /**
     * Only Activatable devices are tracked. In frame mode, turning inactive clears the drawn trace
     * and shows the lead_off text; becoming active again clears that text.
     */
    override fun onDeviceStatusUpdate(device: Device) {
        (device as? Activatable)?.let {
            if (deviceAttached != it.isActive) {

                deviceAttached = it.isActive

                if (it.isActive) {
                    if (!useOpenGL)
                        writeText("")
                } else {
                    if (!useOpenGL) {
                        ecgFrameView.clearDataList()
                        writeText(getString(R.string.lead_off))
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (useOpenGL) {
            ecgView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (useOpenGL) {
            ecgView.onResume()
        }

    }

    /**
     * While started, device events are received and waveforms are observed; onStop reverses
     * both.
     */
    override fun onStart() {
        super.onStart()
        try {
            Logs.verbose(TAG, "onStart: ${device.serial}")
            // getWearable rethrows when no wearable manager is reachable. The catch then logs it,
            // and the fragment starts without receiving updates.
            getWearable().addDeviceListener(device, this)
            device.waveformObservers.attach(this)
        } catch (e: Exception) {
            Logs.error(TAG, "onStart::err ${e.message}")
        }

    }

    /**
     * destroy() only clears drawn data; the draw loop ends with its thread in onDestroyView.
     */
    override fun onStop() {
        super.onStop()
        Logs.verbose(TAG, "OnStop: ${device.serial}")
        getWearable().removeDeviceListener(device, this)
        device.waveformObservers.detach(this)
        if (!useOpenGL) {
            destroy()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The thread exists only if onCreateView reached initThread, hence the check; quitting the
        // thread discards the pending draw tick.
        if (::handlerThread.isInitialized) handlerThread.quit()
    }

    override fun onWaveformUpdate(device: Device, wave: Waveform) {
        Logs.verbose(TAG, "waveform received from ${device.info.name} ${device.serial}")
        if (!useOpenGL)
            update(wave)
    }

    /**
     * These methods forward display options straight to the frame view.
     */
    fun revert(reverted: Boolean) {
        ecgFrameView?.revert(reverted)

    }

    fun setDrawDirection(direction: Int) {
        ecgFrameView?.setDrawDirection(direction)

    }

    fun showMarkPoint(show: Boolean) {
        ecgFrameView?.showMarkPoint(show)

    }

    fun showStandardd(show: Boolean) {
        ecgFrameView?.showStandardd(show)

    }

    /**
     * Removing the pending tick halts the loop. update will not post it again because
     * sampleDeltaTime is already set, though a new view's initThread does.
     */
    fun stopUpdate() {
        handler.removeCallbacksAndMessages(null)
    }

    fun switchGain() {
        ecgFrameView?.switchGain()
    }

    /**
     * Dirty packets are ignored; value is read as an IntArray of raw samples.
     */
    fun update(ecgData: Waveform) {
        Logs.verbose(TAG, "ECGUpdate")

        ecgData.let {
            if (!it.isDirty) {
                val mvList = it.value as IntArray

                // The first non-empty packet is only stored, because the rate comes from the gap
                // between two packets; nothing is drawn before the second arrives. Empty packets
                // are skipped and leave preEcgData as it was, since they give no rate.
                if (preEcgData == null || mvList.isEmpty()) {
                    if (mvList.isNotEmpty()) preEcgData = it
                    return
                }

                // Example: a first packet of 125 samples, then a second one 250 timestamp units
                // later, give timePerPoint 2 and drawPerPointTime (250 - 20) / 125 = 1.84. The 20
                // makes one packet's points drain in about 20 less than the packet gap. A gap of 0
                // or less, or of 2000 or more, sets nothing. The check below then returns before
                // preEcgData is replaced, so the next packet is compared with the same stored
                // packet.
                if (sampleDeltaTime <= 0 && preEcgData != null) {
                    val sampleDeltaTime = (it.timestamp - preEcgData!!.timestamp).toFloat()
                    if (0 < sampleDeltaTime && sampleDeltaTime < 2000) {
                        sampleRate = (preEcgData!!.value as IntArray).size
                        timePerPoint = sampleDeltaTime / sampleRate

                        //一个采样率刷新时间
                        ecgFrameView.setSampleRate(
                            sampleRate,
                            sampleDeltaTime.toInt()
                        )
                        drawPerPointTime = (sampleDeltaTime - 20) / (1.0f * sampleRate)
                        this.sampleDeltaTime = sampleDeltaTime
                        handler.post(runnable)
                    }
                }

                if (sampleDeltaTime <= 0) {
                    return
                }

                val startTime = it.timestamp

                // Samples are scaled by minValue, passed through the filter, and each output point
                // gets its own time: with timePerPoint 2, the points sit at t, t+2, t+4. The
                // filter's flag says whether the gap to the previous packet is at least 1 and
                // below 2000.
                if (denoisy) {
                    //降噪脉冲
                    val inMvs = FloatArray(mvList.size)
                    for (i in inMvs.indices) {
                        inMvs[i] = mvList[i] / (1.0f * it.minValue)
                    }
                    val deltaTime = it.timestamp - preEcgData!!.timestamp
                    val outMvs = BrirotroLibrary.filterEcg(inMvs, 1 <= deltaTime && deltaTime < 2000)
                    for (i in outMvs.indices) {
                        val point = EcgPoint()
                        point.time = (startTime * 1.0f + timePerPoint * i).toLong()
                        point.mv = (outMvs[i])
                        point.color = (color)
                        ecgRawList.add(point)
                    }
                } else {
                    // Without filtering, every point of the packet carries the packet's own
                    // timestamp, and mv is the raw sample divided by minValue.
                    for (i in mvList.indices) {
                        val point = EcgPoint()
                        point.time = (it.timestamp)
                        point.mv = (mvList[i].toFloat() / it.minValue)
                        point.color = (color)
                        ecgRawList.add(point)
                    }
                }

                // Becomes the reference packet for the next packet's denoise gap.
                preEcgData = it
            }
        }
    }

    /**
     * The lead text changes only when it differs; postInvalidate requests the redraw and may be
     * called from any thread.
     */
    fun writeText(string: String) {
        if (ecgFrameView.leadText != string) {
            ecgFrameView.leadText = string
            ecgFrameView.postInvalidate()
        }
    }

}
