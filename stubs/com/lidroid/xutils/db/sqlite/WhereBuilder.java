// Stand-in for xUtils 2's WhereBuilder: a WHERE clause of "column op ?" terms joined by AND, with
// the values kept apart as bound arguments.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
	final StringBuilder sql = new StringBuilder();
	final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append(column).append(' ').append(op).append(" ?");
		args.add(String.valueOf(value));
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}
}
