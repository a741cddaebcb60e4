/*
 * Shows a full-screen call screen, usable over the lock screen, for the call held in
 * CallService.currentCall. onCreate registers callCallback on that call; each state change
 * refreshes the views on the UI thread and separately drives the ringtone and closing through
 * onCallStateChanged. refreshUi derives caller text, status text and button visibility from the
 * call's current state, while durationTimer rewrites the status with the time elapsed since
 * CallService.callStartTime. The buttons answer or disconnect the current call directly, and
 * onDestroy releases the ringtone player and unregisters the callback.
 */
package com.dorsaza.app.digistatgateway.dialer

import android.annotation.SuppressLint
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.VideoProfile
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.dorsaza.app.digistatgateway.DigistatGatewayBaseActivity
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.common.RepeatingCall
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.core3.SchedulerHolder
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.URLDecoder

class CallActivity : DigistatGatewayBaseActivity() {
    private val logTag: String = CallActivity::class.java.simpleName
    private lateinit var callUri: Uri
    var phoneNumber: String = ""
    /**
     * Created lazily by prepareRingtone and reused until releaseResources sets it back to null.
     */
    var ringtonePlayer: MediaPlayer? = null

    lateinit var callStart: AppCompatImageView
    lateinit var callStop: AppCompatImageView
    lateinit var callStopping: AppCompatImageView
    lateinit var callAvatar: AppCompatImageView
    lateinit var callNumber: AppCompatTextView
    lateinit var callStatus: AppCompatTextView
    /**
     * Each tick hands updateDurationText to SchedulerHolder.execute instead of writing the view
     * directly; startDurationTimer and stopDurationTimer control it.
     */
    val durationTimer = RepeatingCall(1000) {
        SchedulerHolder.execute { updateDurationText() }
        true
    }
    /**
     * refreshUi is posted to the UI thread, whereas onCallStateChanged runs on whichever thread
     * delivers the callback.
     */
    private val callCallback: Call.Callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, newState: Int) {
            this@CallActivity.runOnUiThread {
                refreshUi()
            }
            onCallStateChanged(call, newState)
        }
    }

    @SuppressLint("WakelockTimeout")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callUri = this.intent?.data ?: Uri.EMPTY
        val currentCall = CallService.currentCall
        if (null != currentCall) {
            // The callback is registered before the layout is set, and onCallStateChanged runs
            // once with the present state, so a call that is already ringing or ended is handled
            // without waiting for the next change.
            currentCall.registerCallback(callCallback)
            onCallStateChanged(currentCall, currentCall.state)
            // phoneNumber is resolved only here; it stays empty when there is no call or the
            // caller has a display name.
            phoneNumber = resolveCallerNumber(currentCall)
        }
        // setTurnScreenOn applies from API 27 on, while the window flags below are added on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setTurnScreenOn(true)
        }
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        this.setContentView(R.layout.activity_call)
        this.supportActionBar?.hide()
        hideSystemUi()

        // Hides the system bars again whenever they become visible, for example after a swipe.
        this.window.decorView.setOnSystemUiVisibilityChangeListener {
            hideSystemUi()
        }

        callStart = findViewById<AppCompatImageView>(R.id.imgCallStart)!!
        // Answers as audio only; both buttons act on whatever CallService.currentCall holds at
        // click time and do nothing when it is null.
        callStart.setOnClickListener { CallService.currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY) }
        callStop = findViewById<AppCompatImageView>(R.id.imgCallStop)!!
        callStop.setOnClickListener { CallService.currentCall?.disconnect() }
        callStopping = findViewById<AppCompatImageView>(R.id.imgCallStopping)!!
        callAvatar = findViewById<AppCompatImageView>(R.id.imgCallAvatar)!!
        callNumber = findViewById<AppCompatTextView>(R.id.txtCallNumber)!!
        callStatus = findViewById<AppCompatTextView>(R.id.txtCallStatus)!!
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
        val currentCall = CallService.currentCall
        if (null != currentCall) {
            currentCall.unregisterCallback(callCallback)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    @SuppressLint("WakelockTimeout")
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * When phoneNumber equals the stored EmergencyNumber preference, or is empty, the info text
     * and emergency logo are shown; any other number is shown as is with the normal logo.
     */
    fun updateNumberDisplay() {
        if (phoneNumber.isNotEmpty() &&
            phoneNumber == PreferenceStore(applicationContext).readString("EmergencyNumber", "")
        ) {
            callNumber.text = getString(R.string.dialer_text_info)
            callAvatar.setImageResource(R.drawable.emergency_calllogo)
        } else if (phoneNumber.isNotEmpty()) {
            callNumber.text = phoneNumber
            callAvatar.setImageResource(R.drawable.calllogo)
        } else {
            callNumber.text = getString(R.string.dialer_text_info)
            callAvatar.setImageResource(R.drawable.emergency_calllogo)
        }
    }

    /**
     * STATE_ACTIVE starts the duration timer on every refresh, including onResume, and HOLDING
     * leaves the previous text in place. For RINGING, isIncoming() returning true selects the
     * ringing string and false selects the incoming string.
     */
    fun updateCallStatus() {
        if (null != CallService.currentCall) {
            when (CallService.currentCall!!.state) {
                Call.STATE_DIALING -> callStatus.text =
                    getString(R.string.call_status_dialing)
                Call.STATE_HOLDING -> Unit
                Call.STATE_ACTIVE -> startDurationTimer()
                Call.STATE_RINGING -> if (CallService.isIncoming())
                    callStatus.text = getString(R.string.call_status_ringing)
                else
                    callStatus.text = getString(R.string.call_status_incoming)
                Call.STATE_DISCONNECTING -> {
                    stopDurationTimer()
                    callStatus.text = getString(R.string.call_status_disconnecting)
                }
                Call.STATE_DISCONNECTED -> {
                    stopDurationTimer()
                    callStatus.text = getString(R.string.call_status_disconnected)
                }
                else -> callStatus.text = ""
            }
        } else {
            callStatus.text = ""
        }
    }

    /**
     * Called from onResume and, on the UI thread, for each state change; each helper reads
     * CallService.currentCall on its own.
     */
    fun refreshUi() {
        updateNumberDisplay()
        updateCallStatus()
        updateButtonVisibility()
    }

    fun updateDurationText() {
        val formatDuration = formatDuration()
        callStatus.text = formatDuration
    }

    fun startDurationTimer() {
        updateDurationText()
        durationTimer()
    }

    fun stopDurationTimer() {
        durationTimer.cancel()
    }

    /**
     * The ringtone plays only when isIncoming() is false; from Android 10 the call must also
     * report an incoming direction, since callDirection exists only from that level. The active,
     * disconnecting and disconnected states stop it.
     */
    fun onCallStateChanged(call: Call, state: Int) {
        when (state) {
            Call.STATE_RINGING -> {
                if (!CallService.isIncoming())
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        playRingtone()
                    } else if (call.details.callDirection == Call.Details.DIRECTION_INCOMING) {
                        playRingtone()
                    }
            }
            Call.STATE_ACTIVE ->
                stopRingtone()
            Call.STATE_DISCONNECTED -> {
                stopRingtone()
                // finish is delayed by 1000 ms, so the disconnected status and the stopping image
                // stay on screen for about a second.
                SchedulerHolder.executeAfter(1000L) {
                    this@CallActivity.finish()
                }
            }
            Call.STATE_DISCONNECTING -> {
                stopRingtone()
            }
        }
    }

    fun playRingtone() {
        prepareRingtone()
        // A null player means neither the default nor the bundled ringtone could be created, so
        // nothing plays.
        val player: MediaPlayer = ringtonePlayer ?: return
        if (!player.isPlaying) {
            // Looping keeps it ringing until stopRingtone runs on an answer or hang-up.
            player.isLooping = true
            player.start()
        }
    }

    fun stopRingtone() {
        val player: MediaPlayer = ringtonePlayer ?: return
        if (player.isPlaying) {
            player.stop()
        }
    }

    fun releaseResources() {
        stopRingtone()
        // Nulling the field lets a later prepareRingtone build a fresh player instead of touching
        // a released one.
        ringtonePlayer?.release()
        ringtonePlayer = null
    }

    /**
     * Returns the number only when the call has no caller display name; otherwise the result is
     * empty. The handle is read from CallService.currentCall, not from the call argument.
     */
    fun resolveCallerNumber(call: Call): String {
        var remoteNumber = ""
        val remoteName = call.details.callerDisplayName
        if (remoteName.isNullOrEmpty()) {
            // Keine Kontaktinformation vorhanden!
            // Ist der Anrufer nicht gespeichert, liefert der Handle nur "tel:<Nummer>".
            val currentCall = CallService.currentCall
            if (null != currentCall) {
                val remoteHandle = currentCall.details.handle.toString()
                if (remoteHandle.isNotEmpty()) {
                    // Example: "tel:%2B4930123" splits into "tel" and "%2B4930123", which decodes
                    // to "+4930123"; a handle that splits into any other number of parts leaves
                    // the result empty.
                    val data = remoteHandle.split(":")
                    if (data.size == 2) {
                        remoteNumber = URLDecoder.decode(data[1])
                    }
                }
            }
        }
        return remoteNumber
    }

    fun prepareRingtone() {
        // Runs only while no player exists, so repeated rings reuse one player; MediaPlayer.create
        // returns null when it fails, which triggers the fallback.
        if (null == ringtonePlayer) {
            // Falls back to the bundled ringtone when the default one is unavailable.
            val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (null != ringtone) {
                ringtonePlayer = MediaPlayer.create(applicationContext, ringtone)
                if (null != ringtonePlayer)
                    ringtonePlayer!!.setAudioAttributes(buildAudioAttributes())
                else {
                    ringtonePlayer = MediaPlayer.create(applicationContext, R.raw.ringtone)
                    if (null != ringtonePlayer)
                        ringtonePlayer!!.setAudioAttributes(buildAudioAttributes())
                }
            } else {
                ringtonePlayer = MediaPlayer.create(applicationContext, R.raw.ringtone)
                if (null != ringtonePlayer)
                    ringtonePlayer!!.setAudioAttributes(buildAudioAttributes())
            }
        }
    }

    /**
     * Tags playback as a notification ringtone so the system treats it as ringing sound.
     */
    fun buildAudioAttributes(): AudioAttributes {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build()
        return audioAttributes
    }

    /**
     * Ringing with isIncoming() true offers only hang-up, and otherwise only answer. Disconnecting
     * or ended shows the stopping image, and any other state, including dialing and holding, shows
     * hang-up. With no call, callStopping keeps its previous visibility.
     */
    fun updateButtonVisibility() {
        if (null != CallService.currentCall) {
            when (CallService.currentCall!!.state) {
                Call.STATE_ACTIVE -> {
                    // CallStart
                    // Unvisible
                    callStart.visibility = View.INVISIBLE
                    // CallStop
                    // Visible
                    callStop.visibility = View.VISIBLE
                    // CallStopping
                    // Unvisible
                    callStopping.visibility = View.INVISIBLE
                }
                Call.STATE_RINGING -> {
                    if (CallService.isIncoming()) {
                        // CallStart
                        // Unvisible
                        callStart.visibility = View.INVISIBLE
                        // CallStop
                        // Visible
                        callStop.visibility = View.VISIBLE
                        // CallStopping
                        // Unvisible
                        callStopping.visibility = View.INVISIBLE
                    } else {
                        // CallStart
                        // Visible
                        callStart.visibility = View.VISIBLE
                        // CallStop
                        // Unvisible
                        callStop.visibility = View.INVISIBLE
                        // CallStopping
                        // Unvisible
                        callStopping.visibility = View.INVISIBLE
                    }
                }
                Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> {
                    // CallStart
                    // Unvisible
                    callStart.visibility = View.INVISIBLE
                    // CallStop
                    // Unvisible
                    callStop.visibility = View.INVISIBLE
                    // CallStopping
                    // Visible
                    callStopping.visibility = View.VISIBLE
                }
                else -> {
                    // CallStart
                    // Unvisible
                    callStart.visibility = View.INVISIBLE
                    // CallStop
                    // Visible
                    callStop.visibility = View.VISIBLE
                    // CallStopping
                    // Unvisible
                    callStopping.visibility = View.INVISIBLE
                }
            }
        } else {
            // CallStart
            // Unvisible
            callStart.visibility = View.INVISIBLE
            // CallStop
            // Unvisible
            callStop.visibility = View.INVISIBLE
        }
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    private fun hideSystemUi() {
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Example: 125000 ms since callStartTime gives 125 s, formatted as minutes "02" and seconds
     * "05" into the call_status_active template. Minutes never roll over into hours, so 3725 s
     * shows "62" and "05". Returns an empty string when no start time is set.
     */
    fun formatDuration(): String {
        // seconds, minutes
        val duration = CallService.callStartTime
        duration?.let {
            val seconds =
                (TimeUtils2.getNowMillis() - duration) / 1000
            val sec = String.format("%02d", seconds % 60)
            val min = String.format("%02d", seconds / 60)
            val formatDuration = getString(R.string.call_status_active)
            return String.format(formatDuration, min, sec)
        }
        return ""
    }

    companion object
}
