// Stand-in for the script engine's data types (com.zoho.deluge.DataTypes): its type names, and dates read in
// a given format and time zone.
package com.zoho.deluge;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DataTypes {
    public enum DelugeType {
        STRING, BIGINT, DECIMAL, BOOLEAN, DATE, TIMESTAMP, MAP, LIST, NVIEW;

        public static DelugeType fromStringType(String type) {
            return valueOf(type.toUpperCase());
        }

        public String getTypeAsString() {
            return name();
        }
    }

    public static Object convertStringToDate(String value, String format) throws ParseException {
        return new Timestamp(new SimpleDateFormat(format).parse(value).getTime());
    }

    /** The value read in the format and in fromZone; a date-time has no zone, so toZone changes nothing. */
    public static Object convertStringToDate(String value, String format, String fromZone, String toZone) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        if (fromZone != null) {
            parser.setTimeZone(TimeZone.getTimeZone(fromZone));
        }
        return new Timestamp(parser.parse(value).getTime());
    }
}
