// Stand-in for an obfuscated library callback interface that AppHelper implements.
package j;

public interface StateCallback {
    void onStateChanged(ByteString byteString, boolean flag);

    boolean shouldRetain(ByteString byteString);
}
