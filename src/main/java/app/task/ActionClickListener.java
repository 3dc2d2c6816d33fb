package app.task;

/**
 * One CARRIER layer of a DSL segment: a sine tone's frequency in Hz and its amplitude.
 */
public final class ActionClickListener {
    public final float freq;
    public final float amp;

    public ActionClickListener(float freq, float amp) {
        this.freq = freq;
        this.amp = amp;
    }
}
