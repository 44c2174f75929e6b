/*
 * Maps the one-byte AD type tags of Bluetooth advertising records to enum constants, so the record
 * parser can turn each tag byte into a key and reject any tag not listed here.
 */
package ru.almedor.api.hal.data;

public enum AdvertisementKey {

    // Bluetooth advertising data type tags

    Flags((byte) 0x01),
    ServiceUUIDs16More((byte) 0x02),
    ServiceUUIDs16Complete((byte) 0x03),
    ServiceUUIDs32More((byte) 0x04),
    ServiceUUIDs32Complete((byte) 0x05),
    ServiceUUIDs128More((byte) 0x06),
    ServiceUUIDs128Complete((byte) 0x07),
    LocalNameShortened((byte) 0x08),
    LocalNameComplete((byte) 0x09),
    TXPowerLevel((byte) 0x0A),

    ClassOfDevice((byte) 0x0D),
    SimplePairingHashC((byte) 0x0E),
    SimplePairingRandomizerR((byte) 0x0F),
    TKValue((byte) 0x10),
    Flag1((byte) 0x11),
    SlaveConnectionIntervalRange((byte) 0x12),
    ServiceUUIDs16((byte) 0x14),
    ServiceUUIDs128((byte) 0x15),
    ServiceData((byte) 0x16),
    ManufacturerData((byte) 0xFF),

    ;


    private byte _tag;


    private AdvertisementKey(byte tag) {
        _tag = tag;
    }

    public byte getTag() {
        return _tag;
    }

    /**
     * Searches all constants in turn and returns null for a tag with no constant, such as 0x0C,
     * which the advertisement parsers treat as an unknown record type.
     */
    public static AdvertisementKey get(byte tag) {
        for (AdvertisementKey key : AdvertisementKey.values()) {
            if (key.getTag() == tag) return key;
        }
        return null;
    }
}
