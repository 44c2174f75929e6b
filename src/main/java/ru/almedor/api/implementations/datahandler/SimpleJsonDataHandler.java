/*
 * Reads a JSON string shaped as a "zones" array, where each zone has an identifier and a "beacons"
 * array of flat beacon records, and feeds it to the base class. Each beacon goes through
 * createBeacon, and each zone is then closed with createZone, which takes the beacons accumulated
 * since the previous zone. process is reached through AbstractDataHandler.prepareData, which
 * resets the lists before it and builds the Data after it.
 */
package ru.almedor.api.implementations.datahandler;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.LightJson;
import com.midania.lightjson.annotations.JsonField;
import com.midania.lightjson.annotations.JsonObject;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.internal_interfaces.IntDataHandler;

@Inject
class SimpleJsonDataHandler extends AbstractDataHandler implements IntDataHandler {

    @JsonObject
    static class BeaconBean{
        @JsonField
        String identifier;
        @JsonField
        Double x;
        @JsonField
        Double y;
        @JsonField
        Double z;
        @JsonField
        Double N;
        @JsonField
        String proximityUUID;
        @JsonField
        Integer major;
        @JsonField
        Integer minor;
    }

    @JsonObject
    static class ZoneBean{
        @JsonField
        String identifier;
        @JsonField
        BeaconBean[] beacons;
    }

    @JsonObject
    static class ZonesBean{
        @JsonField
        ZoneBean[] zones;
    }

    @Override
    void process(Object data) throws IBError {
        // check of the type
        if (!(data instanceof String))
            throw new IBError(IBError.Error.DataPreparationProblem, "Json Data is not a String");
        try {
            // unmarshalling
            ZonesBean zones = LightJson.json().unmarshaller((String) data).unmarshal(ZonesBean.class);
            // preparing
            for (ZoneBean bean: zones.zones) {
                for (BeaconBean beaconBean : bean.beacons)
                        createBeacon(beaconBean.identifier, beaconBean.x.floatValue(), beaconBean.y.floatValue(),
                                beaconBean.z.floatValue(), beaconBean.N.floatValue(), beaconBean.proximityUUID, beaconBean.major, beaconBean.minor);
                createZone(bean.identifier);
            }
            // exception
        }catch (JsonException e){
            // Parse failures reach callers only as IBError, carrying the parser's message.
            e.printStackTrace();
            throw new IBError(IBError.Error.DataPreparationProblem, e.getMessage());
        }
    }

}
