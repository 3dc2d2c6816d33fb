/*
 * Accepts file names by suffix, or by prefix and suffix, for directory listings, with the opcode
 * choosing the rule.
 */
package app.handlers;

/** File name filter; {@link #opcode} selects which report or EDF names are accepted. */
public final class ReportFileFilter implements java.io.FilenameFilter {
    public final int opcode;
    public ReportFileFilter(int opcode) { this.opcode = opcode; }

    @Override
    public final boolean accept(java.io.File dir, String name) {
        switch (opcode) {
            case 0: {
                // For example, "night.edf.data" passes opcodes 0 and 5 but not 2.
                return name.endsWith(".edf.data")||name.endsWith(".edf") || name.endsWith(".edf.aika");
            }
            case 1: {
                return name.endsWith(".edf") || name.endsWith(".edf.aika");
            }
            case 2: {
                return name.endsWith(".edf");
            }
            case 3: {
                return name.endsWith(".edf") || name.endsWith(".edf.aika");
            }
            case 4: {
                return name.endsWith(".edf.aika");
            }
            case 5: {
                return name.endsWith(".edf.data");
            }
            case 6: {
                // Selects stored report JSON files by their archive name prefix.
                return name.startsWith("AikaSleep_") && name.endsWith(".json");
            }
            default: {
                return name.endsWith(".edf") && !name.endsWith(".edf.data");
            }
        }
    }
}
