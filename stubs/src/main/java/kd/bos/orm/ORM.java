/*
 * Stand-in for the platform's ORM (kd.bos.orm) over the stand-in database. Property paths: "field" is a header
 * field or, when the header has none, an entry field; "entry.field" an entry field ("entry.id" and "entry.seq" the
 * entry row's id and sequence); "id" the header id.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new empty object of "entity", or an entry row of "entity.entry". */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getEntityOrEntryType(entityName));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> joins = new LinkedHashMap<>();
        List<String> labels = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String label = parts[parts.length - 1];
            select.append(select.length() == 0 ? "" : ", ").append(column(type, parts[0], joins))
                    .append(" AS \"").append(label).append('"');
            labels.add(label);
        }
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, joins, params);
        StringBuilder order = new StringBuilder();
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(type, parts[0], joins))
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        String sql = "SELECT " + select + from(type, joins) + where + order;
        return DB.queryDataSet(algoKey, null, sql, params.toArray(), labels.toArray(new String[0]));
    }

    /** The first object the filters match, with its entry rows, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> joins = new LinkedHashMap<>();
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, joins, params);
        try (DataSet ids = DB.queryDataSet("ORM.queryOne", null, "SELECT h.fid" + from(type, joins) + where + " ORDER BY h.fid",
                params.toArray(), new String[]{"id"})) {
            return ids.hasNext() ? load(type, ids.next().getLong("id")) : null;
        }
    }

    /** Saves the objects with their entry rows, replacing any stored object of the same id. */
    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            if (obj.getLong("id") != 0L) {
                delete(type, new Object[]{obj.getLong("id")});
            }
            insert(type, obj);
        }
    }

    /** Inserts the new objects with their entry rows; an object or entry row without an id gets one. */
    public void insert(List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            insert((MainEntityType) obj.getDataEntityType(), obj);
        }
    }

    private void insert(MainEntityType type, DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        insertRow(type, obj, "fid", id, null);
        for (Map.Entry<String, EntityType> entry : type.getEntries().entrySet()) {
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getKey())) {
                long entryId = row.getLong("id");
                if (entryId == 0L) {
                    entryId = ID.genLongId();
                    row.set("id", entryId);
                }
                row.set("seq", ++seq);
                insertRow(entry.getValue(), row, "fentryid", entryId, new Object[]{id, seq});
            }
        }
    }

    /** As many new ids as asked for, for rows of the type. */
    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    /** Deletes the objects of those ids with their entry rows. */
    public void delete(MainEntityType type, Object[] pks) {
        List<Object[]> params = new ArrayList<>();
        for (Object pk : pks) {
            params.add(new Object[]{pk});
        }
        if (params.isEmpty()) {
            return;
        }
        DB.executeBatch(null, "DELETE FROM " + type.getAlias() + " WHERE fid = ?", params);
        for (EntityType entry : type.getEntries().values()) {
            DB.executeBatch(null, "DELETE FROM " + entry.getAlias() + " WHERE fid = ?", params);
        }
    }

    private void insertRow(EntityType type, DynamicObject obj, String keyColumn, long key, Object[] parentAndSeq) {
        StringBuilder cols = new StringBuilder(keyColumn);
        List<Object> values = new ArrayList<>();
        values.add(key);
        if (parentAndSeq != null) {
            cols.append(", fid, fseq");
            values.add(parentAndSeq[0]);
            values.add(parentAndSeq[1]);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = obj.get(p.getName());
            if (v != null) {
                cols.append(", ").append(p.getAlias());
                values.add(((FieldProp) p).toDbValue(v));
            }
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < values.size(); i++) {
            marks.append(", ?");
        }
        DB.execute(null, "INSERT INTO " + type.getAlias() + " (" + cols + ") VALUES (" + marks + ")", values.toArray());
    }

    private DynamicObject load(MainEntityType type, long id) {
        DynamicObject obj = new DynamicObject(type);
        if (!readRows(type, "fid", "fid", id, obj, null)) {
            return null;
        }
        for (Map.Entry<String, EntityType> entry : type.getEntries().entrySet()) {
            readRows(entry.getValue(), "fentryid", "fid", id, null, obj.getDynamicObjectCollection(entry.getKey()));
        }
        return obj;
    }

    private boolean readRows(EntityType type, String keyColumn, String byColumn, long id, DynamicObject into, List<DynamicObject> rows) {
        List<String> labels = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn);
        labels.add("id");
        if (rows != null) {
            sql.append(", fseq");
            labels.add("seq");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            sql.append(", ").append(p.getAlias());
            labels.add(p.getName());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(byColumn).append(" = ? ORDER BY ").append(keyColumn);
        boolean found = false;
        try (DataSet ds = DB.queryDataSet("ORM.load", null, sql.toString(), new Object[]{id}, labels.toArray(new String[0]))) {
            for (Row r : ds) {
                DynamicObject obj = into != null ? into : new DynamicObject(type);
                for (String label : labels) {
                    obj.set(label, r.get(label));
                }
                if (rows != null) {
                    rows.add(obj);
                }
                found = true;
            }
        }
        return found;
    }

    private String where(MainEntityType type, QFilter[] filters, Map<String, EntityType> joins, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(filters[i].toSql(p -> column(type, p, joins), params));
            }
        }
        return where.toString();
    }

    private String from(MainEntityType type, Map<String, EntityType> joins) {
        StringBuilder from = new StringBuilder(" FROM ").append(type.getAlias()).append(" h");
        for (Map.Entry<String, EntityType> join : joins.entrySet()) {
            String alias = "e_" + join.getKey();
            from.append(" LEFT JOIN ").append(join.getValue().getAlias()).append(' ').append(alias)
                    .append(" ON ").append(alias).append(".fid = h.fid");
        }
        return from.toString();
    }

    private String column(MainEntityType type, String path, Map<String, EntityType> joins) {
        String p = path.trim().toLowerCase(Locale.ENGLISH);
        int dot = p.indexOf('.');
        if (dot > 0 && type.getEntries().containsKey(p.substring(0, dot))) {
            String key = p.substring(0, dot);
            joins.put(key, type.getEntries().get(key));
            return entryColumn(key, type.getEntries().get(key), p.substring(dot + 1), path);
        }
        if ("id".equals(p)) {
            return "h.fid";
        }
        IDataEntityProperty prop = property(type, p);
        if (prop != null) {
            return "h." + prop.getAlias();
        }
        for (Map.Entry<String, EntityType> entry : type.getEntries().entrySet()) {
            if (property(entry.getValue(), p) != null) {
                joins.put(entry.getKey(), entry.getValue());
                return entryColumn(entry.getKey(), entry.getValue(), p, path);
            }
        }
        throw new IllegalArgumentException("unknown property '" + path + "' of " + type.getName());
    }

    private String entryColumn(String key, EntityType entry, String field, String path) {
        if ("id".equals(field)) {
            return "e_" + key + ".fentryid";
        } else if ("seq".equals(field)) {
            return "e_" + key + ".fseq";
        }
        IDataEntityProperty prop = property(entry, field);
        if (prop == null) {
            throw new IllegalArgumentException("unknown property '" + path + "'");
        }
        return "e_" + key + "." + prop.getAlias();
    }

    /** The property of that name, or of the reference it names with the "_id" suffix. */
    private IDataEntityProperty property(EntityType type, String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null && name.endsWith("_id")) {
            prop = type.getProperties().get(name.substring(0, name.length() - 3));
        }
        return prop;
    }
}
