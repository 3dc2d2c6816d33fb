/*
 * Plain holder for two strings, both null until assigned.
 */
package app.torvebex.ui;

public final class LabelPair {
    public String first;
    public String second;
}
