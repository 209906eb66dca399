// Stand-in for xUtils 2's DbException: what DbUtils throws when SQLite or the mapping fails.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
