package ch.sysatec.ble.lib.events.responses;

import java.util.concurrent.Callable;

/**
 * Abstract Callable that can be used to process characteristic read/written changes
 */
public abstract class OnBleCharacteristicChanged<S, T> implements Callable<Void> {
    private S mCharacteristic = null;
    private T mStatus;

    /**
     * Implementations always return null, as required by Callable<Void>; the work happens through
     * side effects.
     */
    @Override
    public abstract Void call();

    /**
     * @return active characteristic
     */
    public S getCharacteristic() {
        return mCharacteristic;
    }


    /**
     * @return active status
     */
    public T getStatus() {
        return mStatus;
    }

    /**
     * Sets the active characteristic
     *
     * @param characteristic characteristic
     */
    public void setCharacteristic(S characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Sets the status of the characteristic
     *
     * @param status status of the characteristic
     */
    public void setStatus(T status) {
        mStatus = status;
    }
}
