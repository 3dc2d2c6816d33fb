// Stand-in (R8 name kept as the code uses it) for the state of the tone mixer that UserManager.mixSineTone feeds:
// stop flag (f), output track (e), frames written (d), 32 marker bits (b) and the tone phase (c).
package A0;

import android.media.AudioTrack;

public class c_2 {

    public boolean f;
    public AudioTrack e;
    public long d;
    public final int[] b = new int[32];
    public double c;
}
