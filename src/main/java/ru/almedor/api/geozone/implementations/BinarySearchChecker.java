package ru.almedor.api.geozone.implementations;

import java.util.List;

import ru.almedor.api.geozone.IntConvexPolylineChecker;
import ru.almedor.api.geozone.IntPolylineChecker;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntPolyline;

/*
* Algorithm description:
*   1. Oriented area of triangles
*   2. Binary search over the sectors of a convex polygon
*/

class BinarySearchChecker implements IntConvexPolylineChecker {

    /**
     * Expects a convex polygon with at least two points, ordered counterclockwise. Point 0 is the
     * apex of a fan of triangles, and the search takes O(log n) rotate calls. This checker never
     * returns OnBorder; a location on edge l,r gives no strict crossing and counts as Inside.
     */
    public Result checkLocation(IBLocation location, IntPolyline polyline) {
        List<IBPoint> pointList = polyline.getPoints();
        // translate points list into array for easier handling
        IBPoint[] pointArray = pointList.toArray(new IBPoint[pointList.size()]);

        //if point outside first or last side => it is outside of polyline
        if (rotate(pointArray[0], pointArray[1], location) < 0 ||
                rotate(pointArray[0], pointArray[pointArray.length-1], location) > 0)
        {
            // The location is clockwise of edge 0,1 or counterclockwise of edge 0,last, so it is
            // outside the fan. A result of exactly 0 (on either line) is not rejected here.
            return Result.Outside;
        }

        // else perform binary search
        int l = 1, r = pointArray.length - 1;
        // Invariant: the location lies in the angle between rays 0,l and 0,r. The loop ends when l
        // and r are neighbouring vertices, so triangle 0,l,r is the only candidate.
        while (r - l > 1) {
            int m = (l + r) / 2;
            if (rotate(pointArray[0], pointArray[m], location) < 0) {
                r = m;     // if location lie to the right(clockwise) from line 0,m => search in subpolyline l,m
            } else {
                l = m;     // if location lie to the left(counterclockwise) from line 0,m => search in subpolyline m,r
            }
        }

        // l now contains the number of first of two points, bordering subpolyline containing given location

        // check if segment 0,location crosses side l,r
        return intersect(pointArray[0], location, pointArray[l], pointArray[r])? Result.Outside : Result.Inside;
    }


    // returns cross product of vectors AB & BC
    // strictly positive if location lies to the left(CCW) of line AB
    // strictly negative if location lies to the right(CW) of line AB
    private float rotate(IBPoint A, IBPoint B, IBPoint C) {
        // Has the same sign as the cross product AB x AC, because AB x AB is 0. Example: A=(0,0),
        // B=(1,0), C=(1,1) gives 1*1 - 0*0 = 1, so C is to the left.
        return (B.getX() - A.getX())*(C.getY() - B.getY())-(B.getY() - A.getY())*(C.getX() - B.getX());
    }

    // checks if segments AB & CD have common point(excl. endpoints)
    private boolean intersect(IBPoint A, IBPoint B, IBPoint C, IBPoint D) {
        // The first product uses <= so C or D lying on line AB still counts. The second is strict,
        // so B touching line CD does not count.
        return rotate(A, B, C)*rotate(A, B, D) <= 0
                && rotate(C, D, A)*rotate(C, D, B) < 0;
    }
}
