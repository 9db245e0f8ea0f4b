package com.briberix.playmugoiki;

/**
 * Null-safe equality, for comparing fields that may be null.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    /**
     * True when both are null, or when <code>a.equals(b)</code>.
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
