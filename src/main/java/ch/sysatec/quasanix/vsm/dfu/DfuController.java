package ch.sysatec.quasanix.vsm.dfu;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.core.VsmConnectionState;
import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.core.VsmDeviceListener;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;
import ch.sysatec.quasanix.vsm.protocol.binary.BinaryMsg;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodec;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodecObserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import okio.Okio;

/**
 * Drives a firmware transfer over BINARY messages: a start request, then one data chunk per
 * acknowledge, then an end request. Listeners get state changes and byte-offset progress.
 */
public class DfuController extends VsmCodecObserver<DfuTransferListener> implements VsmDeviceListener {
    private final static String TAG = DfuController.class.getSimpleName();

    public DfuController(@NonNull VsmCodec codec) {
        super(codec, VsmHeader.MessageType.BINARY);
        reset();
    }

    private void notifyProgress(int offset) {
        for (DfuTransferListener l : mListeners) l.onTransferProgress(this, offset, mTransferTotalLen);
    }

    private void notifyState() {
        for (DfuTransferListener l : mListeners) l.onTransferStateChanged(this, mState);
    }

    /**
     * Called from the constructor and on every new connection, so a transfer never carries over a
     * reconnect. mInput is left as it is.
     */
    private void reset() {
        // Reset transfer state
        mTransferTotalLen = 0;
        mTransferByteOffset = 0;
        mChunkNbrRetry = 0;
        mTransferInProgress = false;
        mState = TransferState.Idle;
    }

    /**
     * Retries are counted per chunk. Once retryNumber is reached, the transfer is stopped with an
     * end request.
     */
    private void retrySendDataChunk() {
        // Retry the same chunk few times
        if (transferInProgress() && mChunkNbrRetry < mSettings.retryNumber) {
            mChunkNbrRetry++;
            String.format("Retry %d to send the same chunk of data from offset %d", mChunkNbrRetry, mTransferByteOffset);
            sendDataChunk();
        } else {
            String.format("Abort transfer after %d retries", mChunkNbrRetry);
            stopTransferRequest();
        }
    }

    /**
     * Only the first attempt at an offset reads from the stream. Retries resend the cached
     * chunk_data, so the stream position stays in step with mTransferByteOffset. Example: with
     * total 250, payload 110 and offset 220, the last read takes 30 bytes. A read fills the whole
     * chunk, over several reads of the stream if need be; on a read error nothing is sent.
     */
    private void sendDataChunk() {
        if (mChunkNbrRetry == 0) {
            int len = Math.min(mSettings.payloadLength, mTransferTotalLen-mTransferByteOffset);
            chunk_data = new byte[len];

            try {
                new DataInputStream(mInput).readFully(chunk_data, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        BinaryMsg msg = BinaryMsg.dataRequest(VsmHeader.Endpoint.MAIN_MCU, chunk_data, mTransferByteOffset);
        if (mCodec.sendVsmMsg(msg)) {
            String.format("%d bytes sent from offset %d", chunk_data.length, mTransferByteOffset);
        }
    }

    /**
     * Returns false if a transfer is already running, if the stream cannot be opened or reports no
     * bytes, or if the start or high-priority request fails. A positive transferOffset resumes
     * without a start request.
     */
    public boolean startTransferReq(@NonNull Context ctx, @NonNull Uri uri, @NonNull TransferSettings settings, @NonNull int transferOffset) {
        if (transferInProgress()) {
            return false;
        }
        mInput = null;
        mTransferTotalLen = 0;
        mSettings = settings;
        mTransferByteOffset = transferOffset;
        mChunkNbrRetry = 0;
        mTransferInProgress = false;

        try {
            mInput = ctx.getContentResolver().openInputStream(uri);
            if (mInput != null) {
                // available() counts only what can be read without blocking, so the whole file is
                // read first.
                mInput = new ByteArrayInputStream(Okio.buffer(Okio.source(mInput)).readByteArray());
                // The total is taken before the skip, so offsets stay absolute from the start of
                // the file, also when resuming.
                mTransferTotalLen = mInput.available();
                if(mTransferByteOffset > 0){
                    new DataInputStream(mInput).skipBytes(mTransferByteOffset);
                }
            }
        } catch (Exception e) {
            // The transfer length stays unknown, so the transfer is refused below
        }
        // With no readable length there is nothing to send; Idle with status 1 tells listeners the
        // start was refused.
        if (mTransferTotalLen == 0) {
            mState = TransferState.Idle;
            mState.setStatusCode(1);
            notifyState();
            return false;
        }

        boolean sent = true;
        if (mTransferByteOffset > 0) {
            // Resume a pending transfer.
            String.format("Resume pending transfer");
            // Resuming goes straight to Accepted and sends the chunk at the given offset. Here
            // sent stays true whatever sendVsmMsg returns.
            mState = TransferState.Accepted;
            mTransferInProgress = true;
            sendDataChunk();
        } else {
            // Send start request
            String.format("Send start transfer request for %d bytes", mTransferTotalLen);
            BinaryMsg msg = BinaryMsg.startRequest(VsmHeader.Endpoint.MAIN_MCU, mTransferTotalLen, settings.identifier);
            // sent holds the start request result, then is replaced by the result of the
            // high-priority connection request.
            if (sent = mCodec.sendVsmMsg(msg)) {
                mState = TransferState.Initiated;
                mState.setStatusCode(0);
                sent = VsmDevice.sharedInstance().requestConnectionHighPriority(true);
            } else {
                mState = TransferState.Idle;
                mState.setStatusCode(1);
            }
        }
        notifyState();
        return sent;
    }

    public TransferState state() {
        return mState;
    }

    /**
     * The end request is always sent. A running transfer ends as ErrorAborted with status 1 and
     * its counters cleared. Otherwise the state becomes Ended with status 0.
     */
    public void stopTransferRequest() {
        BinaryMsg msg = BinaryMsg.endRequest(VsmHeader.Endpoint.MAIN_MCU);
        mCodec.sendVsmMsg(msg); // We send end request but we don't care about the response
        // Inform client of app about the state change
        if(transferInProgress()){
            Date date = new Date();
            String.format("Transfer was interrupted %s" ,date.toString());
            mTransferInProgress = false;
            VsmDevice.sharedInstance().requestConnectionHighPriority(false);
            mState = TransferState.ErrorAborted;    //TODO > Maybe change to endedAborted or something
            mState.setStatusCode(1);
            notifyState();
            mTransferByteOffset=0;
            mTransferTotalLen=0;
            mChunkNbrRetry=0;
        }else{
            mState = TransferState.Ended;
            mState.setStatusCode(0);
            notifyState();
        }
    }
    /**
     * True only while chunks are being sent. Completion clears mTransferInProgress first, so
     * stopTransferRequest then reports Ended rather than ErrorAborted.
     */
    public boolean transferInProgress() {
        return mState == TransferState.Accepted && mTransferInProgress;
    }

    public int transferLength(){
        return mTransferTotalLen;
    }

    /**
     * Percentage from 0 to 100, e.g. 220 of 440 bytes gives 50.0. It is 0 when no transfer runs.
     */
    public float transferProgress() {
        if (transferInProgress() && mTransferTotalLen > 0) {
            return mTransferByteOffset * 100.0f / mTransferTotalLen;
        }
        return 0;
    }

    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice d, boolean on) {
        if (on) {
            reset();
        }
    }

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice d) {
    }

    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice d, int status) {
    }

    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice d) {
    }

    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice d, VsmConnectionState state) {
    }

    @Override
    public void onVsmMsgReceived(@NonNull VsmDevice d, @NonNull VsmMsg vsm) {
        BinaryMsg msg = BinaryMsg.fromVsmMsg(vsm);
        Objects.toString(msg);
        // Only Acknowledge messages are handled; other binary types are ignored.
        if (msg.type() == BinaryMsg.BinType.Acknowledge) {
            int status = msg.status();
            if (mState == TransferState.Initiated) {
                if (status == VsmMsg.VSM_STATUS_SUCCESS) {
                    mState = TransferState.Accepted;
                    mState.setStatusCode(status);
                    notifyState();
                    // Send first chunk
                    notifyProgress(0);
                    // A fresh transfer always starts at offset 0 once the device accepts it.
                    mTransferByteOffset = 0;
                    mTransferInProgress = true;
                    sendDataChunk();
                } else {
                    mState = TransferState.Rejected;
                    mState.setStatusCode(status);
                    notifyState();
                }
            } else if (mState == TransferState.Accepted && transferInProgress()) {
                // In case we don't receive any reply (or error) from the device, it might mean that it did not receive the request.
                // Therefore, we need to send the request again a couple of times. Unfortunately, we will also receive the same response
                // a couple of times.
                // On the other hand, a reply can be stuck somewhere if a disconnection occurs and we will therefore get a reply
                // for an old request.
                boolean maxRetry = (mChunkNbrRetry == mSettings.retryNumber - 1 && status != VsmMsg.VSM_STATUS_SUCCESS);
                boolean needRetry = (status != VsmMsg.VSM_STATUS_SUCCESS && !maxRetry);
                if(needRetry){
                    retrySendDataChunk();
                    return;
                }

                // Clamped to the total so the last short chunk lands exactly on the end, e.g. 220
                // + 110 against a total of 250 gives 250.
                mTransferByteOffset = Math.min(mTransferByteOffset + mSettings.payloadLength, mTransferTotalLen);
                if(maxRetry){
                    String.format("No acknowledge received, continue transfer with the next chunk");
                } else{
                    String.format("Acknowledge received after %d tries", mChunkNbrRetry);
                }

                notifyProgress(mTransferByteOffset);
                mChunkNbrRetry = 0;

                if (mTransferByteOffset >= mTransferTotalLen) {
                    // Cleared before stopTransferRequest so a completed transfer is reported as
                    // Ended, not ErrorAborted.
                    mTransferInProgress = false;
                    stopTransferRequest();
                } else {
                    sendDataChunk();
                }
            }
        }
    }
    private TransferSettings mSettings;
    @NonNull private TransferState mState = TransferState.Idle;
    private InputStream mInput;
    private int mTransferByteOffset = 0;
    private int mTransferTotalLen = 0;
    private boolean mTransferInProgress = false;
    private int mChunkNbrRetry = 0;
    private byte[] chunk_data;

    /**
     * The status code is a field of the enum constant itself, so setting it changes the code seen
     * by every holder of that constant.
     */
    public enum TransferState {
        Idle,
        Initiated,
        Accepted,
        Rejected,
        Ended,
        Validated,
        ErrorValidate,
        ErrorAborted;

        private int mStatusCode = 0;

        public void setStatusCode(int s) {
            mStatusCode = s;
        }

        public int statusCode() {
            return mStatusCode;
        }

        @NonNull
        @Override
        public String toString() {
            // A non-zero code is appended to the name, e.g. "Rejected, status=03".
            return (mStatusCode != 0) ? String.format(Locale.US, "%s, status=%02d", this.name(), mStatusCode) : this.name();
        }
    }
}
