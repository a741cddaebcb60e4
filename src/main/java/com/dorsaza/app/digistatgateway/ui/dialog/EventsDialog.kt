/*
 * Custom dialog for picking or typing a reason text: a RecyclerView lists the supplied event
 * strings, and tapping one copies it into an EditText. Two image buttons report the outcome to an
 * IEventDataListener: the second passes the current text to onSuccess, the first calls onFailure,
 * and both dismiss. The second button starts disabled and then tracks whether the field is
 * non-empty. Without setListener, both presses just dismiss.
 */
package com.dorsaza.app.digistatgateway.ui.dialog

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.EventsAdapter
import com.dorsaza.app.digistatgateway.ui.listener.IEventDataListener
import com.dorsaza.app.digistatgateway.ui.listener.IEventsClickListener
import com.brirotro.sdk.log.Logs

class EventsDialog(val activity: Activity) :
    android.app.Dialog(activity) {

    private var mListener: IEventDataListener? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var ordersView: RecyclerView

    private lateinit var imgFirstButton: AppCompatImageView
    private lateinit var imgSecondButton: AppCompatImageView

    private lateinit var viewReasonEditText: EditText

    private lateinit var ordersAdapter: EventsAdapter

    private var reasonType: Int = 0
    private var currentText: String = ""
    private lateinit var originalText: String
    private val events: ArrayList<String> = ArrayList<String>()

    /**
     * Main entry point. It makes the dialog non-cancelable and copies in_events into this dialog's
     * own list, so later changes to the caller's list do not reach the adapter.
     */
    constructor(
        activity: Activity,
        reasonType: Int,
        currentText: String,
        in_events: List<String>
    ) : this(activity) {
        this.setCancelable(false)
        this.reasonType = reasonType
        this.currentText = currentText
        in_events.forEach {
            this.events.add(it)
        }
    }

    companion object {
        private val TAG = EventsDialog::class.java.simpleName
    }


    /**
     * Called from the watcher on each edit: typing "x" enables the second button, and deleting
     * back to empty disables it again.
     */
    private fun computeTextChange() {
        val text = viewReasonEditText.getText()
        imgSecondButton.setEnabled(text.length > 0)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.events_dialog)

        Logs.info(
            TAG, String.format(
                "onCreate: reasonType: %d, currentText: {%s}",
                reasonType, currentText
            )
        )

        // A transparent window background lets the layout's own background show in place of the
        // default dialog frame; a failure here is only printed.
        try {
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        } catch (exc: java.lang.Exception) {
            exc.printStackTrace()
        }

        this.ordersView = this.findViewById(R.id.eventRecyclerView)
        // A tapped item is written into the reason field, which through the TextWatcher enables
        // the second button when the item is non-empty.
        this.ordersAdapter = EventsAdapter(this.events)
        this.ordersAdapter.setClickListener(object : IEventsClickListener {
            override fun onClick(item: String) {
                viewReasonEditText.setText(item)
            }
        })
        this.layoutManager = LinearLayoutManager(this.activity)
        this.layoutManager.orientation = RecyclerView.VERTICAL
        this.ordersView.setLayoutManager(this.layoutManager)
        this.ordersView.setItemAnimator(DefaultItemAnimator())
        this.ordersView.setHasFixedSize(false)
        this.ordersView.setAdapter(this.ordersAdapter)

        this.imgFirstButton = this.findViewById(R.id.imgEventFirstButton)
        this.imgFirstButton.setOnClickListener(View.OnClickListener {
            this.mListener?.onFailure()
            dismiss()
        })
        this.imgSecondButton = this.findViewById(R.id.imgEventSecondButton)
        this.imgSecondButton.setOnClickListener(View.OnClickListener {
            this.mListener?.onSuccess(viewReasonEditText.getText().toString())
            dismiss()
        })

        // The prefill runs before the watcher is attached, so prefilled text does not enable the
        // second button. The explicit disable below keeps it off until the user edits or picks an
        // item.
        viewReasonEditText = this.findViewById(R.id.eventViewReasonEditText)
        viewReasonEditText.setText(this.currentText)
        viewReasonEditText.addTextChangedListener(textChangeListener)

        originalText = viewReasonEditText.getText().toString()

        imgSecondButton.setEnabled(false)

        try {
            // When the host is a DigistatGateway, it is told the dialog was created; any exception
            // from that hook is swallowed so setup still completes.
            if (activity is DigistatGateway) {
                activity.onDialogCreated()
            }
        } catch (ignored: Exception) {
        }

    }

    private val textChangeListener: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            computeTextChange()
        }

        override fun afterTextChanged(s: Editable) {

        }
    }


    public fun setListener(listener: IEventDataListener) {
        this.mListener = listener
    }

}
