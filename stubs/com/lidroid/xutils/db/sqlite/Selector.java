// Stand-in for xUtils 2's Selector: the table, WHERE, ORDER BY and LIMIT of a DbUtils query.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector and(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = column + (desc ? " DESC" : "");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhere() {
		return where;
	}

	/** The clauses after "SELECT * FROM table"; the values are in getWhere().getArgs(). */
	public String getClauses() {
		return (where == null ? "" : " WHERE " + where.getSql())
				+ (orderBy == null ? "" : " ORDER BY " + orderBy)
				+ (limit > 0 ? " LIMIT " + limit : "");
	}
}
