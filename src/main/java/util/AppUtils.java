package util;

public final class AppUtils {
}
