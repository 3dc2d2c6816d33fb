// Stand-in for an R8-renamed Material time-picker type that app/task/TaskRunnable case 24 calls
// through its obfuscated name (no public name to map it to): only the member called.
package com.google.android.material.timepicker;

public interface e_2 {
    void m();
}
