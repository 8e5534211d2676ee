/*
 * Compares two references where either may be null: two nulls are equal, otherwise a.equals(b)
 * decides.
 */
package com.torvevio.koria2019;

/**
 * Null-safe equality.
 */
public class EqualsUtil {
    public static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
