// Stand-in for androidx.core's TextDirectionHeuristicsCompat.TextDirectionAlgorithm (private), which
// RecordEventHandler only stores.
package text;

public interface DirectionAlgorithm {
}
