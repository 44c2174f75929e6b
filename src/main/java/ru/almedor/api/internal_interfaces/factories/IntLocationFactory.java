/*
 * Declares the singleton factory that builds an IBLocation from x, y, z, N and accuracy, or an
 * IBPoint from x, y, z and N, typed by the caller's target.
 */
package ru.almedor.api.internal_interfaces.factories;

import com.midania.lightdi.annotations.Singleton;

import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBPoint;

@Singleton
public interface IntLocationFactory {
    public <T extends IBLocation> T build(float x, float y, float z, float N, float accuracy);

    public <T extends IBPoint> T build(float x, float y, float z, float N);
}
