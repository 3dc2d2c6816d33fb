package com.brilara.sleeptuning;

/**
 * Starts a StringBuilder with three parts, for messages that are then continued with append.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static StringBuilder of(String a, String b, String c) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        builder.append(c);
        return builder;
    }
}
