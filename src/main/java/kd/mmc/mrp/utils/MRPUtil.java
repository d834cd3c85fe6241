package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions shared by the calculation.
 */
public class MRPUtil {
    /** The exception codes that keep a requirement out of balancing: an invalid BOM (87), no material plan info
     * (90), an internal part supplied by its own org (91), no manufacturing strategy (95), a phantom part (112). */
    private static final List<String> BLOCKING_EXCEPTIONS = Arrays.asList("87", "90", "91", "95", "112");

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

    /** The value as a BigDecimal; null for null. */
    public static BigDecimal toBigDecimal(Object value) {
        return value == null ? null : convert(value, BigDecimal.ZERO);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return a.multiply(b);
    }

    /** The message appended to a row's exception message. */
    public static String appendExceptionMsg(Object oldMsg, String msg) {
        String old = oldMsg == null ? "" : oldMsg.toString();
        return old.isEmpty() ? msg : old + ";" + msg;
    }

    /** The code appended to a row's exception numbers, which are separated by commas. */
    public static String appendExceptionNumber(Object oldNumbers, String code) {
        String old = oldNumbers == null ? "" : oldNumbers.toString();
        return old.isEmpty() ? code : old + "," + code;
    }

    /** Whether the exception numbers hold a code that keeps the requirement out of balancing. */
    public static boolean hasException(String exceptionNumbers) {
        for (String code : exceptionNumbers.split(",")) {
            if (BLOCKING_EXCEPTIONS.contains(code.trim())) {
                return true;
            }
        }
        return false;
    }

    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
