// Stand-in for androidx.core.graphics.TypefaceCompat's platform implementation (TypefaceCompatBaseImpl,
// not public): builds a Typeface from a downloaded font file.
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import app.fonts.FontResult;

public class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    /** Opens the first font whose result code is 0 and builds a Typeface from it; null if none opens. */
    public Typeface createTypeface(Context context, FontResult[] fonts, int style) {
        for (FontResult font : fonts) {
            if (font.resultCode != 0) {
                continue;
            }
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(font.uri, "r", null)) {
                if (pfd == null) {
                    return null;
                }
                return new Typeface.Builder(pfd.getFileDescriptor()).build();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
