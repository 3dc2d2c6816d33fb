// Stand-in for gRPC's io.grpc.Status under the name the merged switch (app/billing/DispatchRunnable)
// uses: a status code with an optional description.
package rpc;

public final class FileNameBuilder {
    public static final FileNameBuilder DEFAULT = new FileNameBuilder(0, null);
    public final int code;
    public final String description;

    public FileNameBuilder(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public FileNameBuilder withDescription(String description) {
        return new FileNameBuilder(code, description);
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", description=" + description + "}";
    }
}
