/*
 * Holds a descriptor value and a status, which are set before call() runs so that a subclass's
 * call() can read them. The boolean helpers compare the stored value with
 * CharDescWritten.CCCDValue constants by reference.
 */
package ch.sysatec.ble.lib.events.responses;

import java.util.concurrent.Callable;

/**
 * Abstract Callable that can be used to process characteristic changes
 */
public abstract class OnBleCharacteristicDescriptorChanged<T, S> implements Callable<Void> {
    private T mValue;
    private S mStatus;

    @Override
    public abstract Void call();

    public T getCCCDValue() {
        return mValue;
    }

    public S getStatus() {
        return mStatus;
    }

    /**
     * NOTIF_IND_ENABLED counts as notifications enabled, and isIndicationEnabled treats it the
     * same way. A value that is not one of these constants gives false.
     */
    public boolean isNotificationEnabled() {
        return (mValue == CharDescWritten.CCCDValue.NOTIFICATIONS_ENABLED
                || mValue == CharDescWritten.CCCDValue.NOTIF_IND_ENABLED);
    }

    public boolean isIndicationEnabled() {
        return (mValue == CharDescWritten.CCCDValue.INDICATIONS_ENABLED
                || mValue == CharDescWritten.CCCDValue.NOTIF_IND_ENABLED);
    }

    public boolean areNotificationIndicationEnabled() {
        return mValue == CharDescWritten.CCCDValue.NOTIF_IND_ENABLED;
    }

    public boolean areNotificationIndicationDisabled() {
        return mValue == CharDescWritten.CCCDValue.NOTIF_IND_DISABLED;
    }

    public void setCCCDValue(T mValue) {
        this.mValue = mValue;
    }

    public void setStatus(S status) {
        this.mStatus = status;
    }

}
