/*
 * Assigns a text value to a SignalChannel, with kind choosing what changes. Kind 0 stores the text
 * as the label, and any kind above 7 stores it as the sample count through EdfReader.parseIntSafe.
 * It works as a BiConsumer that takes the channel first and the text second.
 */
package com.brilara.sleeptuning;

import java.util.function.BiConsumer;

public final class ProfileFieldSetter implements BiConsumer {
    public final int kind;

    public ProfileFieldSetter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object target, Object value) {
        int kind = this.kind;
        SignalChannel channel = (SignalChannel) target;
        // The target must be a SignalChannel and the value a String; any other types throw
        // ClassCastException on these casts.
        String text = (String) value;
        switch (kind) {
            case 0:
                // The text is stored exactly as given, without trimming.
                channel.label = text;
                return;
            case 1:
                {
                    channel.getClass();
                    return;
                }
            case 2:
                {
                    channel.getClass();
                    return;
                }
            case 3:
                {
                    try {
                        Double.parseDouble(text.trim());
                    } catch (NumberFormatException e) {}
                    channel.getClass();
                    return;
                }
            case 4:
                {
                    try {
                        Double.parseDouble(text.trim());
                    } catch (NumberFormatException e) {}
                    channel.getClass();
                    return;
                }
            case 5:
                {
                    EdfReader.parseIntSafe(text);
                    channel.getClass();
                    return;
                }
            case 6:
                {
                    EdfReader.parseIntSafe(text);
                    channel.getClass();
                    return;
                }
            case 7:
                {
                    channel.getClass();
                    return;
                }
            default:
                channel.sampleCount = EdfReader.parseIntSafe(text);
                return;
        }
    }
}
