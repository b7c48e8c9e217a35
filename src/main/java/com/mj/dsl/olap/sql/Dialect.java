package com.mj.dsl.olap.sql;

import java.util.Map;

/**
 * What the query engine needs to know of one database: driver and URL, type names and codes
 * (1 text, 2 integer, 3 decimal, 4 date), the catalogue queries, and the SQL forms of dates,
 * limits and identifiers.
 */
public interface Dialect {

	String driverClass();

	/**
	 * The JDBC URL without credentials.
	 */
	String getURL(String ip, String db, int port);

	/**
	 * The JDBC URL with the user and password in it, where the driver takes them so.
	 */
	String getURL(String ip, String db, String user, String password, int port);

	/**
	 * The value as a SQL literal of the given type code.
	 */
	String quoteValue(int type, String value);

	/**
	 * The column type to create for a type code.
	 */
	String columnType(int type);

	/**
	 * The type code of a column type name (with its decimal digits).
	 */
	int toDataType(String typeName, int precision);

	/**
	 * Queries listing the tables (and views) of a schema; $1 stands for the schema.
	 */
	String[] getShowTableSql();

	/**
	 * Queries giving a table's DATA_LENGTH and TABLE_ROWS; $1 stands for the table, $2 for the
	 * schema and $3 for the user.
	 */
	String[] getShowTableCountAndSizeSql();

	/**
	 * A query that returns rows when the table has the named index.
	 */
	String getIndexExistSql(String table, String indexName);

	/**
	 * Whether metadata lookups must name the user's schema.
	 */
	boolean needSchemaPattern();

	/**
	 * Whether table names are looked up in upper case.
	 */
	boolean needCaseSensitive();

	/**
	 * 1 for SQL databases, 2 for Hive.
	 */
	int getSqlMode();

	/**
	 * The expression of a date column at a level: 1 year, 2 quarter, 3 month, 4 week, 5 day,
	 * 6 hour, 7 minute, 8 second.
	 */
	String getQueryDate(String dateExpr, int level);

	/**
	 * The clause that limits a query to limit rows from offset, or null when there is none.
	 */
	String limit(int offset, int limit);

	boolean allowsJoinOn();

	/**
	 * Whether a table alias is written with AS.
	 */
	boolean allowsAs();

	/**
	 * Whether a subquery may stand in FROM.
	 */
	boolean allowsFromQuery();

	/**
	 * Whether a subquery in FROM is given its alias with AS.
	 */
	boolean allowsSubQueryAs();

	/**
	 * Whether GROUP BY must name the select alias instead of the expression.
	 */
	boolean requiresGroupByAlias();

	String quoteIdentifier(String name);

	void quoteIdentifier(String name, StringBuilder buf);

	/**
	 * Appends the names joined by dots, each quoted; null names are left out.
	 */
	void quoteIdentifier(StringBuilder buf, String... names);

	/**
	 * One ORDER BY item for the expression.
	 */
	String generateOrderItem(String expr, boolean nullable, boolean ascending,
			boolean collateNullsLast);

	/**
	 * Appends the table hints that follow a table in FROM.
	 */
	void appendHintsAfterFromClause(StringBuilder buf, Map<String, String> hints);
}
