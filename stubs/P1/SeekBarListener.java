// Stand-in for an obfuscated library class (a sized buffer over a source) that AppHelper.createBuffer names;
// no served package has it under a public name. Holds what it was built with.
package P1;

public class SeekBarListener {
    public final Object source;
    public final int size;

    public SeekBarListener(okio.g_2 source, int size) {
        this.source = source;
        this.size = size;
    }
}
