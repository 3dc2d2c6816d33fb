/*
 * Nullable artifact-rejection limits; when limitUv is non-null, injectParams copies it into
 * ClosedLoopController.artifactThreshold.
 */
package closedloop;

public final class ArtifactRejectConfig {
    public Float limitUv;
    public Float recoveryUv;
}
