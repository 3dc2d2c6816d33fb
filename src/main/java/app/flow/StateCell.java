/*
 * Holds one volatile state reference that the public field updater reads, sets or
 * compare-and-swaps atomically without locking.
 */
package app.flow;

import app.state.StateConstants;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class StateCell extends StateConstants {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateCell.class, Object.class, "_state");
    private volatile Object _state;
}
