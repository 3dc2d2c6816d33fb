package app.report;

import app.torvebex.ui.LabelPair;

import java.util.List;

/**
 * The cognitive report DeepSeekClient parses from the model's answer: automatic thoughts, the
 * cognitive distortions found (LabelPair: type as first, evidence as second), the core belief, a
 * reframed perspective and gentle guidance. Fields start as null; the client fills every one.
 */
public final class CognitiveReportData {
    public List<String> automaticThoughts;
    public List<LabelPair> distortions;
    public String coreBelief;
    public String reframedPerspective;
    public String gentleGuidance;
}
