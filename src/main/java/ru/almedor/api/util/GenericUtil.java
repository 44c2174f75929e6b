/*
 * Unchecked cast helper; a wrong type fails only where the result is assigned.
 */
package ru.almedor.api.util;

public final class GenericUtil {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }
}
