/*
 * Recognizes iBeacon frames in the manufacturer-specific record of an advertisement and turns them
 * into ScanElement values, taking the distance from the injected calculator. Any mismatch is
 * thrown inside parse and caught there, so callers get null rather than an exception.
 */
package ru.almedor.api.hal.parser;

import android.util.Log;

import com.midania.lightdi.annotations.Inject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;
import ru.almedor.api.hal.distance.HALDistanceCalculator;

@Inject
class IBeaconDataParser implements HALDataParser {


    private static final String TAG = "IBeaconDataParser";

    private static final short COMPANY_ID = (short) 0x4C00;
    private static final short BEACON_TYPE = (short) 0x0215;

    @Inject
    private HALDistanceCalculator _distanceCalculator;


    @Override
    public ScanElement parse(Map<AdvertisementKey, ByteBuffer> advertisement, int rssi) {

        ByteBuffer manufacturerData = advertisement.get(AdvertisementKey.ManufacturerData);

        try {

            if (manufacturerData == null) throw new DataFormatException("iBeacon data parse error: No manufacturer data");

            // 0x19 is 25 bytes: 2 for the company id, 2 for the beacon type, 16 for the UUID, 2
            // for major, 2 for minor and 1 for measured power. The exact length also rules out
            // buffer underflow on the reads below.
            if (manufacturerData.limit() != 0x19) throw new DataFormatException("Wrong length");

            // The buffer arrives little-endian from the record parser. Switching to big-endian
            // makes the bytes 0x4C,0x00 read as 0x4C00, and the new order stays set on the shared
            // buffer.
            manufacturerData.order(ByteOrder.BIG_ENDIAN);
            short companyId = manufacturerData.getShort(); // apple -> 0x4C00
            if (companyId != COMPANY_ID) throw new ParseException("Wrong Company Id: " + companyId, 0);

            short beaconType = manufacturerData.getShort(); // ibeacon -> 0x0215
            if (beaconType != BEACON_TYPE) throw new ParseException("Wrong Beacon Type: " + beaconType, 2);

            long mostSignificantUUIDBits = manufacturerData.getLong();
            long leastSignificantUUIDBits = manufacturerData.getLong();

            UUID proximityUUID = new UUID(mostSignificantUUIDBits, leastSignificantUUIDBits);
            // Major and minor are unsigned 16-bit values.
            int major = manufacturerData.getShort() & 0xFFFF;
            int minor = manufacturerData.getShort() & 0xFFFF;
            // This is a signed byte read, so a stored 0xC5 becomes -59, a negative dBm value.
            int measuredPower = manufacturerData.get();

            double distance = _distanceCalculator.calculateDistance(rssi, measuredPower);

            return new ScanElement(proximityUUID, major, minor, rssi, distance);

        } catch (Exception e) {
            // Every failure ends here, including the null and length checks above, and the method
            // then returns null.
            Log.w(TAG, "BLE data is not iBeacon", e);
        } finally {
            // Rewinds to position 0 on both success and failure, so later readers of the same
            // buffer start from the beginning.
            if (manufacturerData != null) manufacturerData.rewind();
        }

        return null;
    }
}
