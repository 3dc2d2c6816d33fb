// Stand-in (R8 name kept as the code uses it) for androidx.core's private ContentInfoCompat.Compat: clip (b),
// flags (i), source (m) and the wrapped platform ContentInfo (k).
package N;

import android.content.ClipData;
import android.view.ContentInfo;

public interface f_2 {
    ClipData b();

    int i();

    int m();

    ContentInfo k();
}
