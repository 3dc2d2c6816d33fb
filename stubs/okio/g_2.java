// Stand-in for an obfuscated okio-internal class that AppHelper.createBuffer creates; okio has no public
// class under this name.
package okio;

public final class g_2 {
    public g_2() {}
}
