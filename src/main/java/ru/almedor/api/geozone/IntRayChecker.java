package ru.almedor.api.geozone;

import ru.almedor.api.interfaces.IBPoint;

/**
 * Per-edge test; PolyChecker multiplies the results over every edge of a closed polygon.
 */
public interface IntRayChecker {
    // check segment AB against a horizontal ray cast from O:
    // 0 if O lies on AB
    // -1 if the ray crosses AB
    // 1 otherwise
    int check(IBPoint A, IBPoint B, IBPoint O);
}
