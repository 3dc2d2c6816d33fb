/*
 * Keeps a current state value and an update counter, and writes both under the instance lock.
 * setValue skips values equal to the current one. It uses the counter's parity so one caller
 * finishes an update round while overlapping callers only record that a newer value arrived.
 */
package app.flow;

import app.state.StateConstants;
import app.util.ObjectUtils;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class StateHolder extends StateConstants implements Flow, ActionClickListener {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "_state");
    /**
     * Even when idle and odd while a setValue round runs; each overlapping write adds 2, so the
     * parity stays odd.
     */
    public int sequence;
    private volatile Object _state;

    public StateHolder(Object initial) {
        this._state = initial;
    }

    public final void setValue(Object value) {
        // Null is replaced by the NULL_STATE sentinel before the equality check and the store.
        if (value == null) {
            value = StateConstants.NULL_STATE;
        }
        int seq;
        synchronized (this) {
            AtomicReferenceFieldUpdater updater = STATE_UPDATER;
            if (ObjectUtils.equal(updater.get(this), value)) {
                return;
            }
            updater.set(this, value);
            seq = this.sequence;
            // An odd sequence means another update is in progress; it will pick up the new value.
            if ((seq & 1) != 0) {
                seq += 2;
                this.sequence = seq;
                return;
            }
            seq++;
            this.sequence = seq;
        }
        // Example: sequence 0 becomes 1 above; a second call meanwhile sees 1 and makes it 3; this
        // loop reads 3, adopts it, and on the next pass moves 3 to 4, even again.
        while (true) {
            synchronized (this) {
                int current = this.sequence;
                if (current == seq) {
                    seq++;
                    this.sequence = seq;
                    break;
                }
                seq = current;
            }
        }
    }
}
