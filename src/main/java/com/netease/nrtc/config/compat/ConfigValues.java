/*
 * Converts raw configuration values into typed values according to a field annotation. ConfigEntry
 * names the target ValueType, a fallback type and an optional list of allowed values. convert
 * reads these from the annotation, and convertValue casts the value through ValueCasts before
 * checking it against that list. List and map types hand off to ListConverter and MapConverter
 * with the fallback type's class, and the JSON types become maps.
 */
package com.netease.nrtc.config.compat;

import com.netease.nrtc.base.JsonUtils;
import com.netease.nrtc.compat.ListConverter;
import com.netease.nrtc.compat.MapConverter;
import com.netease.nrtc.compat.ValueCasts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class ConfigValues {
    /**
     * Allowed on fields only; runtime retention lets reflection read the annotation back when the
     * keys are indexed.
     */
    @Target(value = {ElementType.FIELD})
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface ConfigEntry {
        // Only IMA and MA read this; its class is passed as the first argument to ListConverter or
        // MapConverter.
        ValueType fallbackType() default ValueType.STRING;

        ValueType type() default ValueType.STRING;

        // Allowed values, written as strings; an empty list accepts any value of the right type.
        // For numeric types each entry must parse as that type, because convertValue parses the
        // entries with no error handling.
        String[] values() default {};
    }

    public enum ValueType {
        INT(Integer.class),
        LONG(Long.class),
        FLOAT(Float.class),
        DOUBLE(Double.class),
        BOOL(Boolean.class),
        STRING(String.class),
        IMA(ListConverter.class),
        MA(MapConverter.class),
        JSON(Map.class),
        COLLECTION(JSONObject.class);

        /**
         * The class tied to each type; the conversion code here reads it only from the fallback
         * type.
         */
        public final Class<?> type;

        ValueType(Class<?> cls) {
            this.type = cls;
        }
    }

    /**
     * Returns null when either argument is null; otherwise converts under the entry's type,
     * fallback and allowed values.
     */
    public static Object convert(final Object value, final ConfigEntry configEntry) {
        Object convertValue = null;
        if (value != null && configEntry != null) {
            convertValue = convertValue(value, configEntry.type(), configEntry.fallbackType(), configEntry.values());
        }
        return convertValue;
    }

    // A value is accepted only if it matches one of the allowed values, or if none are listed.
    public static Object convertValue(Object value, ValueType valueType, ValueType fallback, String[] compatAttrs) {
        if (value == null) {
            return null;
        } else {
            switch (valueType) {
                case INT: {
                    Integer toInt = ValueCasts.asInteger(value);
                    if (toInt == null) {
                        return null;
                    } else {
                        for (String entry : compatAttrs) {
                            // Example: with allowed values {"0","1","3","2"}, a value that casts
                            // to 2 matches the fourth entry and returns 2. A value of 5 matches
                            // none and reaches the length check, which returns null because the
                            // list is not empty.
                            if (Integer.parseInt(entry) == toInt.intValue()) {
                                return toInt;
                            }
                        }
                        return compatAttrs.length == 0 ? toInt : null;
                    }
                }
                case LONG: {
                    Long toLong = ValueCasts.asLong(value);
                    if (toLong == null) {
                        return null;
                    } else {
                        for (String entry : compatAttrs) {
                            if (Long.parseLong(entry) == toLong.longValue()) {
                                return toLong;
                            }
                        }
                        return compatAttrs.length == 0 ? toLong : null;
                    }
                }
                case FLOAT: {
                    Float toFloat = ValueCasts.asFloat(value);
                    if (toFloat == null) {
                        return null;
                    } else {
                        for (String entry : compatAttrs) {
                            // Compares with exact ==, so a float even one rounding step away from
                            // the parsed entry does not match.
                            if (Float.parseFloat(entry) == toFloat.floatValue()) {
                                return toFloat;
                            }
                        }
                        return compatAttrs.length == 0 ? toFloat : null;
                    }
                }
                case DOUBLE: {
                    Double toDouble = ValueCasts.asDouble(value);
                    if (toDouble == null) {
                        return null;
                    } else {
                        for (String entry : compatAttrs) {
                            if (Double.parseDouble(entry) == toDouble.doubleValue()) {
                                return toDouble;
                            }
                        }
                        return compatAttrs.length == 0 ? toDouble : null;
                    }
                }
                case BOOL: {
                    // Booleans ignore the allowed list and return whatever ValueCasts.asBoolean
                    // gives, including null.
                    return ValueCasts.asBoolean(value);
                }
                case STRING: {
                    String toString = ValueCasts.asString(value);
                    if (toString == null) {
                        return null;
                    } else {
                        for (String entry : compatAttrs) {
                            // String matching uses equals, so it is case-sensitive.
                            if (entry.equals(toString)) {
                                return toString;
                            }
                        }
                        return compatAttrs.length == 0 ? toString : null;
                    }
                }
                case JSON:
                case COLLECTION: {
                    // Only a JSONObject is converted; any other non-null value, such as a plain
                    // string, yields an immutable empty map.
                    if (value instanceof JSONObject) {
                        return JsonUtils.toMap((JSONObject)value);
                    } else {
                        return Collections.emptyMap();
                    }
                }
                case IMA: {
                    // List and map types skip the allowed-value check and delegate with the
                    // fallback type's class; a fallback of STRING gives String.class.
                    return ListConverter.convert(fallback.type, value);
                }
                case MA: {
                    return MapConverter.convert(fallback.type, value);
                }
            }
        }
        return null;
    }
}
