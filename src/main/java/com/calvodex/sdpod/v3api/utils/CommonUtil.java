/*
 * Static helpers for a JSON-based API layer that convert loosely typed values (Object, String,
 * boxed numbers, JSON) into booleans, numbers, strings, arrays and org.json structures, and test
 * them for "validity". Most converters come as pairs: a nullable variant that returns null on
 * failure, and a primitive variant that maps that null to the -1/false defaults below. Conversion
 * failures are logged through LOGGER and swallowed rather than thrown, so callers must check for
 * null or the default value. Other helpers join and split strings, read an input stream into a
 * byte array, compare Comparables, validate IP addresses, and sum a numeric field across a
 * JSONArray.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    /**
     * Sentinels used across the converters: -1 is returned when a value is missing or unparsable,
     * 0 marks empty and 1 is the smallest value the isValid* checks accept.
     */
    public static final int INT_DEFAULT = -1;
    public static final long LONG_VALUE_DEFAULT = -1L;
    public static final float FLOAT_VALUE_DEFAULT = -1.00f;
    public static final double DOUBLE_VALUE_DEFAULT = -1.00;
    public static final int INT_EMPTY = 0;
    public static final long LONG_VALUE_EMPTY = 0L;
    public static final float FLOAT_VALUE_EMPTY = 0.00f;
    public static final double DOUBLE_VALUE_EMPTY = 0.00;
    public static final int INT_VALID = 1;
    public static final long LONG_VALUE_VALID = 1L;
    public static final float FLOAT_VALUE_VALID = 1f;
    public static final double DOUBLE_VALUE_VALID = 1.00d;

    /**
     * Length sentinels follow the same convention: -1 when there is no object to measure, 0 when
     * it is empty, and 1 as the minimum valid length.
     */
    public static final int DEFAULT_LENGTH_IN_INT = -1;
    public static final long DEFAULT_LENGTH_IN_LONG = -1;
    public static final float DEFAULT_LENGTH_IN_FLOAT = -1f;
    public static final double DEFAULT_LENGTH_IN_DOUBLE = -1d;
    public static final int EMPTY_LENGTH_IN_INT = 0;
    public static final long EMPTY_LENGTH_IN_LONG = 0;
    public static final float EMPTY_LENGTH_IN_FLOAT = 0f;
    public static final double EMPTY_LENGTH_IN_DOUBLE = 0.00d;
    public static final int VALID_LENGTH_IN_INT = 1;
    public static final long VALID_LENGTH_IN_LONG = 1;
    public static final float VALID_LENGTH_IN_FLOAT = 1f;
    public static final double VALID_LENGTH_IN_DOUBLE = 1.00d;

    /**
     * String-length aliases that reuse the generic length sentinels, so the -1/0/1 values stay the
     * same everywhere.
     */
    public static final int STRING_DEFAULT_LENGTH_IN_INT = DEFAULT_LENGTH_IN_INT;
    public static final long STRING_DEFAULT_LENGTH_IN_LONG = DEFAULT_LENGTH_IN_LONG;
    public static final int STRING_EMPTY_LENGTH_IN_INT = EMPTY_LENGTH_IN_INT;
    public static final long STRING_EMPTY_LENGTH_IN_LONG = EMPTY_LENGTH_IN_LONG;
    public static final int STRING_VALID_LENGTH_IN_INT = VALID_LENGTH_IN_INT;
    public static final long STRING_VALID_LENGTH_IN_LONG = VALID_LENGTH_IN_LONG;

    public static final int DEFAULT_START_IN_INT = 0;
    public static final long DEFAULT_START_IN_LONG = 0;

    /**
     * Size of the array that getStringArray(String) allocates, so that method always returns five
     * slots.
     */
    public static final int DEFAULT_ARRAY_LENGTH_IN_INT = 5;
    public static final long DEFAULT_ARRAY_LENGTH_IN_LONG = 5L;
    public static final int MAX_ARRAY_LENGTH = 5000;

    /**
     * Every caught conversion or parse exception is logged here under the class name and not
     * rethrown.
     */
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    /**
     * Returns false for null instead of throwing, otherwise reports whether the class is a Java
     * primitive type such as int.class.
     */
    public static boolean isPrimitive(Class classType) {
        boolean is_primitive = false;
        if (classType != null) {
            is_primitive = classType.isPrimitive();
        }
        return is_primitive;
    }

    /**
     * Boolean instances are returned as they are; any other non-null object is converted through
     * toString, so Integer 1 becomes "1" and then false, not true. Only null input yields null.
     */
    public static Boolean getBoolean(Object booleanObj) {
        Boolean value = null;
        try {
            if (booleanObj instanceof Boolean) {
                Boolean boolVal = (Boolean) booleanObj;
                value = boolVal;
            } else if (booleanObj != null) {
                value = getBoolean(booleanObj.toString());
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
        }
        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give false
     * rather than null; null is returned only for a null string.
     */
    public static Boolean getBoolean(String booleanStr) {
        Boolean value = null;
        if (booleanStr != null) {
            try {
                value = Boolean.valueOf(booleanStr);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
            }
        }
        return value;
    }

    /**
     * Collapses null (null input) to false, so a missing value and an explicit false look the same
     * to the caller.
     */
    public static boolean getBooleanValue(Object booleanObj) {
        Boolean value = getBoolean(booleanObj);
        if (value == null) {
            return false;
        }
        return value;
    }

    public static boolean getBooleanValue(Boolean booleanObj) {
        boolean value = false;
        if (booleanObj == null) {
            value = false;
        } else {
            value = booleanObj.booleanValue();
        }
        return value;
    }

    public static boolean getBooleanValue(String booleanStr) {
        Boolean value = getBoolean(booleanStr);
        return getBooleanValue(value);
    }

    /**
     * Null input yields false here, whereas the Boolean overload below yields true for null,
     * because it negates the false default.
     */
    public static boolean getBooleanNotValue(Object booleanObj) {
        Boolean value = getBoolean(booleanObj);
        if (value == null) {
            return false;
        }
        return !value;
    }

    public static boolean getBooleanNotValue(Boolean booleanObj) {
        boolean value = false;
        if (booleanObj == null) {
            value = false;
        } else {
            value = booleanObj.booleanValue();
        }
        return !value;
    }

    // Integer values will be converted from string; non-numeric strings give null.
    public static Integer getInteger(Object integerObj) {
        // Only strings made entirely of digits pass StringUtils.isNumeric, so "-3", "10.00" and ""
        // all give null. An all-digit string beyond the int range, such as "3000000000", makes
        // Integer.valueOf throw NumberFormatException, which is logged and gives null. Non-String
        // objects go through toString, so Long 7L gives 7 while Double 7.0 ("7.0") gives null.
        Integer value = null;
        try {
            if (integerObj instanceof Integer) {
                value = (Integer) integerObj;
            } else if (integerObj instanceof String) {
                // 10.00 - numeric - false
                if (StringUtils.isNumeric((String) integerObj)) {
                    value = Integer.valueOf((String) integerObj);
                }
            } else if (integerObj != null) {
                if (StringUtils.isNumeric(integerObj.toString())) {
                    value =  Integer.valueOf(integerObj.toString());
                }
            }
        } catch (NumberFormatException numExp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
        }
        return value;
    }

    /**
     * Maps a failed conversion to INT_DEFAULT (-1), so a genuine -1 and a failure return the same
     * value.
     */
    public static int getInt(Object integerObj) {
        Integer value = getInteger(integerObj);
        if (value == null) {
            return INT_DEFAULT;
        }
        return value;
    }

    public static int getInt(Integer integerObj) {
        int value = INT_DEFAULT;
        if (integerObj == null) {
            value = INT_DEFAULT;
        } else {
            value = integerObj;
        }
        return value;
    }

    // Long values will be converted from string. Other numbers are truncated,
    // 10.0 -> 10
    public static Long getLong(Object longObj) {
        // Any Number is truncated by longValue, so 10.9 becomes 10 and -2.7 becomes -2. Other
        // objects are converted through toString and parsed by getLong(String). Failures here are
        // logged at INFO rather than SEVERE.
        Long value = null;
        try {
            if (longObj instanceof Long) {
                value = (Long) longObj;
            } else if (longObj instanceof Number) {
                Number numVal = (Number) longObj;
                value = numVal.longValue();
            } else if (longObj != null) {
                value = getLong(longObj.toString());
            }
        } catch (NumberFormatException numExp) {
            LOGGER.log(Level.INFO, CommonUtil.class.getName(), numExp);
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, CommonUtil.class.getName(), exp);
        }
        return value;
    }

    /**
     * Null from getLong becomes LONG_VALUE_DEFAULT (-1).
     */
    public static long getLongValue(Object longObj) {
        Long value = getLong(longObj);
        if (value == null) {
            return LONG_VALUE_DEFAULT;
        }
        return value;
    }

    public static long getLongValue(Long longObj) {
        long value = LONG_VALUE_DEFAULT;
        if (longObj == null) {
            value = LONG_VALUE_DEFAULT;
        } else {
            value = longObj;
        }
        return value;
    }

    /**
     * Truncates toward zero through Double.longValue, e.g. 3.99 becomes 3; values outside the long
     * range saturate at Long.MIN_VALUE or Long.MAX_VALUE, and NaN becomes 0.
     */
    public static Long getLong(Double doubleObj) {
        Long value = null;
        if (doubleObj != null) {
            value = doubleObj.longValue();
        }
        return value;
    }

    // longValue() is converting high precision to low precision correctly.
    public static long getLongValue(Double doubleObj) {
        Long value = getLong(doubleObj);
        return getLongValue(value);
    }

    public static Long getLong(String longStr) {
        // Two passes: a string containing "." is first parsed as a double and truncated ("10.75"
        // gives 10), then an all-digit string is parsed directly and overwrites that result. A
        // string such as "-5" or "1e3" passes neither check and gives null, while "-5.5" gives -5
        // through the double path.
        Long value = null;
        if (longStr != null) {
            if (longStr.contains(".")) {
                value = getLong(getDouble(longStr));
            }
            try {
                if (StringUtils.isNumeric(longStr)) {
                    value = Long.valueOf(longStr);
                }
            } catch (NumberFormatException numExp) {
                LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
            }
        }
        return value;
    }

    public static long getLongValue(String longStr) {
        Long value = getLong(longStr);
        return getLongValue(value);
    }

    /**
     * Double instances pass through; other objects are parsed from toString, so Integer 5 gives
     * 5.0 and "abc" gives null with a logged NumberFormatException.
     */
    public static Double getDouble(Object doubleObj) {
        Double value = null;
        try {
            if (doubleObj instanceof Double) {
                value = (Double) doubleObj;
            } else if (doubleObj != null) {
                value = getDouble(doubleObj.toString());
            }
        } catch (NumberFormatException numExp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
        }
        return value;
    }

    public static double getDoubleValue(Object doubleObj) {
        Double value = getDouble(doubleObj);
        if (value == null) {
            return DOUBLE_VALUE_DEFAULT;
        }
        return value;
    }

    /**
     * Double.valueOf also accepts forms like " 2.5 ", "1e3" and "NaN", so callers that need a
     * finite number should check the result, for example with isDouble.
     */
    public static Double getDouble(String doubleStr) {
        Double value = null;
        if (doubleStr != null) {
            try {
                value = Double.valueOf(doubleStr);
            } catch (NumberFormatException numExp) {
                LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), numExp);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
            }
        }
        return value;
    }

    /**
     * The boxed result is passed to the Object overload, which turns null into
     * DOUBLE_VALUE_DEFAULT (-1.0).
     */
    public static double getDoubleValue(String doubleStr) {
        Double value = getDouble(doubleStr);
        return getDoubleValue(value);
    }

    /**
     * Returns null only for null input; every other object goes through toString.
     */
    public static String getString(Object stringObj) {
        String string = null;
        if (stringObj instanceof String) {
            string = (String) stringObj;
        } else if (stringObj != null) {
            string = stringObj.toString();
        }
        return string;
    }

    /**
     * Does no bounds check, so an index outside the array throws ArrayIndexOutOfBoundsException to
     * the caller.
     */
    public static String getString(int index, Object[] objects) {
        Object object = objects[index];
        return getString(object);
    }

    public static String getString(CharSequence delimter, Collection collection) {
        // Returns null, not "", for a null delimiter or a null or empty collection; otherwise
        // joins the elements with the delimiter in iteration order.
        String string = null;
        if (delimter != null && collection != null && !collection.isEmpty()) {
            string = String.join(delimter, collection);
        }
        return string;
    }

    public static String getString(String delimter, Collection collection) {
        return getString((CharSequence) delimter, collection);
    }

    /**
     * Returns -1 for null, so "" (length 0) can be told apart from a missing string.
     */
    public static int getStringLength(String string) {
        return isValid(string) ? string.length() : -1;
    }

    /**
     * Returns null when the delimiter is null or "", or when the array is null or empty. A
     * delimiter is added before every element after the first even when that element is null or
     * "", so ["a", null, "b"] with "," gives "a,,b" and positions are kept.
     */
    public static StringBuffer getStringBuffer(String delimter, Object[] objects) {
        StringBuffer stringBuffer = null;
        if (isValidString(delimter)) {
            int length = getArrayLength(objects);
            if (isValidArray(length, objects)) {
                stringBuffer = new StringBuffer();
                Object object = objects[0];
                if (isValidString(object)) {
                    stringBuffer.append(object);
                }
                for (int i = 1; i < length; i++) {
                    stringBuffer.append(delimter);
                    object = objects[i];
                    if (isValidString(object)) {
                        stringBuffer.append(object);
                    }
                }
            }
        }
        return stringBuffer;
    }

    /**
     * Same joining rules as getStringBuffer, but builds into a StringBuilder.
     */
    public static StringBuilder getStringBuilder(String delimter, Object[] objects) {
        StringBuilder stringBuilder = null;
        if (isValidString(delimter)) {
            int length = getArrayLength(objects);
            if (isValidArray(length, objects)) {
                stringBuilder = new StringBuilder();
                Object object = objects[0];
                if (isValidString(object)) {
                    stringBuilder.append(object);
                }
                for (int i = 1; i < length; i++) {
                    stringBuilder.append(delimter);
                    object = objects[i];
                    if (isValidString(object)) {
                        stringBuilder.append(object);
                    }
                }
            }
        }
        return stringBuilder;
    }

    /**
     * A null buffer (invalid delimiter or array) becomes null through getString(Object); otherwise
     * the joined text is returned.
     */
    public static String getString(String delimter, Object[] objects) {
        StringBuffer stringBuffer = getStringBuffer(delimter, objects);
        return getString(stringBuffer);
    }

    public static String getString(String delimter, String[] stringArray) {
        StringBuffer stringBuffer = getStringBuffer(delimter, stringArray);
        return getString(stringBuffer);
    }

    /**
     * Always allocates DEFAULT_ARRAY_LENGTH_IN_INT (5) slots, puts the string in slot 0 and leaves
     * slots 1 to 4 null, so callers must not treat the length as the element count.
     */
    public static String[] getStringArray(String string) {
        String[] strArray = null;
        strArray = new String[DEFAULT_ARRAY_LENGTH_IN_INT];
        strArray[0] = string;
        return strArray;
    }

    public static String[] getStringArray(Object[] objects) {
        // A String[] is returned as the same instance with no copy. Any other non-empty array is
        // copied element by element through getString, so null elements stay null. An empty
        // non-String array yields null.
        String[] strArray = null;
        if (objects instanceof String[]) {
            strArray = (String[]) objects;
        } else if (objects != null) {
            int length = objects.length;
            if (length > 0) {
                strArray = new String[length];
                for (int index = 0; index < length; index++) {
                    String string = CommonUtil.getString(index, objects);
                    strArray[index] = string;
                }
            }
        }
        return strArray;
    }

    public static String[] getStringArrayCommaSeperated(Object stringObj) {
        String stringValues[] = getStringArray(",", stringObj);
        return stringValues;
    }

    public static String[] getStringArraySpaceSeperated(Object stringObj) {
        String stringValues[] = getStringArray(" ", stringObj);
        return stringValues;
    }

    /**
     * The object is turned into text with getString first, so null or "" input yields a null array
     * rather than an empty one.
     */
    public static String[] getStringArray(String delimter, Object stringObj) {
        String stringValue = getString(stringObj);
        return getStringArray(delimter, stringValue);
    }

    /**
     * String.split treats the delimiter as a regular expression and drops trailing empty strings,
     * so "a,b,," split on "," gives ["a", "b"].
     */
    public static String[] getStringArray(String delimter, String stringValue) {
        String stringValues[] = null;
        if (isValidString(stringValue)) {
            stringValues = stringValue.split(delimter);
        }
        return stringValues;
    }

    public static String getConcatenatedString(JSONArray inputData, String key) {
        // Collects the key's string value from each element, skipping ones where optString gives
        // "" (key missing or empty). The values are sorted lexicographically and joined with
        // commas, e.g. [{"k":"b"},{"k":"a"},{}] gives "a,b". Returns null when nothing is
        // collected. Every element must be a JSONObject, since getJSONObject throws for any other
        // type.
        String data = null;
        ArrayList<String> arrayList = new ArrayList<>();

        for (int i = 0; i < inputData.length(); i++) {
            JSONObject object = inputData.getJSONObject(i);
            if (CommonUtil.isValidString(object.optString(key))) {
                arrayList.add(object.optString(key));
            }
        }

        if (CommonUtil.isValidCollection(arrayList)) {
            Collections.sort(arrayList);
            data = CommonUtil.getString(",", arrayList);
        }
        return data;
    }

    /**
     * Treats JSONObject.NULL, the org.json marker for JSON null, as invalid in the same way as
     * Java null; most other validity checks build on this.
     */
    public static boolean isValid(Object object) {
        if (object == null || JSONObject.NULL.equals(object)) {
            return false;
        }
        return true;
    }

    public static boolean isValidObject(Object object) {
        if (object == null) {
            return false;
        }
        return true;
    }

    /**
     * Passes the primitive through, so "valid" simply means true.
     */
    public static boolean isValidBoolean(boolean booleanValue) {
        return booleanValue;
    }

    public static boolean isInValidBoolean(boolean booleanValue) {
        return !booleanValue;
    }

    public static boolean isValidBoolean(Boolean booleanValue) {
        if (booleanValue == null) {
            return false;
        }
        return isValidBoolean(booleanValue.booleanValue());
    }

    /**
     * A null Boolean yields false here, so null counts as neither valid nor invalid.
     */
    public static boolean isInValidBoolean(Boolean booleanValue) {
        if (booleanValue == null) {
            return false;
        }
        return isInValidBoolean(booleanValue.booleanValue());
    }

    /**
     * Only values of 1 or more count as valid, so 0 and negatives, including the -1 default, are
     * rejected.
     */
    public static boolean isValidInt(int intValue) {
        if (intValue < 1) {
            return false;
        }
        return true;
    }

    public static boolean isValidInteger(Integer intValue) {
        if (intValue == null) {
            return false;
        }
        return isValidInt(intValue);
    }

    public static boolean isValidLong(long longValue) {
        if (longValue < 1) {
            return false;
        }
        return true;
    }

    public static boolean isValidLong(Long longValue) {
        if (longValue == null) {
            return false;
        }
        return isValidLong(longValue.longValue());
    }

    /**
     * Exact complement of isValidLong: anything below 1 is invalid, and the boxed overload below
     * also treats null as invalid.
     */
    public static boolean isInValidLong(long longValue) {
        if (longValue < 1) {
            return true;
        }
        return false;
    }

    public static boolean isInValidLong(Long longValue) {
        if (longValue == null) {
            return true;
        }
        return isInValidLong(longValue.longValue());
    }

    public static boolean isValidDouble(double doubleValue) {
        if (doubleValue < 1.00) {
            return false;
        }
        return true;
    }

    /**
     * Rejects null and NaN only; infinities and negative numbers still count as doubles.
     */
    public static boolean isDouble(Double doubleValue) {
        if (doubleValue == null || doubleValue.isNaN()) {
            return false;
        }
        return true;
    }

    /**
     * Valid means a non-null, non-NaN value of at least 1.00, so 0.5 is rejected.
     */
    public static boolean isValidDouble(Double doubleValue) {
        return isDouble(doubleValue) ? isValidDouble(doubleValue.doubleValue()) : false;
    }

    public static boolean isValidDateObject(JSONObject dateObject) {
        if (dateObject == null) {
            return false;
        }
        return isValidDate(dateObject);
    }

    /**
     * Expects a date as a JSON object with a "value" entry that reads as a positive long; a
     * missing or non-numeric "value", or 0, is invalid. Unlike isValidDateObject, a null argument
     * throws NullPointerException.
     */
    public static boolean isValidDate(JSONObject dateObject) {
        if (dateObject.has("value")) {
            Long longValue = dateObject.optLongObject("value", null);
            return isValidLong(longValue);
        }
        return false;
    }

    /**
     * The parameter is an Object, so only the exact string "" counts as empty; a StringBuilder
     * holding nothing passes unless it is passed to the StringBuilder overload below.
     */
    public static boolean isValidString(Object stringObj) {
        if (stringObj == null || "".equals(stringObj)) {
            return false;
        }
        return true;
    }

    public static boolean isInValidString(Object stringObj) {
        return stringObj == null || "".equals(stringObj);
    }

    public static boolean isValidString(String stringValue) {
        return isValid(stringValue) ? !stringValue.isEmpty() : false;
    }

    /**
     * Only String instances can pass, so a StringBuilder or any other CharSequence is always
     * rejected.
     */
    public static boolean isValidStringValue(Object stringObj) {
        if (stringObj instanceof String) {
            return isValidStringValue((String) stringObj);
        }
        return false;
    }

    /**
     * Trims before checking, so whitespace-only strings such as "  " are rejected here but
     * accepted by isValidString.
     */
    public static boolean isValidStringValue(String stringValue) {
        return isValid(stringValue) ? !stringValue.trim().isEmpty() : false;
    }

    /**
     * Also treats the literal text "null" as invalid, since JSON values converted to text can
     * produce that string.
     */
    public static boolean isInValidStringValue(String stringValue) {
        return isInValidString(stringValue) || "null".equals(stringValue);
    }

    public static boolean isInValidString(StringBuilder stringValue) {
        return stringValue == null || stringValue.length() < 1;
    }

    public static boolean isValidString(StringBuilder stringValue) {
        if (stringValue == null || stringValue.length() < 1) {
            return false;
        }
        return true;
    }

    public static boolean isInValidString(StringBuffer stringValue) {
        return stringValue == null || stringValue.length() < 1;
    }

    public static boolean isValidString(StringBuffer stringValue) {
        if (stringValue == null || stringValue.length() < 1) {
            return false;
        }
        return true;
    }

    public static Boolean isJSON(Object object) {

        return isValid(object);
    }

    /**
     * Only the length is checked and the object argument is ignored.
     */
    public static boolean isInValidJSON(int length, Object object) {
        return length < 1;
    }

    public static boolean isValidJSON(int length) {
        boolean is_valid = false;
        if (length > 0) {
            is_valid = true;
        }
        return is_valid;
    }

    /**
     * Checks only the first and last characters without parsing, so "[oops]" passes and " [1]"
     * with a leading space fails.
     */
    public static boolean isValidJSONArray(String jsonStr) {
        if (jsonStr == null || !jsonStr.startsWith("[") || !jsonStr.endsWith("]")) {
            return false;
        }
        return true;
    }

    public static boolean isValidJSONArray(Object jsonObj) {
        // A JSONArray instance counts as valid even when it is empty, unlike the JSONArray
        // overload, which needs at least one element. Which overload runs depends on the
        // argument's compile-time type.
        boolean is_valid = false;
        if (jsonObj instanceof JSONArray) {
            is_valid = true;
        } else if (jsonObj instanceof String) {
            is_valid = CommonUtil.isValidJSONArray((String) jsonObj);
        } else if (jsonObj != null) {
            String jsonStr = jsonObj.toString();
            is_valid = isValidJSONArray(jsonStr);
        }
        return is_valid;
    }

    public static boolean isValidJSONArray(JSONArray array) {
        boolean is_valid = false;
        if (array != null) {
            int length = array.length();
            is_valid = isValidJSON(length);
        }
        return is_valid;
    }

    /**
     * Returns false for a null array or JSONObject.NULL, so a missing array is not reported as
     * invalid; otherwise the answer depends only on the given length.
     */
    public static Boolean isInValidJSONArray(int length, JSONArray array) {
        boolean isValid = false;
        if (isValid(array)) {
            isValid = isInValidJSON(length, array);
        }
        return isValid;
    }

    public static boolean isValidJSONArray(int length, JSONArray array) {
        boolean is_valid = false;
        if (isValid(array)) {
            is_valid = isValidJSON(length);
        }
        return is_valid;
    }

    public static boolean isValidJSONObject(String jsonStr) {
        if (jsonStr == null || !jsonStr.startsWith("{") || !jsonStr.endsWith("}")) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the Object overload for arrays, a JSONObject instance is passed to the JSONObject
     * overload, so an empty object is invalid here.
     */
    public static boolean isValidJSONObject(Object object) {
        boolean is_valid = false;
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            is_valid = isValidJSONObject(jsonObject);
        } else if (object instanceof String) {
            String jsonStr = (String) object;
            is_valid = isValidJSONObject(jsonStr);
        } else if (object != null) {
            String objectStr = object.toString();
            is_valid = isValidJSONObject(objectStr);
        }
        return is_valid;
    }

    public static boolean isValidJSONObject(JSONObject object) {
        boolean is_valid = false;
        if (isValid(object)) {
            int length = object.length();
            is_valid = isValidJSON(length);
        }
        return is_valid;
    }

    public static boolean isValidJSONObject(int length, JSONObject object) {
        boolean is_valid = false;
        if (isValid(object)) {
            is_valid = isValidJSON(length);
        }
        return is_valid;
    }

    /**
     * A bean counts as valid only when it is non-null and its id is a positive Long.
     */
    public static boolean isValidEntityBeanObject(EntityBeanObject object) {
        boolean is_valid = false;
        if (isValid(object)) {
            Long id = object.getId();
            is_valid = isValidLong(id);
        }
        return is_valid;
    }

    /**
     * Only checks that the text is non-null and non-empty; no URL syntax is examined.
     */
    public static boolean isUrl(String url) {
        if (isValidString(url)) {
            return true;
        }
        return false;
    }

    public static boolean isValidUrl(String url) {
        return isUrl(url);
    }

    public static boolean isValidCollection(Collection collection) {
        if (isValid(collection)) {
            if (!collection.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidList(List list) {
        return isValidCollection(list);
    }

    public static boolean isValidArrayList(ArrayList arrayList) {
        return isValidList(arrayList);
    }

    public static boolean isValidSet(Set set) {
        return isValidCollection(set);
    }

    public static boolean isValidHashSet(HashSet hashSet) {
        return isValidSet(hashSet);
    }

    public static boolean isValidMap(Map map) {
        if (isValid(map)) {
            if (!map.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidHashMap(HashMap hashMap) {
        return isValidMap(hashMap);
    }

    /**
     * The comparator is applied to the Map.Entry objects, not the keys or values. The sorted
     * entries are copied into a new LinkedHashMap, which keeps that order when iterated; the input
     * map is left unchanged.
     */
    public static <K, V> Map<K, V> sortMap(Comparator comparator, Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Sorting the entries with the given comparator
        Collections.sort(list, comparator);

        Map<K, V> tempMap = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            tempMap.put(entry.getKey(), entry.getValue());
        }
        return tempMap;
    }

    public static JSONArray constructJSONArray(String jsonStr) {
        // First tries the string exactly as given, then retries with leading and trailing
        // whitespace trimmed, so "  [1,2] " still parses. Text not bracketed by [ and ], or text
        // that fails to parse, gives null. A null string throws NullPointerException inside the
        // try, which the outer catch logs, so null is also returned.
        JSONArray array = null;
        try {
            if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
                try {
                    array = new JSONArray(jsonStr);
                } catch (JSONException jsonExp) {
                    LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), jsonExp);
                }
            } else {
                String trimmedJsonStr = jsonStr.trim();
                if (trimmedJsonStr.startsWith("[") && trimmedJsonStr.endsWith("]")) {
                    try {
                        array = new JSONArray(trimmedJsonStr);
                    } catch (JSONException jsonExp) {
                        LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), jsonExp);
                    }
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
        }
        return array;
    }

    public static JSONArray getJSONArray(Object jsonObj) {
        // An existing JSONArray is returned as the same instance, not copied; strings and other
        // objects are parsed from their text through constructJSONArray.
        JSONArray array = null;
        if (jsonObj instanceof JSONArray) {
            array = (JSONArray) jsonObj;
        } else if (jsonObj instanceof JSONArray) {
            JSONArray namedArrayJson = (JSONArray) jsonObj;
            array = new JSONArray(namedArrayJson);
        } else if (jsonObj instanceof String) {
            String jsonStr = (String) jsonObj;
            array = constructJSONArray(jsonStr);
        } else if (jsonObj != null) {
            String jsonStr = jsonObj.toString();
            array = constructJSONArray(jsonStr);
        }
        return array;
    }

    public static JSONArray getJSONArray(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        return constructJSONArray(jsonStr);
    }

    /**
     * Null entries are skipped, so an array of only nulls yields an empty JSONArray, while a null
     * or zero-length array yields null.
     */
    public static JSONArray getJSONArray(String array[]) {
        JSONArray jsonArray = null;
        if (array != null && array.length > 0) {
            jsonArray = new JSONArray();
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    jsonArray.put(array[i]);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Returns -1 for null or JSONObject.NULL, so a missing array differs from an empty one (0).
     */
    public static int getJSONArrayLength(JSONArray array) {
        int length = -1;
        if (isValid(array)) {
            length = array.length();
        }
        return length;
    }

    public static JSONObject constructJSONObject(String jsonStr) {
        // Mirrors constructJSONArray for objects: parses the raw text first, then the trimmed
        // text, and returns null for unbracketed or unparsable input, including null after the
        // logged NullPointerException.
        JSONObject object = null;
        try {
            if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                try {
                    object = new JSONObject(jsonStr);
                } catch (JSONException jsonExp) {
                    LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), jsonExp);
                }
            } else {
                String trimmedJsonStr = jsonStr.trim();
                if (trimmedJsonStr.startsWith("{") && trimmedJsonStr.endsWith("}")) {
                    try {
                        object = new JSONObject(trimmedJsonStr);
                    } catch (JSONException jsonExp) {
                        LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), jsonExp);
                    }
                }
            }

        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, CommonUtil.class.getName(), exp);
        }
        return object;
    }

    /**
     * An existing JSONObject is returned as the same instance; strings and other objects are
     * parsed from their text through constructJSONObject.
     */
    public static JSONObject getJSONObject(Object jsonObj) {
        JSONObject object = null;
        if (jsonObj instanceof JSONObject) {
            object = (JSONObject) jsonObj;
        } else if (jsonObj instanceof JSONObject) {
            JSONObject namedArrayJson = (JSONObject) jsonObj;
            object = new JSONObject(namedArrayJson);
        } else if (jsonObj instanceof String) {
            String jsonStr = (String) jsonObj;
            object = constructJSONObject(jsonStr);
        } else if (jsonObj != null) {
            String jsonStr = jsonObj.toString();
            object = constructJSONObject(jsonStr);
        }
        return object;
    }

    public static JSONObject getJSONObject(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        return constructJSONObject(jsonStr);
    }

    public static int getJSONObjectLength(JSONObject object) {
        int length = -1;
        if (isValid(object)) {
            length = object.length();
        }
        return length;
    }

    /**
     * Valid means non-null with at least one element.
     */
    public static boolean isValidArray(int objects[]) {
        boolean is_valid = false;
        if (isValid(objects)) {
            int length = objects.length;
            is_valid = isValidInt(length);
        }
        return is_valid;
    }

    public static boolean isValidArray(Object objects[]) {
        boolean is_valid = false;
        if (isValid(objects)) {
            int length = objects.length;
            is_valid = isValidInt(length);
        }
        return is_valid;
    }

    /**
     * Uses the supplied length instead of objects.length, so callers can pass the result of
     * getArrayLength.
     */
    public static boolean isValidArray(int length, Object objects[]) {
        boolean is_valid = false;
        if (isValid(objects)) {
            is_valid = isValidInt(length);
        }
        return is_valid;
    }
    
    /**
     * Checks hasNext only, so no element is consumed and the iterator can still be used
     * afterwards.
     */
    public static boolean isValidIterator(Iterator iterator) {
        boolean is_valid = false;
        if (isValid(iterator)) {
            if(iterator.hasNext()) {
               is_valid = true;
            }
        }
        return is_valid;
    }
       
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static HashSet<String> convertJsonArrayToHashSet(JSONArray array) throws JSONException {
        HashSet ids = new HashSet<>();
        int input_length = array.length();
        for (int i = 0; i < input_length; i++) {
            ids.add(array.get(i).toString());
        }
        return ids;
    }
    
    @SuppressWarnings("rawtypes")
    public static String converHashSetToString(HashSet input) {
        String result = "";
        Iterator iterator = input.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next().toString();
            result = "".equals(result) ? id : result + ","+id;
        }
        return result;
    }
    
    /**
     * Joins the elements' toString forms with commas in array order, e.g. [1,"a"] gives "1,a"; an
     * empty array gives "".
     */
    public static String convertJsonArrayToString(JSONArray array) throws JSONException {
        String result = "";
        int input_length = array.length();
        for (int i = 0; i < input_length; i++) {
           String value = array.get(i).toString();
           result = "".equals(result) ? value : result +","+value;
        }
        return result;
    }
    
    /**
     * Returns -1 for a null array, letting isValidArray(int, Object[]) reject it together with
     * empty arrays.
     */
    public static int getArrayLength(Object objects[]) {
        int length = -1;
        if (isValid(objects)) {
            length = objects.length;
        }
        return length;
    }
    
    /**
     * Uses JSONArray.getString, which throws JSONException for elements that are not strings. A
     * null or empty array gives an empty list.
     */
    public static ArrayList convertJsonArrayToArrayList(JSONArray array) throws JSONException{
        ArrayList list = new ArrayList<>();
        if(CommonUtil.isValidJSONArray(array)) {
            for(int i=0;i<array.length();i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
    
   //Read bytes Iteratively
    @SuppressWarnings("resource")
    public static byte[] readBytes( int readBufferSize,long fileSize,InputStream inputStream) throws IOException
    {
        int bytesRead = CommonUtil.INT_DEFAULT;
        byte[] buffer = new byte[readBufferSize];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while( fileSize > 0 && (bytesRead = inputStream.read( buffer, 0, fileSize > CommonUtil.getLongValue(readBufferSize) ? readBufferSize : CommonUtil.getInt(fileSize) )) != -1 )
        {
            byteArrayOutputStream.write( buffer, 0, bytesRead );
            // Reduces the remaining count by the bytes actually read, since read may return fewer
            // than requested and the loop keeps asking until the total is reached.
            fileSize = fileSize - CommonUtil.getLongValue(bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public static byte[] readBytes( long fileSize,InputStream inputStream) throws IOException
    {
        // Default chunk size of 512 × 1024 = 524,288 bytes per read.
        int readBufferSize = 512 * 1024; //512KB;
        return readBytes( readBufferSize, fileSize, inputStream );
    }
    
    public static boolean isEqual(Comparable compareBy, Comparable compareTo) {
        // Two nulls are equal through the reference check; a single null is never equal. Otherwise
        // equality means compareTo returns 0, so BigDecimal 1.0 and 1.00 compare as equal.
        return (compareBy == compareTo) ||((compareBy != null)  &&  (compareTo != null) && (compareBy.compareTo(compareTo) == 0));
    }
    
    public static boolean isEqualEntity(Comparable compareBy, Comparable compareTo) {
        return (compareBy == compareTo) ||((compareBy != null)  &&  (compareTo != null) && (compareBy.compareTo(compareTo) == 0));
    }
    
    public static boolean isNotEqualEntity(Comparable compareBy, Comparable compareTo) {
        boolean bln = false;
        // Not the negation of isEqualEntity: when either side is null this returns false, so
        // (null, 5) is neither equal nor not equal.
        if((compareBy != null) && (compareTo != null) && (compareBy.compareTo(compareTo) != 0)) {
            bln = true;
        }
        return bln;
    }
    
    public static <T> ArrayList<T> getList(ArrayList<T> list) {
        // Returns the same list when it is non-null, so changes to the result also affect the
        // caller's list.
        return list == null ? new ArrayList<T>() : list;
    }
    
    public static <T> List<T> getList(Collection<T> collection) {
        // Returns a List argument itself without copying, and copies any other collection into a
        // new ArrayList; a null collection throws NullPointerException.
        return (collection instanceof List) ? (List<T>)collection : new ArrayList<T>(collection); 
    }
    
    public static boolean isValidComparator(int comparator) {
        // Accepts codes 0 through 25 inclusive.
        return comparator >= 0 && comparator <= 25;
    }
    
    public static boolean isValidIp(String ip) {
        //  matches IPv4 only
        boolean correctFormat = ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
        
        // ip format seems ok, so now do each part >= 0 and <= 255
        if (correctFormat)
        {
            boolean valid=true;
            String[] values = ip.split("\\.");
            for(int k=0; k<values.length; k++)
            {
                short v = Short.valueOf(values[k]);
                if (v<0 || v>255)
                {
                    valid = false;
                    break;
                }
            }
            return valid;
        } else {
            return false;
        }
    }
    
    public static boolean isIpv6Address (String address) {
        try {
            // InetAddress.getByName can resolve host names through DNS, so a name as well as a
            // literal such as "::1" can return true. Any lookup failure is caught and reported as
            // false.
            InetAddress inetAddr = InetAddress.getByName(address);
            return inetAddr instanceof Inet6Address;
        } catch (Exception exp) {
            return false;
        }
    }
    
    public static long getTotal(JSONArray jsonArray, String key) {
        // Each element is cast to JSONObject and entries holding JSON null are skipped. Values are
        // summed through Long.valueOf of their text, so numbers and numeric strings both count:
        // [{"n":2},{"n":null},{"n":"5"}] gives 7.
        long total = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (((JSONObject) jsonArray.get(i)).opt(key) != JSONObject.NULL) {
                total = total + Long.valueOf(((JSONObject) jsonArray.get(i)).opt(key).toString());
            }

        }
        return total;
    }

    // NOTE: The field passed in this method must be of type number
    public static Object getTotal(JSONArray jsonArray, String fieldName, Field field) throws Exception {
        // Each raw value is converted by the field's FieldType and then by getLongValue, so an
        // entry that converts to null adds -1 (LONG_VALUE_DEFAULT) to the total. Values 3 and 4
        // give 7, which is passed to getValueToDisplay. A total below 1 returns null instead.
        Long total = 0L;
        FieldType f = field.getFieldType();
        for (int i = 0; i < jsonArray.length(); i++) {
            total = total + getLongValue(f.valueOf(field, ((JSONObject) jsonArray.get(i)).opt(fieldName)));
        }
        if (isValidLong(total)) {
            return f.getValueToDisplay(total, field);
        } else {
            return null;
        }
    }
    
    public static Boolean isValueDifferent(EntityBeanObject oldBean, EntityBeanObject newBean, Field field) {
        // When both beans lack the field the values count as equal. When only one lacks it, or
        // either bean is null or JSONObject.NULL, the method also returns false. Only when both
        // hold values are they compared through the Object overload.
        if (isValid(oldBean) && isValid(newBean)) {
            if (oldBean.isNull(field) && newBean.isNull(field)) {
                return false;
            } else if (!oldBean.isNull(field) && !newBean.isNull(field)) {
                Object oldObject = oldBean.get(field.getName());
                Object newObject = newBean.get(field.getName());
                return isValueDifferent(oldObject,newObject,field);
            }
        }
        return false;
    }
        
    
    public static Boolean isValueDifferent(Object oldObject, Object newObject, Field field) {
        // A null or JSON-null value on either side gives false; otherwise
        // APIFrameworkUtil.valueDiffers decides using the field definition.
        if (isValid(oldObject) && isValid(newObject)) {
            return APIFrameworkUtil.valueDiffers(oldObject, newObject, field);
        }
        return false;
    }
}
