/*
 * Holds a geographic position both as signed decimal degrees and as degrees, minutes and seconds
 * with a hemisphere letter, and converts between text forms. Each constructor fills every field.
 * The DMS constructor rounds and carries the seconds and derives the signed decimals, while the
 * decimal constructor derives the parts through splitDegrees. The static helpers work on strings:
 * parseCoordinatePair and formatDms turn decimals into DMS text, and normalizeCoordinatePair,
 * normalizeCoordinate and parseHemisphereCoordinate read several DMS and decimal forms back into
 * decimal strings.
 */
package lib.image.exif;

import java.util.Locale;

public class Coordinate {
    private final double latitude;
    private final double latDegrees;
    private final double latMinutes;
    private final double latSeconds;
    /**
     * Both constructors leave this as "N" or "S", and lonRef as "E" or "W".
     */
    private final String latRef;
    private final double longitude;
    private final double lonDegrees;
    private final double lonMinutes;
    private final double lonSeconds;
    private final String lonRef;

    /**
     * latRef and lonRef must be non-null, since trim is called on them.
     */
    public Coordinate(double latDegrees, double latMinutes, double latSeconds, String latRef, double lonDegrees, double lonMinutes, double lonSeconds, String lonRef) {
        // Round the seconds and carry a full minute (and degree) upwards
        double roundedLatSeconds = roundToMicro(latSeconds);
        // Rounding can reach exactly 60, e.g. 59.9999996 becomes 60.0; the seconds then reset to 0
        // and a minute is carried, and a degree too if minutes reach 60, so 10° 59′ 59.9999996″ is
        // stored as 11° 0′ 0″.
        if (roundedLatSeconds == 60.0D) {
            roundedLatSeconds = 0.0D;
            latMinutes++;
            if (latMinutes == 60.0D) {
                latMinutes = 0.0D;
                latDegrees++;
            }
        }

        double roundedLonSeconds = roundToMicro(lonSeconds);
        if (roundedLonSeconds == 60.0D) {
            roundedLonSeconds = 0.0D;
            lonMinutes++;
            if (lonMinutes == 60.0D) {
                lonMinutes = 0.0D;
                lonDegrees++;
            }
        }

        this.latDegrees = latDegrees;
        this.latMinutes = latMinutes;
        this.latSeconds = roundedLatSeconds;
        this.lonDegrees = lonDegrees;
        this.lonMinutes = lonMinutes;
        this.lonSeconds = roundedLonSeconds;
        // Uses the carried minutes and degrees, so the decimal matches the stored parts: 10° 30′
        // 0″ gives 10.5.
        double lat = this.latSeconds / 3600.0D + (latMinutes / 60.0D + latDegrees);
        String latHemisphere = latRef.trim().toUpperCase(Locale.US);
        // After trimming and upper-casing, only "S" negates; any letter other than N or S is
        // stored as "N". Longitude follows the same rule with E and W.
        if (!latHemisphere.equals("N")) {
            if (latHemisphere.equals("S")) {
                lat = -lat;
            } else {
                latHemisphere = "N";
            }
        }

        this.latitude = lat;
        this.latRef = latHemisphere;
        double lon = lonMinutes / 60.0D + lonDegrees + this.lonSeconds / 3600.0D;
        String lonHemisphere = lonRef.trim().toUpperCase(Locale.US);
        if (!lonHemisphere.equals("E")) {
            if (lonHemisphere.equals("W")) {
                lon = -lon;
            } else {
                lonHemisphere = "E";
            }
        }

        this.longitude = lon;
        this.lonRef = lonHemisphere;
    }

    /**
     * Keeps the decimals as given and derives the parts, e.g. (10.5, -20.25) gives 10° 30′ 0″ N
     * and 20° 15′ 0″ W.
     */
    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        double[] latParts = new double[3];
        this.latRef = splitDegrees(latitude, true, latParts);
        this.latDegrees = latParts[0];
        this.latMinutes = latParts[1];
        this.latSeconds = latParts[2];
        double[] lonParts = new double[3];
        this.lonRef = splitDegrees(longitude, false, lonParts);
        this.lonDegrees = lonParts[0];
        this.lonMinutes = lonParts[1];
        this.lonSeconds = lonParts[2];
    }

    /**
     * Rounds half up to six decimals by shifting, adding 0.5 and truncating through int. Inputs
     * above about 2147.48 in magnitude saturate the int cast.
     */
    private static double roundToMicro(double value) {
        return (double)((int)(value * 1.0E6D + 0.5D)) / 1.0E6D;
    }

    /**
     * Whole values print without a fraction (30.0 → "30"); others use Double's default text (29.5
     * → "29.5").
     */
    private static String formatNumber(double value) {
        int whole = (int)value;
        return whole == value ? "" + whole : "" + value;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Gives "d m sREF,d m sREF", e.g. "10 30 0N,20 15 0W", which normalizeCoordinatePair reads
     * back as "10.5,-20.25".
     */
    public String toDmsString() {
        return "" + formatNumber(this.latDegrees) + " " + formatNumber(this.latMinutes) + " " + formatNumber(this.latSeconds) + this.latRef + "," + formatNumber(this.lonDegrees) + " " + formatNumber(this.lonMinutes) + " " + formatNumber(this.lonSeconds) + this.lonRef;
    }

    public String toDmsSymbolString() {
        return "" + formatNumber(this.latDegrees) + "° " + formatNumber(this.latMinutes) + "′ " + formatNumber(this.latSeconds) + "″ " + this.latRef + " , " + formatNumber(this.lonDegrees) + "° " + formatNumber(this.lonMinutes) + "′ " + formatNumber(this.lonSeconds) + "″ " + this.lonRef;
    }

    /**
     * A zoom above 0 starts the query with "?z=", so the q=loc: part then joins with "&", e.g.
     * "geo:10.5,-20.25?z=15&q=loc:10.5,-20.25".
     */
    public String toGeoUri(int zoom, boolean withQuery) {
        String uri = "geo:" + this.latitude + "," + this.longitude;
        String separator;
        if (zoom > 0) {
            uri = uri + "?z=" + zoom;
            separator = "&";
        } else {
            separator = "?";
        }

        String result = uri;
        if (withQuery) {
            result = uri + separator + "q=loc:" + this.latitude + "," + this.longitude;
        }

        return result;
    }

    /**
     * Writes the parts of |value| into parts[0..2], so parts needs at least three slots, and
     * returns the hemisphere letter, with zero counting as N or E. Degrees and minutes are
     * truncated, and seconds are rounded and carried as in the DMS constructor: -20.25 gives {20,
     * 15, 0} and "W".
     */
    public static String splitDegrees(double value, boolean isLatitude, double[] parts) {
        String hemisphere;
        if (value >= 0.0D) {
            if (isLatitude) {
                hemisphere = "N";
            } else {
                hemisphere = "E";
            }
        } else {
            if (isLatitude) {
                hemisphere = "S";
            } else {
                hemisphere = "W";
            }
            value = Math.abs(value);
        }

        long degrees = (long)value;
        double fullMinutes = value % 1.0D * 60.0D;
        long minutes = (long)fullMinutes;
        double seconds = roundToMicro(fullMinutes % 1.0D * 60.0D);
        if (seconds == 60.0D) {
            seconds = 0.0D;
            minutes++;
            if (minutes == 60L) {
                minutes = 0L;
                degrees++;
            }
        }

        parts[0] = (double)degrees;
        parts[1] = (double)minutes;
        parts[2] = seconds;
        return hemisphere;
    }

    /**
     * Converts decimal "lat,lon" to the toDmsString form, e.g. "10.5,-20.25" → "10 30 0N,20 15
     * 0W". Fields past the second are ignored, and too few fields or a parse failure give "".
     */
    public static String parseCoordinatePair(String text) {
        String[] parts = text.split(",");
        if (parts.length >= 2) {
            try {
                double lat = Double.parseDouble(parts[0]);
                double lon = Double.parseDouble(parts[1]);
                double[] latParts = new double[3];
                String latHemisphere = splitDegrees(lat, true, latParts);
                double[] lonParts = new double[3];
                String lonHemisphere = splitDegrees(lon, false, lonParts);
                return "" + formatNumber(latParts[0]) + " " + formatNumber(latParts[1]) + " " + formatNumber(latParts[2]) + latHemisphere + "," + formatNumber(lonParts[0]) + " " + formatNumber(lonParts[1]) + " " + formatNumber(lonParts[2]) + lonHemisphere;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Reads "d m sREF" with the letter attached to the seconds, case-insensitively: "10 30 0S" →
     * "-10.5". Returns null for fewer than three tokens, a one-character third token, a wrong
     * letter for this axis, or a parse failure.
     */
    public static String parseHemisphereCoordinate(String text, boolean isLatitude) {
        boolean negative = false;
        String positiveRef;
        String negativeRef;
        if (isLatitude) {
            positiveRef = "N";
            negativeRef = "S";
        } else {
            positiveRef = "E";
            negativeRef = "W";
        }

        String[] parts = text.split("\\s+");
        if (parts.length >= 3) {
            try {
                double degrees = Double.parseDouble(parts[0]);
                double minutes = Double.parseDouble(parts[1]);
                if (parts[2].length() > 1) {
                    String secondsPart = parts[2].toUpperCase(Locale.US);
                    if (!secondsPart.endsWith(positiveRef)) {
                        if (!secondsPart.endsWith(negativeRef)) {
                            return null;
                        }
                        negative = true;
                    }

                    double value = Double.parseDouble(secondsPart.substring(0, secondsPart.length() - 1)) / 3600.0D + (minutes / 60.0D + degrees);
                    return "" + (negative ? -value : value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Each half holds no comma, so normalizeCoordinate takes its single-field path, "d m sREF" or
     * a decimal with an optional letter. Too few fields give "", but a parse failure escapes as an
     * exception.
     */
    public static String normalizeCoordinatePair(String text) {
        String[] parts = text.split(",");
        if (parts.length >= 2) {
            String lat = normalizeCoordinate(parts[0].trim(), true);
            String lon = normalizeCoordinate(parts[1].trim(), false);
            if (lat != null && lon != null) {
                return lat + "," + lon;
            }
        }

        return "";
    }

    /**
     * Emits the shortest comma form normalizeCoordinate reads: "dREF", "d,mREF" or "d,m,sREF",
     * else decimal minutes to six places. For example, 10.5 → "10,30N" and -20.0 → "20W". Seconds
     * are not rounded here, so a value just under a whole second takes the decimal branch.
     */
    public static String formatDms(double value, boolean isLatitude) {
        String hemisphere;
        if (value >= 0.0D) {
            if (isLatitude) {
                hemisphere = "N";
            } else {
                hemisphere = "E";
            }
        } else {
            if (isLatitude) {
                hemisphere = "S";
            } else {
                hemisphere = "W";
            }
            value = Math.abs(value);
        }

        long degrees = (long)value;
        double fullMinutes = value % 1.0D * 60.0D;
        long minutes = (long)fullMinutes;
        double seconds = fullMinutes % 1.0D * 60.0D;
        String result;
        if (seconds - Math.floor(seconds) < 1.0E-6D) {
            int wholeSeconds = (int)seconds;
            if (wholeSeconds == 0) {
                if (minutes == 0L) {
                    result = String.format(Locale.US, "%d%S", new Object[]{degrees, hemisphere});
                } else {
                    result = String.format(Locale.US, "%d,%d%S", new Object[]{degrees, minutes, hemisphere});
                }
            } else {
                result = String.format(Locale.US, "%d,%d,%d%S", new Object[]{degrees, minutes, wholeSeconds, hemisphere});
            }
        } else {
            // Folds the seconds into the minutes: 30′ 7.5″ prints as "30.125000".
            result = String.format(Locale.US, "%d,%.6f%S", new Object[]{degrees, seconds / 60.0D + minutes, hemisphere});
        }

        return result;
    }

    /**
     * Keeps only ASCII digits and '.', so "10°" becomes "10". Input with no digits yields "",
     * which Double.parseDouble rejects.
     */
    private static String stripNonNumeric(String text) {
        String result = "";

        for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            if (ch == '.' || ch >= '0' && ch <= '9') {
                result = result + ch;
            }
        }

        return result;
    }

    /**
     * Accepts "d,m,s[REF]", "d,m[REF]", "d m sREF" or "d[REF]". The sign comes only from a trailing "S" or
     * "W", because stripNonNumeric removes any '-'. A number-format failure propagates to the
     * caller. The null branch is reached only if split returns no parts.
     */
    public static String normalizeCoordinate(String text, boolean isLatitude) {
        String positiveRef;
        String negativeRef;
        if (isLatitude) {
            positiveRef = "N";
            negativeRef = "S";
        } else {
            positiveRef = "E";
            negativeRef = "W";
        }

        // The field count picks the form. The letter match is case-sensitive here, unlike in
        // parseHemisphereCoordinate.
        String[] parts = text.split(",");
        if (parts.length >= 3) {
            parts[0] = parts[0].trim();
            parts[1] = parts[1].trim();
            parts[2] = parts[2].trim();
            int sign;
            // "10,30,0S" gives -(10 + 30/60 + 0/3600) = "-10.5"; a missing letter counts as
            // positive.
            if (parts[2].endsWith(positiveRef)) {
                sign = 1;
            } else if (parts[2].endsWith(negativeRef)) {
                sign = -1;
            } else {
                sign = 1;
            }

            double degrees = Double.parseDouble(stripNonNumeric(parts[0]));
            return "" + sign * (Double.parseDouble(stripNonNumeric(parts[1])) / 60.0D + degrees + Double.parseDouble(stripNonNumeric(parts[2])) / 3600.0D);
        } else if (parts.length >= 2) {
            parts[0] = parts[0].trim();
            parts[1] = parts[1].trim();
            // -1 survives only when the second field ends with the negative letter: "10,30W" for
            // longitude → "-10.5".
            int sign = -1;
            if (parts[1].endsWith(positiveRef)) {
                sign = 1;
            } else if (!parts[1].endsWith(negativeRef)) {
                sign = 1;
            }

            return "" + (Double.parseDouble(stripNonNumeric(parts[0])) + Double.parseDouble(stripNonNumeric(parts[1])) / 60.0D) * sign;
        } else if (parts.length >= 1) {
            parts[0] = parts[0].trim();
            // The "d m sREF" form of toDmsString
            String hemisphereValue = parseHemisphereCoordinate(parts[0], isLatitude);
            if (hemisphereValue != null) {
                return hemisphereValue;
            }
            // Decimal fallback, e.g. "10.5S" → "-10.5" for latitude.
            int sign = !parts[0].endsWith(positiveRef) && parts[0].endsWith(negativeRef) ? -1 : 1;
            return "" + Double.parseDouble(stripNonNumeric(parts[0])) * sign;
        } else {
            return null;
        }
    }
}
