package util;

import android.util.Log;
import android.widget.EditText;

/**
 * Small string and logging helpers shared by many screens.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    /** Logs the exception under tag, with the prefix in message followed by the exception text. */
    public static void logExceptionMessage(Exception e, StringBuilder message, String tag) {
        message.append(e.getMessage());
        Log.e(tag, message.toString(), e);
    }

    /** Logs a failure that escaped a task run in the given context. */
    public static void logError(Object context, Throwable t) {
        Log.e("ErrorLogger", "Uncaught failure in " + context, t);
    }

    /** The field's text without leading and trailing white space; never null. */
    public static String getTrimmedText(EditText editText) {
        CharSequence text = editText.getText();
        return text == null ? "" : text.toString().trim();
    }

    public static String appendAndGet(StringBuilder builder, String middle, String end) {
        builder.append(middle);
        builder.append(end);
        return builder.toString();
    }

    public static String concatStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatTriple(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The part of text from start up to its last suffixLength characters, e.g.
     * dropSuffix(4, 0, "night.edf") gives "night".
     */
    public static String dropSuffix(int suffixLength, int start, String text) {
        return text.substring(start, text.length() - suffixLength);
    }

    /**
     * Non-null check of a value read through a mapping call: a null value throws
     * NullPointerException, anything else passes.
     */
    public static void throwIfNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("mapped value is null");
        }
    }
}
