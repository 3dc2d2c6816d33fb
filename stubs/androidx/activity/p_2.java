// Stand-in for an R8-renamed androidx.activity type that app/task/TaskRunnable case 10 calls
// through its obfuscated name (no public name to map it to): only the member called.
package androidx.activity;

public interface p_2 {
    void a();
}
