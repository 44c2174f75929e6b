/*
 * Creates polylines that hold an identifier, a list of points and a convex flag. The two-argument
 * build uses the two-argument constructor, which delegates to the full one with convex set to
 * false.
 */
package ru.almedor.api.implementations.factories;

import java.util.List;

import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntPolyline;
import ru.almedor.api.internal_interfaces.factories.IntPolylineFactory;

public class PolylineFactoryImpl implements IntPolylineFactory {
    public PolylineFactoryImpl() {
    }

    @Override
    public IntPolyline build(String identifier, List<IBPoint> points) {
        return new Polyline(identifier, points);
    }

    @Override
    public IntPolyline build(String identifier, List<IBPoint> points, boolean convex) {
        return new Polyline(identifier, points, convex);
    }

    //----------------------------------------------------------------------------------------------------------------//
    //-----------------------------------------[Private classes]------------------------------------------------------//
    //----------------------------------------------------------------------------------------------------------------//


    private static class Polyline implements IntPolyline {

        private String _identifier;
        private List<IBPoint> _points;
        /**
         * False unless the three-argument build passes true.
         */
        private boolean _convex;

        Polyline(String identifier, List<IBPoint> points) {
            this(identifier, points, false);
        }

        Polyline(String identifier, List<IBPoint> points, boolean convex) {
            _identifier = identifier;
            // The caller's list is kept rather than copied, so later changes to it show through
            // getPoints.
            _points = points;
            _convex = convex;
        }

        @Override
        public String getIdentifier() {
            return _identifier;
        }

        @Override
        public List<IBPoint> getPoints() {
            return _points;
        }

        @Override
        public boolean isConvex() {
            return _convex;
        }
    }
}
