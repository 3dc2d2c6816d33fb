/*
 * Static helpers grouped together: applying a stage code to a View's visibility, turning View
 * visibility into state codes, small arithmetic formulas, string building, and parsing SVG
 * keywords into 1-based codes. No method keeps state between calls.
 */
package app.compat;

import app.svg.XmlAttributeType;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brilara.sleeptuning.SleepUtils;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.util.Objects;

import org.xml.sax.Attributes;

import util.StageMapper;

public abstract class ViewStringUtils {
    public static final void setViewVisibility(View view, int i) {
        // StageMapper picks the action: 0 detaches the view from its parent, 1 makes it VISIBLE, 2
        // makes it GONE, 3 makes it INVISIBLE, and any other index does nothing.
        int visibilityIndex = StageMapper.toVisibilityIndex(i);
        if (visibilityIndex == 0) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            // A view with no parent is left as it is.
            if (viewGroup != null) {
                if (Log.isLoggable("FragmentManager", 2)) {
                    view.toString();
                    viewGroup.toString();
                }
                viewGroup.removeView(view);
                return;
            }
            return;
        }
        if (visibilityIndex == 1) {
            if (Log.isLoggable("FragmentManager", 2)) {
                Objects.toString(view);
            }
            view.setVisibility(View.VISIBLE);
        } else if (visibilityIndex != 2) {
            if (visibilityIndex != 3) {
                return;
            }
            if (Log.isLoggable("FragmentManager", 2)) {
                Objects.toString(view);
            }
            view.setVisibility(View.INVISIBLE);
        } else {
            if (Log.isLoggable("FragmentManager", 2)) {
                Objects.toString(view);
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Maps View.VISIBLE (0) to 2, View.INVISIBLE (4) to 4 and View.GONE (8) to 3; any other value
     * throws.
     */
    public static int toViewState(int i) {
        if (i != 0) {
            if (i != 4) {
                if (i == 8) {
                    return 3;
                }
                throw new IllegalArgumentException(SleepUtils.appendInt(i, "Unknown visibility "));
            }
            return 4;
        }
        return 2;
    }

    public static int getViewState(View view) {
        // A VISIBLE view with alpha 0 counts as 4, the same as INVISIBLE. For example, alpha 0
        // with VISIBLE gives 4, and alpha 0.5 with GONE gives 3.
        return (view.getAlpha() != 0.0F || view.getVisibility() != 0) ? toViewState(view.getVisibility()) : 4;
    }

    public static double affineDivide(double partA, double factorA, double partB, double factorB) {
        // Example: (2, 3, 4, 5) gives (4 + 6) / 5 = 2. A factorB of 0 yields infinity or NaN
        // rather than an exception.
        return (partB + (partA * factorA)) / factorB;
    }

    public static int getAttributeEnumIndex(Attributes attributes, int i) {
        // The result is the enum's declaration position, so reordering XmlAttributeType changes
        // every value returned.
        return XmlAttributeType.fromName(attributes.getLocalName(i)).ordinal();
    }

    public static FieldDescriptor withProtobufTag(int i, FieldDescriptor.Builder builder) {
        return builder.withProperty(AtProtobuf.builder().tag(i).build()).build();
    }

    public static String dropSuffix(int i, int i2, String str) {
        // Cuts i2 characters from the front and i from the end, so dropSuffix(2, 1, "abcdef")
        // gives "bcd". Throws StringIndexOutOfBoundsException when i2 exceeds length - i.
        return str.substring(i2, str.length() - i);
    }

    public static String joinWithInt(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).toString();
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String concatWithFragment(String prefix, androidx.fragment.app.Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concatPair(String str, String str2) {
        return str + str2;
    }

    public static String concatTriple(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String concatQuad(String str, String str2, String str3, String str4) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).toString();
    }

    public static String concatQuint(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5).toString();
    }

    /**
     * Appends to the caller's builder and returns its contents; the builder keeps the appended
     * text.
     */
    public static String appendAndGet(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static void logExceptionMessage(Exception exc, StringBuilder sb, String str) {
        // A null message is appended as the text "null".
        sb.append(exc.getMessage());
        Log.w(str, sb.toString());
    }

    public static void throwIfNotNull(Object obj) {
        // Any non-null argument throws ClassCastException; null passes through.
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static double scaleAndOffset(double d, double d2, double d3, double d4) {
        // Example: (2, 3, 4, 1) gives 2 * 3 * 4 + 1 = 25.
        return (d * d2 * d3) + d4;
    }

    public static String concatStrings(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static double multiplyThenScale(double d, double d2, double d3, double d4) {
        return (d3 + (d * d2)) * d4;
    }

    public static double multiplyAddSum(double d, double d2, double d3, double d4) {
        return (d * d2) + d3 + d4;
    }

    public static double scaleDifference(double d, double d2, double d3, double d4) {
        // Example: (5, 2, 3, 1) gives (5 - 2) * 3 + 1 = 10.
        return ((d - d2) * d3) + d4;
    }

    public static String getProtocolName(int protocol) {
        if (protocol != 1) {
            // Values other than 1 and 2 return the four-letter string "null", not a null
            // reference.
            return protocol != 2 ? "null" : "PLAINTEXT";
        }
        return "TLS";
    }

    public static String getDirectionName(int direction) {
        if (direction != 1) {
            // Follows the same pattern: 1 is INBOUND, 2 is OUTBOUND, and anything else is the
            // string "null".
            return direction != 2 ? "null" : "OUTBOUND";
        }
        return "INBOUND";
    }

    public static int parseGradientSpread(String name) {
        // Codes start at 1 (pad 1, reflect 2, repeat 3). Matching is case-sensitive; null throws
        // NullPointerException and any other name throws IllegalArgumentException.
        if (name != null) {
            if (name.equals("pad")) {
                return 1;
            }
            if (name.equals("reflect")) {
                return 2;
            }
            if (name.equals("repeat")) {
                return 3;
            }
            throw new IllegalArgumentException("No enum constant com.caverock.androidsvg.SVG.GradientSpread." + name);
        }
        throw new NullPointerException("Name is null");
    }

    public static int parseSvgUnit(String name) {
        if (name != null) {
            // Units map to 1 through 9 in the order px, em, ex, in, cm, mm, pt, pc, percent, with
            // the same case-sensitive matching and exceptions as parseGradientSpread.
            if (name.equals("px")) {
                return 1;
            }
            if (name.equals("em")) {
                return 2;
            }
            if (name.equals("ex")) {
                return 3;
            }
            if (name.equals("in")) {
                return 4;
            }
            if (name.equals("cm")) {
                return 5;
            }
            if (name.equals("mm")) {
                return 6;
            }
            if (name.equals("pt")) {
                return 7;
            }
            if (name.equals("pc")) {
                return 8;
            }
            if (name.equals("percent")) {
                return 9;
            }
            throw new IllegalArgumentException("No enum constant com.caverock.androidsvg.SVG.Unit." + name);
        }
        throw new NullPointerException("Name is null");
    }
}
