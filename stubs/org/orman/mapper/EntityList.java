package org.orman.mapper;

import org.orman.mapper.annotation.OneToMany;
import org.orman.sql.Query;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): the children of a
 * @OneToMany field, i.e. the rows of the child table whose onField column holds the holder's id
 * (read on first use, in id order). add() points the child at the holder and stores it (the
 * given object replaces a listed one with the same id); remove, removeAll and clear delete the
 * child rows. The elements are not serialized: after travelling in
 * an Intent the list is read again from the database.
 */
public class EntityList<H, T> extends AbstractList<T> implements Serializable {
    private final Class<H> holderType;
    private final Class<T> targetType;
    private final H holder;
    private transient List<T> items;
    private transient boolean loaded;
    private transient java.lang.reflect.Field backField;

    public EntityList(Class<H> holderType, Class<T> targetType, H holder) {
        this.holderType = holderType;
        this.targetType = targetType;
        this.holder = holder;
    }

    /** Reads the children again from the database on next use. */
    public void refreshList() {
        items = null;
        loaded = false;
    }

    @Override
    public T get(int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public void add(int index, T child) {
        if (child == null) {
            return;
        }
        items();
        attach(index, child);
        modCount++;
    }

    @Override
    public T remove(int index) {
        T child = items().remove(index);
        modCount++;
        ((Model<?>) child).delete();
        return child;
    }

    /** Children added while the holder had no id are stored once it has one. */
    private List<T> items() {
        if (items == null) {
            items = new ArrayList<T>();
        }
        long holderId = MappingSession.getEntity(holderType).getId(holder);
        if (!loaded && holderId != 0) {
            List<T> pending = items;
            Entity child = MappingSession.getEntity(targetType);
            items = Model.fetchQuery(new Query("SELECT * FROM " + child.table + " WHERE "
                    + PhysicalNamingPolicy.physicalName(backField().getName()) + " = ? ORDER BY " + child.id.column,
                    new Object[]{holderId}), targetType, holder);
            loaded = true;
            for (T t : pending) {
                attach(items.size(), t);
            }
        }
        return items;
    }

    private void attach(int index, T child) {
        java.lang.reflect.Field back = backField();
        try {
            if (back.getType().isInstance(holder)) {
                back.set(child, holder);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Entity entity = MappingSession.getEntity(targetType);
        if (loaded) {
            if (entity.getId(child) == 0) {
                ((Model<?>) child).insert();
            } else {
                ((Model<?>) child).update();
            }
        }
        long id = entity.getId(child);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == child || (id != 0 && entity.getId(items.get(i)) == id)) {
                items.set(i, child);
                return;
            }
        }
        items.add(Math.min(index, items.size()), child);
    }

    /** The child's field named by @OneToMany(onField), else its field of the holder's type. */
    private java.lang.reflect.Field backField() {
        if (backField != null) {
            return backField;
        }
        String onField = null;
        for (java.lang.reflect.Field f : holderType.getDeclaredFields()) {
            OneToMany annotation = f.getAnnotation(OneToMany.class);
            try {
                f.setAccessible(true);
                if (annotation != null && f.get(holder) == this) {
                    onField = annotation.onField();
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        for (Class<?> k = targetType; k != null && backField == null; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (onField != null ? f.getName().equals(onField) : f.getType() == holderType) {
                    f.setAccessible(true);
                    backField = f;
                    break;
                }
            }
        }
        if (backField == null) {
            throw new IllegalStateException(targetType.getName() + " has no field pointing to " + holderType.getName());
        }
        return backField;
    }
}
