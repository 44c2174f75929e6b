/*
 * Declares the singleton factory that builds a named IntPolyline from a list of IBPoint, with an
 * overload that also takes an addStartPointToEnd flag.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import java.util.List;

import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.internal_interfaces.IntPolyline;

@Singleton
public interface IntPolylineFactory {
    public IntPolyline build(String name, List<IBPoint> points);

    IntPolyline build(String name, List<IBPoint> points, boolean addStartPointToEnd);
}
