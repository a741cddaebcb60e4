package ch.sysatec.quasanix.vsm.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of an observable object. Listeners may be added or removed while others
 * iterate over them.
 */
public class Observable<T> {
    protected final List<T> mListeners = new CopyOnWriteArrayList<>();

    public Observable() {
    }

    public void addListener(T listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(T listener) {
        mListeners.remove(listener);
    }

    public void removeListeners() {
        mListeners.clear();
    }
}
