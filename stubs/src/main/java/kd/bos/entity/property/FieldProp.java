/*
 * Stand-in for the platform's field property (kd.bos.entity.property): one column of an entity, with the Java type
 * its values are stored as and the conversion of a value to that type.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final Class<?> type;

    public FieldProp(String name, String alias, Class<?> type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return type;
    }

    /** The SQL column type of the property, with the default a new row takes. */
    public String getSqlType() {
        if (type == Long.class) {
            return "BIGINT DEFAULT 0 NOT NULL";
        } else if (type == Integer.class) {
            return "INT DEFAULT 0 NOT NULL";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(23,10) DEFAULT 0 NOT NULL";
        } else if (type == Boolean.class) {
            return "BOOLEAN DEFAULT FALSE NOT NULL";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT '' NOT NULL";
    }

    /** The value converted to the property's type, as it is written to the database. */
    public Object toDbValue(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        if (type == Long.class) {
            return v instanceof Number ? (Object) ((Number) v).longValue() : (s.isEmpty() ? 0L : Long.parseLong(s));
        } else if (type == Integer.class) {
            return v instanceof Number ? (Object) ((Number) v).intValue() : (s.isEmpty() ? 0 : Integer.parseInt(s));
        } else if (type == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (type == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (type == Date.class) {
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            } else if (v instanceof Number) {
                return new Timestamp(((Number) v).longValue());
            }
            return s.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()) : Timestamp.valueOf(s);
        }
        return s;
    }
}
