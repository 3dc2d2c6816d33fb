// Stand-in (R8 name kept as the code uses it) for androidx.profileinstaller's ProfileInstaller.DiagnosticsCallback (diagnostic, result).
package d1;

import java.io.Serializable;

public interface a_2 {
    void b(int code);

    void c(int code, Serializable data);
}
