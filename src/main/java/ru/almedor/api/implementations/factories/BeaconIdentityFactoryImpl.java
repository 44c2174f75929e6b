/*
 * Builds mutable beacon identities from any mix of identifier, proximity UUID, major and minor,
 * leaving the parts not passed at their field defaults. Identity compares all four parts against
 * another Identity, and only UUID, major and minor against a HAL beacon. Its hash covers just
 * those three parts, which keeps it consistent with both comparisons.
 */
package ru.almedor.api.implementations.factories;

import java.util.Objects;
import java.util.UUID;

import ru.almedor.api.interfaces.IBBeaconIdentity;
import ru.almedor.api.internal_interfaces.IntHalBeacon;
import ru.almedor.api.internal_interfaces.factories.IntBeaconIdentityFactory;

public class BeaconIdentityFactoryImpl implements IntBeaconIdentityFactory {
    public BeaconIdentityFactoryImpl() {
    }

    @Override
    public IBBeaconIdentity build() {
        // Every part stays at its default, with null UUID, major and minor.
        return new Identity();
    }

    @Override
    public IBBeaconIdentity build(String identifier, UUID uuid, Integer major, Integer minor) {
        return new Identity(identifier, uuid, major, minor);
    }

    @Override
    public IBBeaconIdentity build(String identifier, UUID uuid, Integer major) {
        return new Identity(identifier, uuid, major);
    }

    @Override
    public IBBeaconIdentity build(String identifier, UUID uuid) {
        return new Identity(identifier, uuid);
    }

    @Override
    public IBBeaconIdentity build(UUID uuid, Integer major, Integer minor) {
        // Unlike the other overloads that take arguments, the identifier keeps its field default
        // here.
        return new Identity(uuid, major, minor);
    }

    /**
     * Setters change parts in place, so every holder of the same Identity, such as a beacon that
     * delegates to it, sees the change.
     */
    private static class Identity implements IBBeaconIdentity {
        private String _identifier = "";
        private UUID _uuid = null;
        private Integer _major = null;
        private Integer _minor = null;

        public Identity() {
        }

        public Identity(String identifier, UUID uuid, Integer major, Integer minor) {
            _identifier = identifier;
            _uuid = uuid;
            _major = major;
            _minor = minor;
        }

        public Identity(String identifier, UUID uuid, Integer major) {
            _identifier = identifier;
            _uuid = uuid;
            _major = major;
        }

        public Identity(String identifier, UUID uuid) {
            _identifier = identifier;
            _uuid = uuid;
        }

        public Identity(UUID uuid, Integer major, Integer minor) {
            _uuid = uuid;
            _major = major;
            _minor = minor;
        }

        @Override
        public String getIdentifier() {
            return _identifier;
        }

        @Override
        public void setIdentifier(String identifier) {
            _identifier = identifier;
        }

        @Override
        public UUID getProximityUUID() {
            return _uuid;
        }

        @Override
        public void setProximityUUID(UUID proximityUUID) {
            _uuid = proximityUUID;
        }

        @Override
        public Integer getMajor() {
            return _major;
        }

        @Override
        public void setMajor(Integer major) {
            _major = major;
        }

        @Override
        public Integer getMinor() {
            return _minor;
        }

        @Override
        public void setMinor(Integer minor) {
            _minor = minor;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            // Equal to an identity with the same identifier, UUID, major and minor, and to an
            // IntHalBeacon with the same UUID, major and minor. That beacon's three values must be
            // non-null.
            if (o instanceof Identity) {
                Identity that = (Identity) o;
                // Objects.equals lets two null parts match, so two identities that both lack a
                // major compare equal when the rest agrees.
                return Objects.equals(that._identifier, _identifier) && Objects.equals(that._uuid, _uuid)
                        && Objects.equals(that._major, _major) && Objects.equals(that._minor, _minor);
            }

            if (o instanceof IntHalBeacon) {
                IntHalBeacon that = (IntHalBeacon) o;
                return (that.getProximityUUID().equals(getProximityUUID())
                        && that.getMajor().equals(getMajor())
                        && that.getMinor().equals(getMinor()));
            }

            return false;
        }

        @Override
        public int hashCode() {
            // A null part, as in a region without major or minor, counts as 0.
            int result = Objects.hashCode(getProximityUUID());
            // Example: with UUID hash h, major 1 and minor 2 the result is (31h + 1) * 31 + 2 =
            // 961h + 33, wrapping on int overflow. The identifier is left out, which stays
            // consistent because objects equals accepts agree on these three parts, and a HAL
            // beacon with the same non-null parts gets the same value from its identical formula.
            result = 31 * result + Objects.hashCode(getMajor());
            result = 31 * result + Objects.hashCode(getMinor());
            return result;
        }
    }
}
