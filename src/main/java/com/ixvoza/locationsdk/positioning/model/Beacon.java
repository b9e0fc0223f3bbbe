/*
 * Identifies a beacon by UUID, major and minor, comparing the UUID without regard to case.
 */
package com.ixvoza.locationsdk.positioning.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Beacon {
    public final String UUID;
    public final long major, minor;

    public Beacon(String UUID, long major, long minor) {
        this.UUID = UUID; this.major = major; this.minor = minor;
    }

    @Override
    public int hashCode() {
        // Hashes the upper-cased UUID to match equals, so UUIDs that differ only in case hash
        // alike. The UUID must not be null.
        return new HashCodeBuilder(17, 31). // two prime numbers
                append(this.UUID.toUpperCase()).
                append(this.major).
                append(this.minor).
                toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Any subclass passes this check, so a LocatedBeacon equals a plain Beacon with the same
        // identity; its location is ignored.
        if(!(obj instanceof Beacon)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        Beacon rhs = (Beacon)obj;

        return new EqualsBuilder().
                append(this.UUID.toUpperCase(), rhs.UUID.toUpperCase()).
                append(this.major, rhs.major).
                append(this.minor, rhs.minor).
                isEquals();
    }
}
