/*
 * Wraps an app-private SQLite database and fills one-to-many relations by reflection.
 * loadOneToMany reads the owner's primary key, finds each @OneToMany field whose type is
 * OneToManyLazyLoader, and queries the child table for rows whose link column equals that key.
 * Each row becomes an object by matching cursor columns to field or column names. The static
 * helpers share one naming rule for tables and columns and walk the superclass chain, so inherited
 * fields count like declared ones. Reflection failures are rethrown as DbException.
 */
package com.cyderix.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyderix.common.annotation.sqlite.Id;
import com.cyderix.common.annotation.sqlite.ManyToOne;
import com.cyderix.common.annotation.sqlite.OneToMany;
import com.cyderix.common.annotation.sqlite.Property;
import com.cyderix.common.annotation.sqlite.Table;
import com.cyderix.common.annotation.sqlite.Transient;
import com.cyderix.common.db.sqlite.OneToManyLazyLoader;
import com.cyderix.common.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite 数据库 目前只提供一对多的延迟加载.
 * 
 * <p>
 * 表名取 @Table(name), 没有时用类名; 列名取 @Id/@Property 的 column, 没有时用字段名.
 */
public class MarsDb {

    private final SQLiteDatabase db;

    private MarsDb(SQLiteDatabase db) {
	this.db = db;
    }

    /**
     * 打开 (没有时创建) 应用私有的数据库
     */
    public static MarsDb create(Context context, String dbName) {
	// The database file is opened with MODE_PRIVATE and no custom cursor factory, so queries
	// return the default cursors.
	return new MarsDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public SQLiteDatabase getDb() {
	return db;
    }

    /**
     * 加载 entity 的一对多数据: 对 findClass 中的每个类, 找到 entity 中 @OneToMany 的 OneToManyLazyLoader&lt;T, 该类&gt;
     * 字段, 按 manyColumn = entity 的 @Id 查询, 结果交给该 loader 的 setList.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T loadOneToMany(T entity, Class<T> clazz, Class<?>... findClass) {
	// A null entity or a null findClass array returns the entity unchanged, without touching the
	// database.
	if (entity == null || findClass == null) {
	    return entity;
	}
	// getIdValue throws DbException when the class has no id field. A null key value means there
	// is nothing to link, so the entity is returned as is.
	Object id = getIdValue(entity, clazz);
	if (id == null) {
	    return entity;
	}
	for (Field field : getAllFields(clazz)) {
	    OneToMany oneToMany = field.getAnnotation(OneToMany.class);
	    if (oneToMany == null || !OneToManyLazyLoader.class.isAssignableFrom(field.getType())) {
		continue;
	    }
	    // This is null when the field's generic type is raw or its second argument is not a plain
	    // class; such a field then matches the first non-null class in findClass.
	    Class<?> itemClass = getListItemClass(field);
	    for (Class<?> find : findClass) {
		// With a known item class, only that exact class is queried. For example, for a loader
		// typed <Order, Item> and findClass {User, Item}, User is skipped and Item is loaded.
		if (find == null || (itemClass != null && itemClass != find)) {
		    continue;
		}
		List list = findAllByColumn(find, oneToMany.manyColumn(), id);
		try {
		    field.setAccessible(true);
		    // An existing loader is reused and only receives the new list. A null field gets a
		    // fresh loader bound to this entity, its class, the item class and this MarsDb.
		    OneToManyLazyLoader loader = (OneToManyLazyLoader) field.get(entity);
		    if (loader == null) {
			loader = new OneToManyLazyLoader(entity, clazz, find, this);
			field.set(entity, loader);
		    }
		    loader.setList(list);
		} catch (IllegalAccessException e) {
		    throw new DbException(e.toString());
		}
		// Each field is filled from at most one class in findClass.
		break;
	    }
	}
	return entity;
    }

    private <M> List<M> findAllByColumn(Class<M> itemClass, String column, Object value) {
	List<M> list = new ArrayList<M>();
	String sql = "SELECT * FROM " + getTableName(itemClass) + " WHERE " + column + " = ?";
	// The key is bound as text through String.valueOf, so a numeric id 7 is passed as "7".
	Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(value) });
	try {
	    while (cursor.moveToNext()) {
		list.add(toEntity(cursor, itemClass));
	    }
	} finally {
	    // The cursor is closed in finally, so a DbException thrown by toEntity does not leave it
	    // open.
	    cursor.close();
	}
	return list;
    }

    private <M> M toEntity(Cursor cursor, Class<M> itemClass) {
	try {
	    // The item class needs a no-argument constructor, of any visibility; a class without one
	    // fails with DbException.
	    java.lang.reflect.Constructor<M> constructor = itemClass.getDeclaredConstructor();
	    constructor.setAccessible(true);
	    M item = constructor.newInstance();
	    for (Field field : getAllFields(itemClass)) {
		if (isTransient(field)) {
		    continue;
		}
		int index = cursor.getColumnIndex(getColumnName(field));
		// A column missing from the result, or holding SQL NULL, leaves the field at its
		// constructor value.
		if (index < 0 || cursor.isNull(index)) {
		    continue;
		}
		// readValue returns null for unsupported field types, so those fields are skipped as well.
		Object value = readValue(cursor, index, field.getType());
		if (value != null) {
		    field.setAccessible(true);
		    field.set(item, value);
		}
	    }
	    return item;
	} catch (Exception e) {
	    throw new DbException(itemClass.getName() + ": " + e);
	}
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
	if (type == String.class) {
	    return cursor.getString(index);
	} else if (type == int.class || type == Integer.class) {
	    return cursor.getInt(index);
	} else if (type == long.class || type == Long.class) {
	    return cursor.getLong(index);
	} else if (type == short.class || type == Short.class) {
	    return cursor.getShort(index);
	} else if (type == float.class || type == Float.class) {
	    return cursor.getFloat(index);
	} else if (type == double.class || type == Double.class) {
	    return cursor.getDouble(index);
	} else if (type == boolean.class || type == Boolean.class) {
	    // Booleans are stored as integers, and any non-zero value reads as true.
	    return cursor.getInt(index) != 0;
	} else if (type == byte[].class) {
	    return cursor.getBlob(index);
	} else if (type == Date.class) {
	    // Dates are read as a count of milliseconds since the epoch.
	    return new Date(cursor.getLong(index));
	}
	return null;
    }

    /**
     * 不映射到列的字段: static/transient, @Transient, 关系字段
     */
    private static boolean isTransient(Field field) {
	int modifiers = field.getModifiers();
	// Relation fields are excluded because their data comes from other tables, not from this row's
	// columns.
	return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
		|| field.getAnnotation(Transient.class) != null
		|| field.getAnnotation(ManyToOne.class) != null
		|| field.getAnnotation(OneToMany.class) != null;
    }

    private static String getTableName(Class<?> clazz) {
	Table table = clazz.getAnnotation(Table.class);
	return table != null ? table.name() : clazz.getSimpleName();
    }

    private static String getColumnName(Field field) {
	Id id = field.getAnnotation(Id.class);
	// An annotation with an empty column falls through to the next rule, which ends with the field
	// name.
	if (id != null && id.column().length() > 0) {
	    return id.column();
	}
	Property property = field.getAnnotation(Property.class);
	if (property != null && property.column().length() > 0) {
	    return property.column();
	}
	return field.getName();
    }

    /**
     * 主键值: @Id 字段, 没有时用名为 id 或 _id 的字段
     */
    private static Object getIdValue(Object entity, Class<?> clazz) {
	Field idField = null;
	// Fields are scanned subclass first. An @Id anywhere wins and stops the scan; otherwise the
	// first field named id or _id is kept.
	for (Field field : getAllFields(clazz)) {
	    if (field.getAnnotation(Id.class) != null) {
		idField = field;
		break;
	    }
	    if (idField == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
		idField = field;
	    }
	}
	if (idField == null) {
	    throw new DbException(clazz.getName() + " has no id field");
	}
	try {
	    idField.setAccessible(true);
	    return idField.get(entity);
	} catch (IllegalAccessException e) {
	    throw new DbException(e.toString());
	}
    }

    /**
     * OneToManyLazyLoader&lt;O, M&gt; 字段中的 M
     */
    private static Class<?> getListItemClass(Field field) {
	Type type = field.getGenericType();
	if (type instanceof ParameterizedType) {
	    Type[] args = ((ParameterizedType) type).getActualTypeArguments();
	    // Expects exactly two type arguments and takes the second, which is the item class.
	    if (args.length == 2 && args[1] instanceof Class) {
		return (Class<?>) args[1];
	    }
	}
	return null;
    }

    private static List<Field> getAllFields(Class<?> clazz) {
	List<Field> fields = new ArrayList<Field>();
	// The walk stops before Object, and a subclass's fields come before those of its superclasses.
	for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
	    for (Field field : c.getDeclaredFields()) {
		fields.add(field);
	    }
	}
	return fields;
    }
}
