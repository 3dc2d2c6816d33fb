// Stand-in for an obfuscated library callback interface that AppHelper implements.
package h0;

public interface ResultCallback {
    void onEvent(int code, java.io.Serializable payload);
}
