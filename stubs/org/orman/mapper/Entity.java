package org.orman.mapper;

import org.orman.mapper.annotation.PrimaryKey;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): the table of an entity
 * class and its columns (every stored field, superclass fields first, in declaration order).
 */
public class Entity {
    final Class<?> type;
    final String table;
    final List<Field> fields = new ArrayList<Field>();
    Field id;
    private boolean autoIncrement = true;

    Entity(Class<?> type, PhysicalNamingPolicy policy) {
        this.type = type;
        this.table = policy.tableName(type);
        for (Class<?> k = type; k != null && k != Model.class && k != Object.class; k = k.getSuperclass()) {
            List<Field> own = new ArrayList<Field>();
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                Field column = Field.of(f);
                if (column == null) {
                    continue;
                }
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                if (pk != null || (id == null && f.getName().equals("id"))) {
                    id = column;
                    autoIncrement = pk == null || pk.autoIncrement();
                }
                own.add(column);
            }
            fields.addAll(0, own);
        }
    }

    public String getGeneratedName() {
        return table;
    }

    /** The column of the Java field with this name, or null. */
    public Field getFieldByName(String javaName) {
        for (Field f : fields) {
            if (f.name.equals(javaName)) {
                return f;
            }
        }
        return null;
    }

    /** The id of an instance of this entity, 0 when it was never stored. */
    public long getId(Object instance) {
        Object v = id.get(instance);
        return v == null ? 0 : (Long) v;
    }

    void setId(Object instance, long value) {
        try {
            Class<?> t = id.field.getType();
            id.field.set(instance, (t == int.class || t == Integer.class) ? (Object) (int) value : (Object) value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    Object newInstance() {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    String createTableSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            sb.append(i > 0 ? ", " : "").append(f.column).append(" ").append(f.sqlType());
            if (f == id) {
                sb.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        return sb.append(")").toString();
    }
}
