// Stand-in for xUtils 2's DbUtils: maps plain classes to SQLite tables made on first use, one
// column per declared field of a simple type. The field "id" is the key: a String id is the
// row's own key (save replaces the row with that id), a numeric id is assigned by the database
// and set back on the entity. Booleans are stored as 0/1; values always go in as parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores objects in SQLite by reflection: table() creates each class's table on first use,
 * fields() picks the columns, values() and read() convert rows, and create() shares one instance
 * per database name and application context.
 */
public class DbUtils {
	private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class, int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class);
	private static final Map<String, DbUtils> daos = new HashMap<String, DbUtils>();

	private final Context context;
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();
	private boolean allowTransaction = true;

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context.getApplicationContext();
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}

	private DbUtils(DaoConfig config) {
		context = config.context;
		// The configured dbVersion is never read, so raising it starts no upgrade, unlike xUtils,
		// which compares it with the stored version on create.
		db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(DaoConfig config) {
		DbUtils dao = daos.get(config.dbName);
		// A new application (a test host starts one per test) gets its own database.
		if (dao == null || dao.context != config.context) {
			dao = new DbUtils(config);
			daos.put(config.dbName, dao);
		}
		return dao;
	}

	public void configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
	}

	public void save(Object entity) throws DbException {
		try {
			insert(entity);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (allowTransaction) {
			db.beginTransaction();
		}
		try {
			for (Object entity : entities) {
				insert(entity);
			}
			if (allowTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (allowTransaction) {
				db.endTransaction();
			}
		}
	}

	public void update(Object entity) throws DbException {
		try {
			Class<?> type = table(entity.getClass());
			db.update(name(type), values(entity, false), "id = ?", new String[]{String.valueOf(idField(type).get(entity))});
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Object entity) throws DbException {
		try {
			Class<?> type = table(entity.getClass());
			db.delete(name(type), "id = ?", new String[]{String.valueOf(idField(type).get(entity))});
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> type, WhereBuilder where) throws DbException {
		try {
			db.delete(name(table(type)), where.getSql(), where.getArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> type) throws DbException {
		try {
			db.delete(name(table(type)), null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		return findAll(Selector.from(type));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		List<T> list = new ArrayList<T>();
		try {
			Class<?> type = table(selector.getEntityType());
			WhereBuilder where = selector.getWhere();
			Cursor c = db.rawQuery("SELECT * FROM " + name(type) + selector.getClauses(),
					where == null ? null : where.getArgs());
			try {
				while (c.moveToNext()) {
					list.add((T) read(type, c));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return list;
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	private void insert(Object entity) throws Exception {
		Class<?> type = table(entity.getClass());
		Field id = idField(type);
		boolean autoId = id != null && id.getType() != String.class;
		// Uses REPLACE and writes numeric ids back, so saving an existing id overwrites that row;
		// xUtils's save inserts plainly and only saveBindingId sets the id.
		long rowId = db.insertWithOnConflict(name(type), null, values(entity, !autoId), SQLiteDatabase.CONFLICT_REPLACE);
		if (autoId) {
			if (id.getType() == int.class || id.getType() == Integer.class) {
				id.set(entity, (int) rowId);
			} else {
				id.set(entity, rowId);
			}
		}
	}

	/** Creates the table of the class on its first use by this DbUtils. */
	private Class<?> table(Class<?> type) {
		if (tables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name(type)).append(" (");
			String sep = "";
			for (Field f : fields(type)) {
				Class<?> t = f.getType();
				sql.append(sep).append(f.getName()).append(' ');
				if (f.getName().equals("id")) {
					sql.append(t == String.class ? "TEXT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT");
				} else {
					sql.append(t == String.class ? "TEXT" : isReal(t) ? "REAL" : "INTEGER");
				}
				sep = ", ";
			}
			db.execSQL(sql.append(')').toString());
		}
		return type;
	}

	private static String name(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static boolean isReal(Class<?> t) {
		return t == float.class || t == Float.class || t == double.class || t == Double.class;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Fields of other types, such as Date or byte[], are silently left out here, while
			// xUtils converts them.
			if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && TYPES.contains(f.getType())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field idField(Class<?> type) {
		for (Field f : fields(type)) {
			if (f.getName().equals("id")) {
				return f;
			}
		}
		return null;
	}

	private static ContentValues values(Object entity, boolean withId) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			if (!withId && f.getName().equals("id")) {
				continue;
			}
			Object v = f.get(entity);
			if (v instanceof Boolean) {
				v = (Boolean) v ? 1 : 0;
			}
			if (v == null) {
				values.putNull(f.getName());
			} else if (v instanceof String) {
				values.put(f.getName(), (String) v);
			} else if (v instanceof Double || v instanceof Float) {
				values.put(f.getName(), ((Number) v).doubleValue());
			} else {
				values.put(f.getName(), ((Number) v).longValue());
			}
		}
		return values;
	}

	private static Object read(Class<?> type, Cursor c) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object entity = constructor.newInstance();
		for (Field f : fields(type)) {
			int i = c.getColumnIndex(f.getName());
			if (i < 0 || c.isNull(i)) {
				continue;
			}
			Class<?> t = f.getType();
			if (t == String.class) {
				f.set(entity, c.getString(i));
			} else if (t == int.class || t == Integer.class) {
				f.set(entity, c.getInt(i));
			} else if (t == long.class || t == Long.class) {
				f.set(entity, c.getLong(i));
			} else if (t == boolean.class || t == Boolean.class) {
				f.set(entity, c.getInt(i) != 0);
			} else if (t == float.class || t == Float.class) {
				f.set(entity, c.getFloat(i));
			} else {
				f.set(entity, c.getDouble(i));
			}
		}
		return entity;
	}
}
