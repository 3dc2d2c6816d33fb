// Stand-in (R8 name kept as app/handlers/DelayedTask uses it) for datatransport's "reschedule the upload" critical section.
package S0;

public final class f_2 {
    public final k_2 uploader;
    public final M0.k_2 context;
    public final int attempt;

    public f_2(k_2 uploader, M0.k_2 context, int attempt) {
        this.uploader = uploader;
        this.context = context;
        this.attempt = attempt;
    }
}
