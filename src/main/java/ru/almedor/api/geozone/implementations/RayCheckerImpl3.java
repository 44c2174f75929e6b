package ru.almedor.api.geozone.implementations;

import ru.almedor.api.geozone.IntRayChecker;
import ru.almedor.api.interfaces.IBPoint;

/**
 * Same contract as RayCheckerImpl2, with the side split done as y < 0 versus y >= 0.
 */
class RayCheckerImpl3 implements IntRayChecker {

    @Override
    public int check(IBPoint A, IBPoint B, IBPoint O) {
        float xA = A.getX() - O.getX();
        float yA = A.getY() - O.getY();
        float xB = B.getX() - O.getX();
        float yB = B.getY() - O.getY();

        float delta = xA * yB - yA * xB;
        int s = (int) Math.signum(delta);
        // point lies directly on the edge
        if(s == 0 && (yA == 0 || yB == 0) && xA * xB <= 0) {
            return 0;
        }

        // Both flags test y < 0, so an end with y exactly 0 joins the y > 0 group. Example:
        // A=(1,-1), B=(1,1) gives belowA only, and -s = -1.
        boolean belowA = yA < 0;
        boolean belowB = yB < 0;

        // the segment can only be crossed when exactly one of its ends is below O;
        // the sign of delta tells on which side of O the crossing is
        if (belowA ^ belowB) {
            return belowB? s: -s;
        } else{
            return 1;
        }
    }
}
