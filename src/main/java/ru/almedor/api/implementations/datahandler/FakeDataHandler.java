/*
 * Supplies fixed sample data and ignores its input: process creates four beacons on floor 1
 * sharing one proximity UUID, then a single createZone call, which must come after them, groups
 * all four into "Fake Zone".
 */
package ru.almedor.api.implementations.datahandler;

import com.midania.lightdi.annotations.Inject;

import ru.almedor.api.exceptions.IBError;
import ru.almedor.api.internal_interfaces.IntDataHandler;

@Inject
class FakeDataHandler extends AbstractDataHandler implements IntDataHandler {



    @Override
    void process(Object data) throws IBError {

        final String proximityUUID = "A07C5CA8-59EB-4EA8-9956-30B776E0FEDC";

        createBeacon("Beacon1", 0f, 0f, 2.05f, 1f, proximityUUID, 66, 66);
        createBeacon("Beacon2", 0.001f, 3.2f, 2.15f, 1f, proximityUUID, 77, 77);
        createBeacon("Beacon3", 3.2f, 3.201f, 0.9f, 1f, proximityUUID, 88, 88);
        createBeacon("Beacon4", 3.201f, 0.001f, 0.65f, 1f, proximityUUID, 99, 99);

        createZone("Fake Zone");
    }

}
