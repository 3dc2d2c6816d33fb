// Stand-in for androidx.core.provider.FontsContractCompat.FontInfo as the merged switch reads it
// (fields instead of getters): the font file's content uri and the provider's result code.
package app.fonts;

import android.net.Uri;

public final class FontResult {
    public final Uri uri;
    public final int resultCode;

    public FontResult(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
