/*
 * Null-tolerant checks: empty means null or zero length, and blank also counts text that trims to
 * nothing.
 */
package kd.tdc.tsm.business.infra.util;

public class HRStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
