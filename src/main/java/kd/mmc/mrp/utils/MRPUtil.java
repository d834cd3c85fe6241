package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Conversions shared by the calculation.
 */
public class MRPUtil {

    /**
     * The value converted to the type of the default (Long, Integer, BigDecimal, String, Boolean or Date); the default
     * when the value is null or blank.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        if (value == null || defaultValue.getClass().isInstance(value)) {
            return value == null ? defaultValue : (T) value;
        }
        Class<?> type = defaultValue.getClass();
        if (type == String.class) {
            return (T) (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        Object result;
        if (type == Boolean.class) {
            result = value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (type == BigDecimal.class) {
            result = new BigDecimal(s);
        } else if (type == Date.class) {
            result = new Date(toNumber(value, s).longValue());
        } else if (type == Long.class) {
            result = toNumber(value, s).longValue();
        } else if (type == Integer.class) {
            result = toNumber(value, s).intValue();
        } else {
            throw new IllegalArgumentException("cannot convert to " + type.getName());
        }
        return (T) result;
    }

    private static Number toNumber(Object value, String s) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return new BigDecimal(s);
    }

    public static Set<Long> setStringParseLong(Set<String> values) {
        Set<Long> result = new HashSet<>(values.size());
        for (String v : values) {
            result.add(Long.parseLong(v));
        }
        return result;
    }
}
