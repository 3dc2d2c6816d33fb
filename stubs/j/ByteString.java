// Stand-in for an obfuscated library type that AppHelper's StateCallback methods take.
package j;

public class ByteString {
}
