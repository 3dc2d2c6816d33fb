// Stand-in (R8 name kept as the code uses it) for androidx.core's private ContentInfoCompat.BuilderCompat:
// build, set link URI (l), set flags (q), set extras.
package N;

import android.net.Uri;
import android.os.Bundle;

public interface d_2 {
    g_2 build();

    void setExtras(Bundle extras);

    void l(Uri linkUri);

    void q(int flags);
}
