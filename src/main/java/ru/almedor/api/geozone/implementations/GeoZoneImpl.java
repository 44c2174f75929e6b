/*
 * Decides whether the device lies inside a zone made of one or more polylines and tells subscribed
 * consumers when that answer changes. The first consumer to subscribe makes the zone subscribe
 * itself to the location manager, and the last one to leave unsubscribes it. Each new location is
 * tested only against polylines whose first point shares its getN value, using the convex or the
 * universal checker. The zone's state moves between Unknown, Inside and Outside, and consumers get
 * a ChangeState call only on an actual change.
 */
package ru.almedor.api.geozone.implementations;

import com.midania.lightdi.annotations.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.almedor.api.IBApi;
import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.geozone.IntConvexPolylineChecker;
import ru.almedor.api.geozone.IntGeoZone;
import ru.almedor.api.geozone.IntPolylineChecker;
import ru.almedor.api.interfaces.IBLocation;
import ru.almedor.api.interfaces.IBLocationManager;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntPolyline;
import ru.almedor.api.util.ListenerUtil;
import ru.almedor.api.util.UnsupportedMethod;

@Inject
class GeoZoneImpl  implements IntGeoZone, IBLocationManager.Consumer {
    private static final String TAG = "GeoZoneImpl";

    /**
     * Keyed by consumer id, so subscribing a second consumer with the same id replaces the first
     * instead of adding one.
     */
    private Map<String, IBZone.Consumer> _consumers;

    private String _identifier;
    /**
     * Equals the identifier; getConsumerId returns it when this zone subscribes itself to the
     * location manager.
     */
    private String _consumerId;
    private List<IntPolyline> _polylines;
    private IBZone.State _state;
    private int _priority;

    @Inject private IntPolylineChecker _checkerUniversal;
    @Inject private IntConvexPolylineChecker _checkerConvex;

    /**
     * Only startMonitoring and stopMonitoring change this flag.
     */
    private boolean _monitored = false;

    GeoZoneImpl(String identifier, List<IntPolyline> polylines) {
        _consumers = new ConcurrentHashMap<>();

        _identifier = identifier;
        _polylines = polylines;
        _state = IBZone.State.Unknown;
        _priority = 0;
        _consumerId = identifier;
    }

    @Override
    public void subscribeConsumer(IBZone.Consumer consumer) {
        _consumers.put(consumer.getConsumerId(), consumer);

        // The size is read after the put, so monitoring starts when the map goes from empty to one
        // entry; a put that only replaces the sole consumer also sees size 1.
        if (_consumers.size() == 1) {
            startMonitoring();
        }
    }
    @Override
    public void unsubscribeConsumer(IBZone.Consumer consumer) {
        _consumers.remove(consumer.getConsumerId());

        // Removing an absent id from an already empty map still reaches stopMonitoring.
        if (_consumers.size() == 0) {
            stopMonitoring();
        }
    }

    @Override
    public void startMonitoring() {
        IBApi.getLocationManager().subscribeConsumer(this);
        _monitored = true;
    }

    @Override
    public void stopMonitoring() {
        IBApi.getLocationManager().unsubscribeConsumer(this);
        _monitored = false;
    }

    @Override
    public void release() {
        // Unsubscribe from location manager
        IBLocationManager locationManager = IBApi.getLocationManager();
        if (locationManager != null) {
            locationManager.unsubscribeConsumer(this);
        }
    }

    @Override
    public boolean isMonitored() {
        return _monitored;
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public IBZone.State getState() {
        return _state;
    }

    @Override
    public int getPriority() {
        return _priority;
    }

    @Override
    public void setPriority(int priority) {
        _priority = priority;
    }

    @UnsupportedMethod
    @Override
    public float getMinDistance() {
        throw new UnsupportedOperationException();
    }

    @UnsupportedMethod
    @Override
    public float getSumRssi() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getConsumerId() {
        return _consumerId;
    }

    private boolean checkLocation(IBLocation location, IntPolyline polyline) {
        IntPolylineChecker.Result res;

        // Convex polylines go to the injected convex checker and all others to the universal one.
        IntPolylineChecker checker = polyline.isConvex()? _checkerConvex: _checkerUniversal;
        switch (checker.checkLocation(location, polyline)) {
            case Inside: res = IntPolylineChecker.Result.Inside; break;
            // A point on the border counts as outside the zone.
            case OnBorder: res = IntPolylineChecker.Result.Outside; break;
            case Outside: res = IntPolylineChecker.Result.Outside; break;
            default:
                res = IntPolylineChecker.Result.Outside;
                break;
        }

        return res == IntPolylineChecker.Result.Inside;
    }

    private void runListener() {
        for(IBZone.Consumer consumer: _consumers.values()) {
            // Runs after _state has been updated, so each consumer receives this zone together
            // with its new state.
            ListenerUtil.run(consumer, "ChangeState", this, _state);
        }
    }

    @Override
    public void onNewLocation(IBLocation location) {
        // A null location means the position is unknown; consumers hear of it only when the state
        // was not already Unknown.
        if (location == null) {
            if (_state != IBZone.State.Unknown) {
                _state = IBZone.State.Unknown;
                runListener();
            }

            return;
        }

        boolean inZone = false;
        for(IntPolyline polyline: _polylines) {

            // Check for floor:
            if (polyline.getPoints().get(0).getN() != location.getN()) continue;

            // Once inZone is true, the || skips checkLocation for the remaining polylines.
            inZone = inZone || checkLocation(location, polyline);
        }

        // Notifies only on a transition. For example, starting from Unknown, two inside fixes give
        // one Inside notification, and a later outside fix gives one Outside notification.
        if (inZone && _state != IBZone.State.Inside) {
            _state = IBZone.State.Inside;
            runListener();
        } else if (inZone == false  && _state != IBZone.State.Outside) {
            _state = IBZone.State.Outside;
            runListener();
        }
    }

    @Override
    public void onError(IBError error) {
        // Errors go to every consumer without changing _state.
        for(IBZone.Consumer consumer: _consumers.values()) {
            ListenerUtil.run(consumer, "Error", error);
        }
    }
}
