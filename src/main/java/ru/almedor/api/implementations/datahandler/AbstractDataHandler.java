package ru.almedor.api.implementations.datahandler;

import com.midania.lightdi.annotations.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntDataHandler;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntPolyline;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntGeoZoneFactory;
import ru.almedor.api.internal_interfaces.factories.IntZoneFactory;

/**
 * Template for handlers: prepareData resets the collecting lists, lets the subclass's process call
 * createBeacon and createZone, and then wraps the result. The state lives in fields, so one
 * instance must not run two prepareData calls at the same time.
 */
@Inject
abstract class AbstractDataHandler implements IntDataHandler{

    private List<IBZone> _zones;
    private List<IntGeoBeacon> _allBeacons;
    /**
     * Beacons created since the last createZone. Beacons created after the last createZone still
     * appear in the all-beacons list but belong to no zone.
     */
    private List<IntGeoBeacon> _zoneBeacons;

    @Inject
    private IntZoneFactory _zoneFactory;
    @Inject
    private IntBeaconFactory _beaconFactory;

    /*
        ---== _Data handler method implementation_ ==---
     */

    private void start(){
        _zones = new ArrayList<>();
        _allBeacons = new ArrayList<>();
        _zoneBeacons = new ArrayList<>();
    }

    /**
     * start() assigns new lists instead of clearing the old ones, so a later run never empties the
     * lists handed to an earlier Data.
     */
    private Data finish(){
        return new Data(_zones, _allBeacons);
    }

    @Override
    public Data prepareData(Object data) throws IBError {
        // Must come before process: until start() runs, the list fields are null and createBeacon
        // would fail.
        start();
        process(data);
        return finish();
    }



    /*
        ---== _Abstract data handler methods_ ==---
     */

    /**
     * Perform processing of data.
     * @param data data as object, needs to be casted to particular data type (e.g. JSON String)
     * @throws IBError error while processing data
     */
    abstract void process(Object data) throws IBError;



    /*
        ---== _Data preparation methods_ ==---
     */

    /**
     * Create a beacon and add it to cumulative lists: zone beacon list and all beacons list
     * @param identifier beacon identifier
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     * @param N floor level of the beacon to be created
     * @param proximityUUIDString proximity UUID of the beacon
     * @param major major number of the beacon
     * @param minor minor number of the beacon
     * @throws IBError error in beacon creation
     */
    protected void createBeacon(String identifier, float x, float y, float z, float N, String proximityUUIDString, int major, int minor) throws IBError {
        IntGeoBeacon beacon = prepareBeacon(_beaconFactory, identifier, x, y, z, N, proximityUUIDString, major, minor);
        _allBeacons.add(beacon);
        _zoneBeacons.add(beacon);
    }

    /**
     * Create a zone and add it to zones list. Cumulative list of zone beacons is used for building the zone.
     * After creation the cumulative zone beacon list is cleared.
     * @param identifier the zone identifier
     * @throws IBError error in zone creation
     */
    protected void createZone(String identifier) throws IBError{
        IBZone zone = prepareZone(_zoneFactory, identifier, _zoneBeacons);
        _zones.add(zone);
        // A new list is assigned instead of clear(), so the list already passed to the zone
        // factory is never changed afterwards.
        _zoneBeacons = new ArrayList<>();
    }



    /*
        ---== _Factory based static methods_ ==---
     */

    static IntGeoBeacon prepareBeacon(IntBeaconFactory factory, String identifier, float x, float y, float z, float N, String proximityUUIDString, int major, int minor) throws IBError {
        // UUID.fromString throws IllegalArgumentException on a malformed string. Any
        // IllegalArgumentException from the factory call is caught here too and is reported with
        // the same UUID message.
        try {
            // building
            UUID proximityUUID = UUID.fromString(proximityUUIDString);
            IntGeoBeacon beacon = factory.build(identifier, x, y, z, N, proximityUUID, major, minor);
            // checking
            if (beacon == null)
                throw new IBError(IBError.Error.DataPreparationProblem, "Unable to create Beacon instance");
            // return
            return beacon;
            // exceptions
        }catch (IllegalArgumentException ex){
            throw new IBError(IBError.Error.DataPreparationProblem, "Incorrect Proximity UUID");
        }
    }

    /**
     * An empty beacon list is passed to the factory as is. A null result becomes an IBError.
     */
    static IBZone prepareZone(IntZoneFactory factory, String identifier, List<IntGeoBeacon> zoneBeacons) throws IBError {
        // building
        IBZone zone = factory.build(identifier, zoneBeacons);
        // checking
        if (zone == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Unable to create Zone instance");
        // return
        return zone;
    }

    static IBZone prepareGeoZone(IntGeoZoneFactory factory, String identifier, List<IntPolyline> polylines) throws IBError{
        // building
        IBZone zone = factory.build(identifier, polylines);
        // checking
        if (zone == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Unable to create Geo Zone instance");
        // return
        return zone;
    }

}
