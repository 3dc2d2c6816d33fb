// Stand-in for gRPC's ClientCall as TaskSuccessListener mode 3 uses it: ends the client's side of
// the stream.
package rpc;

public interface StreamingCall {
    void halfClose();
}
