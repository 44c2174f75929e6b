package ru.almedor.api.geozone.implementations;

import ru.almedor.api.geozone.IntRayChecker;
import ru.almedor.api.interfaces.IBPoint;

class RayCheckerImpl2 implements IntRayChecker {
    @Override
    public int check(IBPoint A, IBPoint B, IBPoint O) {
        float xA = A.getX() - O.getX();
        float yA = A.getY() - O.getY();
        float xB = B.getX() - O.getX();
        float yB = B.getY() - O.getY();

        // A and B strictly on the same side of the horizontal line through O
        if(yA * yB > 0) {
            return 1;
        }

        // Cross product of OA and OB. Example: A=(1,-1), B=(1,1) gives delta 2 and returns -1,
        // meaning the edge crosses the ray on the +x side of O.
        float delta = xA * yB - yA * xB;
        int s = (int) Math.signum(delta);
        if(s == 0) {
            // O is collinear with AB: it lies on the segment when A and B are on opposite sides of O
            if(xA * xB <= 0) {
                return 0;
            } else {
                return 1;
            }
        }

        // the sign of delta tells on which side of O the segment crosses the horizontal line
        if (yA < 0) {
            return -s;
        } else if(yB < 0) {
            return s;

        } else {
            return 1;
        }
    }
}
