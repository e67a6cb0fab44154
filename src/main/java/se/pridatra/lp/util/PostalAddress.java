/*
 * Holds seven address strings, reads and writes them as byte strings in one fixed order, and
 * builds display text from them. How the house number and city are ordered depends on the
 * isDisplayed flag of the matching CountryEntry. isValid rejects wildcard characters and overlong
 * fields.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PostalAddress {
    public String countryCode = "", title = "", street = "", region = "", district = "", city = "", houseNumber = "";

    public PostalAddress() {
    }

    /**
     * Field order must match writeTo exactly, or the fields end up shifted.
     */
    public PostalAddress(DataInputStream ds, StringIo cache) throws IOException {
        countryCode = cache.readByteString(ds);
        title = cache.readByteString(ds);
        street = cache.readByteString(ds);
        region = cache.readByteString(ds);
        district = cache.readByteString(ds);
        city = cache.readByteString(ds);
        houseNumber = cache.readByteString(ds);
    }

    public void writeTo(DataOutputStream ds) throws IOException {
        StringIo.writeByteString(ds, countryCode);
        StringIo.writeByteString(ds, title);
        StringIo.writeByteString(ds, street);
        StringIo.writeByteString(ds, region);
        StringIo.writeByteString(ds, district);
        StringIo.writeByteString(ds, city);
        StringIo.writeByteString(ds, houseNumber);
    }

    /**
     * Puts the house number first only for a known country with isDisplayed set; trim drops the
     * space when one part is empty, so city "Lund" with no number gives "Lund".
     */
    public String formatName() {
        final CountryEntry ce = CountryEntry.findByCode(countryCode);
        return ce != null && ce.isDisplayed ? (houseNumber + " " + city).trim() : (city + " " + houseNumber).trim();
    }

    public String formatLabel() {
        final StringBuffer sb = new StringBuffer();
        sb.append(street);
        String numPart = formatName();
        // Adds ", " and the name, or the region when the name is empty, only when city or region
        // is non-empty and the added text differs from the street, so a street is never repeated.
        if ((city.length() > 0 || region.length() > 0) && !((numPart.length() > 0 ? numPart : region).equals(street))) {
            sb.append(", ").append(numPart.length() > 0 ? numPart : region);
        }
        return sb.toString();
    }

    /**
     * At or above the zoom threshold with a city, gives the name plus street; otherwise the
     * street, then the title, then an empty string.
     */
    public String formatForZoom(float zoom) {
        String result;
        if (zoom >= 1310.72f && city.length() > 0) {
            String str = formatName();
            if (street.length() > 0) {
                str += ", " + street;
            }
            result = str;
        } else if (street.length() > 0) {
            result = street;
        } else if (title.length() > 0) {
            result = title;
        } else {
            result = "";
        }
        return result;
    }

    public boolean equals(final Object o) {
        if(o instanceof PostalAddress) {
            final PostalAddress other = (PostalAddress)o;
            // Fields are compared null-safely, so two null fields count as equal.
            return ScreenUtil.equalsNullSafe(other.countryCode, countryCode)
                    && ScreenUtil.equalsNullSafe(other.title, title)
                    && ScreenUtil.equalsNullSafe(other.street, street)
                    && ScreenUtil.equalsNullSafe(other.region, region)
                    && ScreenUtil.equalsNullSafe(other.district, district)
                    && ScreenUtil.equalsNullSafe(other.city, city)
                    && ScreenUtil.equalsNullSafe(other.houseNumber, houseNumber);
        }
        return false;
    }

    /**
     * Equal addresses have equal fields and so equal toString output, which keeps hashCode
     * consistent with equals.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * A field fails if it contains * or ?, or if it is longer than 200 characters (20 for
     * houseNumber); null fields pass.
     */
    public boolean isValid() {
        return isValidField(countryCode, 200)
                && isValidField(title, 200)
                && isValidField(street, 200)
                && isValidField(region, 200)
                && isValidField(district, 200)
                && isValidField(city, 200)
                && isValidField(houseNumber, 20);
    }

    private boolean isValidField(final String str, final int maxLen) {
        if(str != null) {
            return str.indexOf("*") == -1
                    && str.indexOf("?") == -1
                    && str.length() <= maxLen;
        }
        return true;
    }

    public String toString() {
        return countryCode + " " + title + " " + street + " " + region + " " + district + " " + city + " " + houseNumber;
    }
}
