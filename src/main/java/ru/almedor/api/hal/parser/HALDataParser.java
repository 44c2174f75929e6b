/*
 * Contract for turning one parsed advertisement, keyed by AD type, plus its RSSI into a
 * ScanElement.
 */
package ru.almedor.api.hal.parser;

import java.nio.ByteBuffer;
import java.util.Map;

import ru.almedor.api.hal.data.AdvertisementKey;
import ru.almedor.api.hal.data.ScanElement;

public interface HALDataParser {

    ScanElement parse(Map<AdvertisementKey, ByteBuffer> advertisement, int rssi);

}
