/*
 * Stand-in for the platform's metadata cache (kd.bos.entity). The entities, their tables and fields come from the
 * metadata file entity-metadata.json on the class path; the tables are created in the stand-in database on first use.
 * Field types: long, int, decimal, string, date, boolean. A column is "f" + the field name unless "columns" names it.
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = load();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entityName);
        }
        return type;
    }

    /** The type of "entity" or of the entry "entity.entry". */
    public static EntityType getEntityOrEntryType(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return getDataEntityType(name);
        }
        EntityType entry = getDataEntityType(name.substring(0, dot)).getEntries().get(name.substring(dot + 1));
        if (entry == null) {
            throw new IllegalArgumentException("unknown entry: " + name);
        }
        return entry;
    }

    private static Map<String, MainEntityType> load() {
        JSONObject all;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.json")) {
            all = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entity-metadata.json", e);
        }
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        for (String name : all.keySet()) {
            JSONObject def = all.getJSONObject(name);
            MainEntityType type = new MainEntityType(name, def.getString("alias"));
            addFields(type, def);
            createTable(type, "fid BIGINT PRIMARY KEY");
            JSONObject entries = def.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entryDef = entries.getJSONObject(key);
                    EntityType entry = new EntityType(key, entryDef.getString("alias"));
                    addFields(entry, entryDef);
                    createTable(entry, "fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0 NOT NULL, fseq INT DEFAULT 0 NOT NULL");
                    type.getEntries().put(key, entry);
                }
            }
            types.put(name, type);
        }
        return types;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void addFields(EntityType type, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        JSONObject columns = def.getJSONObject("columns");
        for (String field : fields.keySet()) {
            String column = columns == null ? null : columns.getString(field);
            type.getProperties().add(new FieldProp(field, column == null ? "f" + field : column, javaType(fields.getString(field))));
        }
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            case "string":
                return String.class;
            default:
                throw new IllegalArgumentException("unknown field type: " + type);
        }
    }

    private static void createTable(EntityType type, String keyColumns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getAlias()).append(" (").append(keyColumns);
        for (IDataEntityProperty p : type.getProperties()) {
            sql.append(", ").append(p.getAlias()).append(' ').append(((FieldProp) p).getSqlType());
        }
        DB.execute(null, sql.append(')').toString(), new Object[0]);
    }
}
