// Stand-in for SideSheetBehavior's package-private sizes (parent width m, child width l_3, inner
// margin n) that MultiCallbackAdapter.getAvailableWidth reads.
package sheet;

public class SideSheetMetrics {
    public int m;
    public int l_3;
    public int n;
}
