/*
 * Stands in for Realm (io.realm, which runs only on Android devices): a query over one class of
 * stored objects. Part of a small in-memory replacement: conditions read the named fields.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return where(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return where(fieldName, v -> !sameNumber(v, value));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The largest value of the numeric field among the matches, or null when there are none. */
    public Number max(String fieldName) {
        Field field = field(fieldName);
        Number max = null;
        for (E row : rows()) {
            Number value = (Number) read(field, row);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    List<E> rows() {
        return realm.select(clazz, row -> {
            for (Predicate<E> condition : conditions) {
                if (!condition.test(row)) {
                    return false;
                }
            }
            return true;
        });
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        final Field field = field(fieldName);
        conditions.add(row -> test.test(read(field, row)));
        return this;
    }

    private static boolean sameNumber(Object stored, Long value) {
        if (stored instanceof Number && value != null) {
            return ((Number) stored).longValue() == value;
        }
        return Objects.equals(stored, value);
    }

    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
