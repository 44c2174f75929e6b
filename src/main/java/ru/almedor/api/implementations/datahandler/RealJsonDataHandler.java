/*
 * Turns a GeoJSON-style feature collection string into zones and beacons. prepareData unmarshals
 * the string into the nested static classes below, then routes each feature by properties.type to
 * prepareBeacon for "node" or prepareWay for "way". Those two methods fill the shared fields
 * _beaconMap, _wayMap and _allBeacons, so they can only run after prepareData has created them for
 * the current call. Once every feature is read, each beacon group becomes a zone and each way
 * group becomes a geo zone through the static helpers of AbstractDataHandler, and the shared
 * fields are set back to null.
 */
package ru.almedor.api.implementations.datahandler;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonType;
import com.midania.lightjson.LightJson;
import com.midania.lightjson.annotations.JsonField;
import com.midania.lightjson.annotations.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.interfaces.IBPoint;
import ru.almedor.api.interfaces.IBZone;
import ru.almedor.api.internal_interfaces.IntDataHandler;
import ru.almedor.api.internal_interfaces.IntGeoBeacon;
import ru.almedor.api.internal_interfaces.IntPolyline;
import ru.almedor.api.internal_interfaces.factories.IntBeaconFactory;
import ru.almedor.api.internal_interfaces.factories.IntGeoZoneFactory;
import ru.almedor.api.internal_interfaces.factories.IntLocationFactory;
import ru.almedor.api.internal_interfaces.factories.IntPolylineFactory;
import ru.almedor.api.internal_interfaces.factories.IntZoneFactory;

@Inject
class RealJsonDataHandler implements IntDataHandler {

    /*
        ---== JSON POJO classes ==---
     */

    @JsonObject
    static class FeatureCollection{
        @JsonField
        String type;
        @JsonField
        Feature[] features;
    }

    @JsonObject
    static class Feature{
        @JsonField
        String type;
        @JsonField
        String id;
        @JsonField
        Properties properties;
        @JsonField
        Geometry geometry;
    }

    @JsonObject
    static class Properties{
        @JsonField
        String type;
        @JsonField
        String id;
        @JsonField
        Tags tags;
        @JsonField
        Relation[] relations;
    }

    @JsonObject
    static class Geometry{
        @JsonField
        String type;
        /**
         * Kept as a raw element because its shape depends on the geometry: a single [x, y] array
         * for a Point and an array of such arrays for a LineString, so prepareBeacon and
         * prepareWay walk it by hand.
         */
        @JsonField(type = JsonType.RAW)
        JsonElement coordinates;
    }

    @JsonObject
    static class Tags{
        /**
         * Read from the JSON key "PUUID"; AbstractDataHandler.prepareBeacon later parses it with
         * UUID.fromString and reports a malformed value as IBError.
         */
        @JsonField(name = "PUUID")
        String proximityUUID;
        /**
         * Becomes the beacon's z coordinate; ways do not read it and use z = 0.
         */
        @JsonField
        Double height;
        @JsonField
        Integer major;
        @JsonField
        Integer minor;
        @JsonField
        Double radius;
        @JsonField
        String name;
        /**
         * Optional; when null, prepareWay calls the polyline factory overload that takes no convex
         * flag.
         */
        @JsonField
        Boolean convex;
    }

    @JsonObject
    static class Relation{
        @JsonField
        String role;
        @JsonField
        String rel;
        /**
         * Read from the JSON key "reltags".
         */
        @JsonField(name = "reltags")
        RelationTags relationTags;
    }

    @JsonObject
    static class RelationTags{
        @JsonField
        String name;
        /**
         * Selects what value means: "zone" makes value the zone id, and "level" makes value a
         * floor number parsed with Float.parseFloat; any other type is ignored.
         */
        @JsonField
        String type;
        @JsonField
        String value;
    }

    /*
        ---== Internal variables ==---
     */

    private HashMap<String, List<IntPolyline>> _wayMap;
    /**
     * Zone id to the beacons tagged with that zone; a beacon with no zone relation is not stored
     * here and ends up in no zone.
     */
    private HashMap<String, List<IntGeoBeacon>> _beaconMap;
    /**
     * Every beacon in feature order, whether or not it has a zone.
     */
    private List<IntGeoBeacon> _allBeacons;

    @Inject
    private IntZoneFactory _zoneFactory;
    @Inject
    private IntGeoZoneFactory _geoZoneFactory;
    @Inject
    private IntBeaconFactory _beaconFactory;
    @Inject
    private IntPolylineFactory _polylineFactory;
    @Inject
    private IntLocationFactory _locationFactory;

    /*
        ---== Overriding IntDataHandler ==---
     */

    @Override
    public Data prepareData(Object data) throws IBError {
        // check of the type
        if (!(data instanceof String))
            throw new IBError(IBError.Error.DataPreparationProblem, "Json Data is not a String");
        try {
            // unmarshalling
            FeatureCollection featureCollection = LightJson.json().unmarshaller((String) data).unmarshal(FeatureCollection.class);
            // prepare structures
            _wayMap = new HashMap<>();
            _beaconMap = new HashMap<>();
            _allBeacons = new ArrayList<>();
            // A JSON document without a "features" array is rejected rather than producing empty
            // Data.
            if (featureCollection.features == null)
                throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: features are missing");
            // preparing
            for (Feature feature: featureCollection.features){
                if (feature.properties == null)
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: properties are missing");

                // A switch on a null String throws NullPointerException, so a missing type is
                // turned into an IBError before the switch.
                if (feature.properties.type == null)
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: properties.type is missing");

                switch (feature.properties.type){
                    case "node": prepareBeacon(feature); break;
                    case "way": prepareWay(feature); break;
                    default: throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: unknown type: "+feature.properties.type);
                }
            }
            // creating zones from beacons
            List<IBZone> zones = new ArrayList<>();
            // This copy is what goes into the returned Data, taken before the field is cleared
            // below.
            List<IntGeoBeacon> allBeacons = new ArrayList<>(_allBeacons);

            // Iteration follows HashMap key order, so the order of zones in the result does not
            // follow the JSON. A zone id used by both beacons and ways gives one zone from this
            // loop and another from the next.
            for (String zoneId: _beaconMap.keySet())
                zones.add(AbstractDataHandler.prepareZone(_zoneFactory, zoneId, _beaconMap.get(zoneId)));

            for (String zoneId: _wayMap.keySet())
                zones.add(AbstractDataHandler.prepareGeoZone(_geoZoneFactory, zoneId, _wayMap.get(zoneId)));

            // cleaning maps and lists
            _allBeacons = null;
            // Drops the per-call structures; the next prepareData call builds new ones before any
            // feature is processed.
            _beaconMap = null;
            _wayMap = null;
            // return
            return new Data(zones, allBeacons);
            // exception
        }catch (JsonException e){
            // Callers only ever see IBError; the parser's message is kept as its text.
            e.printStackTrace();
            throw new IBError(IBError.Error.DataPreparationProblem, e.getMessage());
        }
    }

    /**
     * Builds one beacon from a "node" feature: zone and level come from relations, x and y from
     * the Point coordinates, and z, UUID, major and minor from tags. The level is required but the
     * zone is optional. For example, relations with reltags {type "zone", value "Z1"} and {type
     * "level", value "2"} give zoneid "Z1" and level 2.0.
     */
    void prepareBeacon(Feature feature) throws IBError{
        // parse relations to find zone and level
        String zoneid = null;
        Float level = null;
        if (feature.properties.relations == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: relations are null");
        // When several relations share a type, the last one wins for both zone and level.
        for(Relation relation: feature.properties.relations){
            if (relation.relationTags == null)
                throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: relationTags are null");
            if ("zone".equals(relation.relationTags.type))
                zoneid = relation.relationTags.value;
            else if ("level".equals(relation.relationTags.type))
                try {
                    // Float.parseFloat throws NullPointerException on a null value, so a level
                    // relation without a value is reported the same way as a non-numeric one.
                    level = Float.parseFloat(relation.relationTags.value);
                }catch (NumberFormatException | NullPointerException ex){
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: level is not a number");
                }
        }
        // node without level is of no help
        if (level == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Level is not set for beacon");
        // parse coordinates
        if (feature.geometry == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: geometry is null");
        if (!"Point".equals(feature.geometry.type))
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: geometry type is not point for beacon");
        // getting coordinates
        JsonElement coordinates = feature.geometry.coordinates;
        if (coordinates.getType() != JsonType.ARRAY)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: Coordinates are not Array");
        // try to get coordinates
        float x;
        float y;
        JsonElement elementX;
        JsonElement elementY;
        // A get that fails is reported with the JsonException message.
        try {
            // getting element
            elementX = coordinates.get(0);
            elementY = coordinates.get(1);
        }catch (JsonException ex){
            throw new IBError(IBError.Error.DataPreparationProblem, ex.getMessage());
        }
        // A get that returns null is rejected here, so both failure forms end as IBError.
        if (elementX == null || elementY == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: x,y beacon coordinates are not found");
        // try to get coordinates
        try {
            // Any non-numeric JSON value, such as a string, fails the cast and is mapped to
            // IBError below.
            Number numberX = (Number) elementX.getData();
            Number numberY = (Number) elementY.getData();
            // Scaled by 10^5 like the way points, so locations and polygons share one scale.
            x = numberX.floatValue() * (float)Math.pow(10, 5);
            y = numberY.floatValue() * (float)Math.pow(10, 5);
        }catch (ClassCastException ex){
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: x,y beacon coordinates are not numbers");
        }
        // building the beacon
        Tags tags = feature.properties.tags;
        // All five fields are checked together before use; the unboxing of major and minor in the
        // prepareBeacon call depends on this check.
        if (tags == null || tags.height == null || tags.proximityUUID == null || tags.major == null || tags.minor == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: beacon tags are incomplete");
        float  z = feature.properties.tags.height.floatValue();
        float  N = level;
        // The feature id becomes the beacon identifier; a null beacon from the factory is turned
        // into IBError inside the helper.
        IntGeoBeacon beacon = AbstractDataHandler.prepareBeacon(_beaconFactory, feature.id, x, y, z, N, feature.properties.tags.proximityUUID, feature.properties.tags.major, feature.properties.tags.minor);
        // adding the beacon to map
        if (zoneid != null) {
            // Get-or-create: the first beacon of a zone creates its list, and later beacons of
            // that zone are appended to the same list.
            List<IntGeoBeacon> beacons = _beaconMap.get(zoneid);
            if (beacons == null) {
                beacons = new ArrayList<>();
                _beaconMap.put(zoneid, beacons);
            }
            beacons.add(beacon);
        }
        // adding the beacon to list of all beacons
        _allBeacons.add(beacon);
    }

    /**
     * Builds one polyline from a "way" feature. Unlike a beacon, a way needs both a zone and a
     * level. Each coordinate pair becomes an IBPoint at the way's level with z 0, and the
     * resulting polyline is appended to the list for its zone in _wayMap.
     */
    void prepareWay(Feature feature) throws IBError{
        // parse relations to find zone and level
        String zoneid = null;
        Float level = null;
        if (feature.properties.relations == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: relations are null");
        for(Relation relation: feature.properties.relations){
            if (relation.relationTags == null)
                throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: relationTags are null");
            if ("zone".equals(relation.relationTags.type))
                zoneid = relation.relationTags.value;
            else if ("level".equals(relation.relationTags.type))
                try {
                    level = Float.parseFloat(relation.relationTags.value);
                }catch (NumberFormatException | NullPointerException ex){
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: level is not a number");
                }
        }
        // zone and level should be set
        if (zoneid == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Zone is not set for way");
        if (level == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Level is not set for way");
        // parse coordinates
        if (feature.geometry == null)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: geometry is null");
        if (!"LineString".equals(feature.geometry.type))
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: geometry type is not \"LineString\" for way");
        // getting coordinates
        JsonElement coordinates = feature.geometry.coordinates;
        // Each element of this array must itself be an [x, y] array; that is checked per point
        // inside the loop.
        if (coordinates.getType() != JsonType.ARRAY)
            throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: Coordinates are not Array");
        // try to get coordinates
        float x;
        float y;
        List<IBPoint> points = new ArrayList<>();
        try {
            // An empty coordinates array is accepted and yields a polyline with no points.
            Iterator<JsonElement> iterator = coordinates.iterator();
            while (iterator.hasNext()){
                JsonElement pointElement = iterator.next();
                // getting element
                if (pointElement.getType() != JsonType.ARRAY)
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: Coordinate Point is not Array");
                // A JsonException from either get is caught after the loop and rethrown as
                // IBError.
                JsonElement elementX = pointElement.get(0);
                JsonElement elementY = pointElement.get(1);
                // null test
                if (elementX == null || elementY == null)
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: x,y point coordinates are not found");
                // converting x,y
                try {
                    Number numberX = (Number) elementX.getData();
                    Number numberY = (Number) elementY.getData();
                    // Uses the same 10^5 scale as beacon positions, so way points and beacons are
                    // compared in one coordinate space.
                    x = numberX.floatValue() * (float)Math.pow(10, 5);
                    y = numberY.floatValue() * (float)Math.pow(10, 5);
                }catch (ClassCastException ex){
                    throw new IBError(IBError.Error.DataPreparationProblem, "Wrong JSON structure: x,y beacon coordinates are not numbers");
                }
                // creation
                float  z = 0;
                float  N = level;
                IBPoint point = _locationFactory.build(x, y, z, N);
                points.add(point);
            }
        }catch (JsonException ex){
            throw new IBError(IBError.Error.DataPreparationProblem, ex.getMessage());
        }
        // creating polyline
        IntPolyline polyline;
        // convex and the tags holding it are optional. When absent, the factory overload without it
        // is used.
        Boolean convex = feature.properties.tags == null ? null : feature.properties.tags.convex;
        if (convex == null)
            polyline = _polylineFactory.build(feature.id, points);
        else polyline = _polylineFactory.build(feature.id, points, convex);
        // adding to the map
        List<IntPolyline> ways = _wayMap.get(zoneid);
        if (ways == null){
            ways = new ArrayList<>();
            _wayMap.put(zoneid, ways);
        }
        ways.add(polyline);
    }
}
