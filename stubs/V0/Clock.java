// Stand-in for an obfuscated library interface (a monotonic clock) that AppHelper implements.
package V0;

public interface Clock {
    long elapsedRealtime();
}
