/*
 * A location carrying a boxed timestamp that may be null.
 */
package ru.almedor.api.interfaces;

public interface IBTimedLocation extends IBLocation {

    Long getTimestamp();

}
