/* Stand-in for the platform's data types (kd.bos.algo): the long type and conversion of a value to it. */
package kd.bos.algo;

public abstract class DataType {
    public static final DataType LongType = new DataType() {
        @Override
        Object convert(Object value) {
            return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
    };

    abstract Object convert(Object value);

    /** The value in the type; null stays null. */
    public static Object convertValue(DataType type, Object value) {
        return value == null ? null : type.convert(value);
    }
}
