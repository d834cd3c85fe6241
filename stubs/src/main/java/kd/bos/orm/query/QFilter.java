/*
 * Stand-in for the platform's query filter (kd.bos.orm.query). A filter keeps its value by reference, so elements
 * added to a collection after the filter was built are seen by later queries; and() and or() add to the filter in
 * place, and a.and(b).or(c) reads (a AND b) OR c.
 * It becomes a WHERE clause with ? parameters.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter {
    private static final List<String> COMPARE_OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like");
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray and = new JSONArray();
        for (QFilter f : ands) {
            and.add(f.toJson());
        }
        json.put("and", and);
        JSONArray or = new JSONArray();
        for (QFilter f : ors) {
            or.add(f.toJson());
        }
        json.put("or", or);
        return json;
    }

    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray and = json.getJSONArray("and");
        for (int i = 0; and != null && i < and.size(); i++) {
            filter.and(fromJson(and.getJSONObject(i)));
        }
        JSONArray or = json.getJSONArray("or");
        for (int i = 0; or != null && i < or.size(); i++) {
            filter.or(fromJson(or.getJSONObject(i)));
        }
        return filter;
    }

    /** The condition as SQL; columnOf maps a property to its column, params collects the values in order. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String op = cp.trim().toLowerCase(Locale.ENGLISH);
        String column = columnOf.apply(property);
        StringBuilder sql = new StringBuilder("(");
        if ("in".equals(op) || "not in".equals(op)) {
            List<Object> values = valueList();
            if (values.isEmpty()) {
                sql.append("in".equals(op) ? "1=0" : "1=1");
            } else {
                sql.append(column).append(' ').append(op).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(values.get(i));
                }
                sql.append(')');
            }
        } else if (COMPARE_OPS.contains(op)) {
            sql.append(column).append(' ').append(op).append(" ?");
            params.add(value);
        } else {
            // This stub supports only "in", "not in" and the listed comparisons, so operators that
            // the platform's filter accepts, such as "is null", "is not null" or "not like", throw
            // here instead.
            throw new IllegalArgumentException("unsupported filter operator: '" + cp + "'");
        }
        for (QFilter f : ands) {
            sql.append(" AND ").append(f.toSql(columnOf, params));
        }
        for (QFilter f : ors) {
            sql.append(" OR ").append(f.toSql(columnOf, params));
        }
        return sql.append(')').toString();
    }

    private List<Object> valueList() {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }
}
