package filter;

public final class DcBlockFilter {
}
