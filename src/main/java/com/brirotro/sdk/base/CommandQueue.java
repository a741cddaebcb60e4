package com.brirotro.sdk.base;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The commands of one device, run one at a time. A command of higher priority goes before those of
 * lower priority; equal priorities keep their order. Every command calls dispatchNext when it ends
 * (complete, error or cancel), which starts the next one.
 */
public class CommandQueue {
    private final LinkedList<RealCommand> pending = new LinkedList<>();
    private RealCommand current;

    public void add(RealCommand command) {
        command.setDispatcher(this);
        synchronized (this) {
            ListIterator<RealCommand> it = pending.listIterator();
            while (it.hasNext()) {
                if (it.next().getPriority().ordinal() < command.getPriority().ordinal()) {
                    it.previous();
                    break;
                }
            }
            it.add(command);
        }
        dispatchNext(null);
    }

    public synchronized RealCommand getCurrent() {
        return current;
    }

    /** Ends finished (when it is the running one) and starts the next command if none runs. */
    public void dispatchNext(RealCommand finished) {
        RealCommand next;
        synchronized (this) {
            if (finished != null && finished == current) {
                current = null;
            }
            if (current != null || pending.isEmpty()) {
                return;
            }
            next = current = pending.poll();
        }
        next.execute();
    }

    public synchronized void clear() {
        pending.clear();
        current = null;
    }
}
