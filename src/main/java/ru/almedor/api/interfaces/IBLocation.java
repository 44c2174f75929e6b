/*
 * A point with an accuracy value attached.
 */
package ru.almedor.api.interfaces;

public interface IBLocation extends IBPoint {

    float getAccuracy();

}
