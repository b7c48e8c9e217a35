/*
 * Supplies the DB2 flavour of the dialect inherited from CommonDialect: driver class, connection
 * URLs, catalog queries against SYSCAT and SYSIBMADM, column types, paging and date-bucketing
 * expressions. toDataType turns a database type name into an integer code from 1 to 4, and
 * columnType turns a code back into a DB2 column type. getQueryDate picks a DB2QueryDate method by
 * level and returns the SQL text it builds. Catalog query strings carry $-placeholders that are
 * filled in before the queries run.
 */
package com.mj.dsl.olap.sql.db2;

import com.mj.dsl.olap.sql.CommonDialect;

public class DB2Dialect extends CommonDialect {
	public String driverClass() {
		return "com.ibm.db2.jcc.DB2Driver";
	}

	/**
	 * Adds no DB2-specific behaviour; the result is whatever CommonDialect.quoteValue returns.
	 */
	public String quoteValue(int type, String value) {
		return super.quoteValue(type, value);
	}

	/**
	 * Maps type codes to DB2 column types: 1 text, 2 integer, 3 double, 4 date. Any other code
	 * falls through to varchar(512), twice the width of code 1.
	 */
	public String columnType(int type) {
		switch (type) {
		case 1:
			return "varchar(256)";
		case 2:
			return "integer";
		case 3:
			return "double";
		case 4:
			return "date";
		}
		return "varchar(512)";
	}

	@Override
	public String getURL(String ip, String db, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:db2://");
		sb.append(ip);
		sb.append(":");
		sb.append(port);
		sb.append("/");
		sb.append(db);
		return sb.toString();
	}

	public String[] getShowTableSql() {
		// Lists only tables in the session's current schema, under the column alias TABLE_NAME.
		String[] sqls = { "select tabname as TABLE_NAME from syscat.tables where tabschema=current_schema" };
		return sqls;
	}

	/**
	 * $1 is replaced by the table name and $3 by the schema. runstats comes before the card query
	 * because syscat.tables.card only reflects the last statistics collection; it is a command, so
	 * it runs through ADMIN_CMD.
	 */
	public String[] getShowTableCountAndSizeSql() {
		// The size is the sum of four physical object sizes, aliased DATA_LENGTH, and the row
		// count is aliased TABLE_ROWS.
		String[] sqls = { "SELECT (DATA_OBJECT_P_SIZE+LONG_OBJECT_P_SIZE+LOB_OBJECT_P_SIZE+XML_OBJECT_P_SIZE) AS DATA_LENGTH FROM SYSIBMADM.ADMINTABINFO WHERE TABNAME = '$1'",
				"CALL SYSPROC.ADMIN_CMD('runstats on table $3.$1')",
				"select card as TABLE_ROWS from syscat.tables where tabname='$1'" };
		return sqls;
	}

	@Override
	public String getIndexExistSql(String table, String indexName) {
		StringBuilder sb = new StringBuilder();
		// Filters on both table and index name, so each returned row is a matching index and an
		// empty result means none matched.
		sb.append("select * from SYSCAT.INDEXES where TABNAME='");
		sb.append(table);
		sb.append("' AND INDNAME='");
		sb.append(indexName);
		sb.append("'");
		return sb.toString();
	}

	public int toDataType(String typeName, int precision) {
		// Matching is by substring on the lower-cased name, and the first matching branch wins.
		// 'bigint' gives 2. 'decimal' with precision 0 gives 2, but with precision 2 it reaches
		// the next branch and gives 3. 'timestamp' gives 4, and unmatched names such as 'varchar'
		// give 1. A null typeName throws NullPointerException here.
		typeName = typeName.toLowerCase();
		if (typeName.indexOf("int") >= 0 || typeName.indexOf("numeric") >= 0
				|| ((typeName.indexOf("decimal") >= 0) && precision <= 0)) {
			return 2;
		}
		if (typeName.indexOf("float") >= 0 || typeName.indexOf("double") >= 0
				|| typeName.indexOf("numeric") >= 0
				|| typeName.indexOf("decimal") >= 0
				|| typeName.indexOf("real") >= 0) {
			return 3;
		}
		if (typeName.indexOf("date") >= 0 || typeName.indexOf("time") >= 0) {
			return 4;
		}
		return 1;
	}

	@Override
	public String getQueryDate(String dateExpr, int level) {
		DB2QueryDate qd = new DB2QueryDate();
		// level runs from 1 (year) to 8 (second). Any other value returns null.
		switch (level) {
		case 1:
			return qd.getYear(dateExpr);
		case 2:
			return qd.getQuarter(dateExpr);
		case 3:
			return qd.getMonth(dateExpr);
		case 4:
			return qd.getWeek(dateExpr);
		case 5:
			return qd.getDay(dateExpr);
		case 6:
			return qd.getHour(dateExpr);
		case 7:
			return qd.getMinute(dateExpr);
		case 8:
			return qd.getSecond(dateExpr);
		default:
		}
		return null;
	}

	@Override
	public boolean needSchemaPattern() {
		return true;
	}

	@Override
	public boolean needCaseSensitive() {
		return true;
	}

	@Override
	public boolean allowsJoinOn() {
		return true;
	}

	@Override
	public boolean allowsAs() {
		return false;
	}

	@Override
	public boolean allowsFromQuery() {
		return false;
	}

	@Override
	public String limit(int offset, int limit) {
		// -1 means no row cap and yields null. limit(0, 10) gives "fetch first 10 rows only " with
		// a trailing space; limit(20, 10) gives "offset 20 rows fetch first 10 rows only ".
		if (limit == -1) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// A zero or negative offset leaves the offset clause out entirely.
		if (offset > 0) {
			sb.append("offset ").append(offset).append(" rows ");
		}
		sb.append("fetch first ").append(limit).append(" rows only ");
		return sb.toString();
	}

	@Override
	public String getURL(String ip, String db, String user, String password,
			int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:db2://");
		sb.append(ip);
		sb.append(":");
		sb.append(port);
		sb.append("/");
		sb.append(db);
		sb.append(":user=");
		sb.append(user);
		sb.append(";");
		sb.append("password=");
		sb.append(password);
		sb.append(";");
		return sb.toString();
	}
}
