/*
 * Base for observables that receive decoded messages of one type. Constructing it registers the
 * instance with the codec, so each message of that type addressed to MONITOR_APP calls its
 * onVsmMsgReceived.
 */
package ch.sysatec.quasanix.vsm.protocol.codec;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.utils.Observable;

public abstract class VsmCodecObserver<T> extends Observable<T> implements VsmCodecListener {

    @NonNull
    protected final VsmCodec mCodec;

    public VsmCodecObserver(@NonNull VsmCodec codec, @NonNull final VsmHeader.MessageType type) {
        super();
        mCodec = codec;
        codec.registerListener(this, type);
    }
}
