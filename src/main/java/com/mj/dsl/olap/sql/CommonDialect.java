package com.mj.dsl.olap.sql;

import com.mj.dsl.util.SqlUtil;

import java.util.Map;

/**
 * What the dialects share, and the defaults they override where their database differs.
 */
public abstract class CommonDialect implements Dialect {

	/**
	 * Type codes 2 and 3 (numbers) are written as they are, others as quoted strings with each
	 * quote doubled; null gives NULL.
	 */
	public String quoteValue(int type, String value) {
		if (value == null) {
			return "NULL";
		}
		if (type == 2 || type == 3) {
			return value;
		}
		return SqlUtil.singleQuoteString(value);
	}

	/**
	 * No limit clause: the caller caps the rows itself.
	 */
	public String limit(int offset, int limit) {
		return null;
	}

	/**
	 * No size and row-count queries.
	 */
	public String[] getShowTableCountAndSizeSql() {
		return new String[0];
	}

	/**
	 * No index lookup.
	 */
	public String getIndexExistSql(String table, String indexName) {
		return null;
	}

	public boolean needSchemaPattern() {
		return false;
	}

	public boolean needCaseSensitive() {
		return false;
	}

	public int getSqlMode() {
		return 1;
	}

	public boolean allowsJoinOn() {
		return true;
	}

	public boolean allowsAs() {
		return true;
	}

	public boolean allowsFromQuery() {
		return true;
	}

	public boolean allowsSubQueryAs() {
		return true;
	}

	public boolean requiresGroupByAlias() {
		return false;
	}

	/**
	 * A name that is a plain identifier (letters, digits, underscore) is written as it is, so
	 * databases that fold case still find it; any other name is quoted, with backticks for MySQL
	 * and Hive and double quotes for the others.
	 */
	public String quoteIdentifier(String name) {
		StringBuilder buf = new StringBuilder();
		quoteIdentifier(name, buf);
		return buf.toString();
	}

	public void quoteIdentifier(String name, StringBuilder buf) {
		if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			buf.append(name);
			return;
		}
		String driver = driverClass();
		String quote = "\"";
		if (driver.contains("mysql") || driver.contains("hive")) {
			quote = "`";
		}
		buf.append(quote).append(name.replace(quote, quote + quote)).append(quote);
	}

	public void quoteIdentifier(StringBuilder buf, String... names) {
		boolean first = true;
		for (String name : names) {
			if (name == null) {
				continue;
			}
			if (!first) {
				buf.append('.');
			}
			quoteIdentifier(name, buf);
			first = false;
		}
	}

	/**
	 * A nullable expression is first ordered by whether it is null, so nulls come last (or first)
	 * whatever the database's own order of nulls.
	 */
	public String generateOrderItem(String expr, boolean nullable, boolean ascending,
			boolean collateNullsLast) {
		String order = ascending ? expr + " ASC" : expr + " DESC";
		if (!nullable) {
			return order;
		}
		int nullRank = collateNullsLast ? 1 : 0;
		return "CASE WHEN " + expr + " IS NULL THEN " + nullRank + " ELSE " + (1 - nullRank)
				+ " END, " + order;
	}

	/**
	 * These databases take no table hints.
	 */
	public void appendHintsAfterFromClause(StringBuilder buf, Map<String, String> hints) {
	}
}
