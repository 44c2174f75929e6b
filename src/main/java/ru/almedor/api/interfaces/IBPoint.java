/*
 * Point given by x, y, z and a fourth coordinate n.
 */
package ru.almedor.api.interfaces;

public interface IBPoint {

    float getX();

    float getY();

    float getZ();

    float getN();

}
