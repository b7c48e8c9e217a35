/*
 * Oracle dialect that supplies the thin-driver class and URLs, data-dictionary queries limited to
 * the connected user's objects, column types, type-name mapping and date bucketing through
 * OracleQueryDate. toDataType and columnType share the codes 1 text, 2 integer, 3 number with
 * decimals and 4 date. Catalog query strings use $1 for the table name.
 */
package com.mj.dsl.olap.sql.oracle;

import com.mj.dsl.olap.sql.CommonDialect;

public class OracleDialect extends CommonDialect {
	public String quoteValue(int type, String value) {
		return super.quoteValue(type, value);
	}

	public String columnType(int type) {
		// number(9,4) holds at most five digits before the decimal point and four after. Unknown
		// codes fall back to varchar2(512).
		switch (type) {
		case 1:
			return "varchar2(256)";
		case 2:
			return "integer";
		case 3:
			return "number(9,4)";
		case 4:
			return "date";
		}
		return "varchar2(512)";
	}

	public String driverClass() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String getURL(String ip, String db, int port) {
		StringBuilder sb = new StringBuilder();
		// Uses the host:port:SID form, with db in the SID position:
		// jdbc:oracle:thin:@dbhost:1521:ORCL.
		sb.append("jdbc:oracle:thin:@").append(ip).append(":").append(port)
				.append(":").append(db);
		return sb.toString();
	}

	public String[] getShowTableSql() {
		// A second query lists views as well, and both alias their result column as TABLE_NAME.
		String[] sqls = { "select TABLE_NAME from user_tables",
				"select view_name as TABLE_NAME from user_views" };
		return sqls;
	}

	public String[] getShowTableCountAndSizeSql() {
		// Segment bytes come from user_segments. The row count is an exact count(*), with the
		// table name double-quoted so Oracle matches it case-exactly.
		String[] sqls = {
				"select BYTES as DATA_LENGTH from user_segments where segment_name='$1'",
				"select count(*) as TABLE_ROWS from \"$1\"" };
		return sqls;
	}

	@Override
	public String getIndexExistSql(String table, String indexName) {
		StringBuilder sb = new StringBuilder();
		// Searches USER_INDEXES, so only indexes owned by the connected user are found.
		sb.append("select * from USER_INDEXES where table_name='").append(table)
				.append("' AND index_name='").append(indexName).append("'");
		return sb.toString();
	}

	public int toDataType(String typeName, int precision) {
		// 'number' gives 2 with precision 0 or less and 3 with a positive precision. 'timestamp'
		// gives 4 through 'time', and unmatched names such as 'varchar2' give 1.
		typeName = typeName.toLowerCase();
		if (typeName.indexOf("int") >= 0
				|| ((typeName.indexOf("number") >= 0) && precision <= 0)) {
			return 2;
		}
		if (typeName.indexOf("float") >= 0 || typeName.indexOf("double") >= 0
				|| typeName.indexOf("number") >= 0) {
			return 3;
		}
		if ((typeName.indexOf("date") >= 0) || (typeName.indexOf("time") >= 0)
				|| (typeName.indexOf("ear") >= 0)) {
			return 4;
		}
		return 1;
	}

	public String getQueryDate(String dateExpr, int level) {
		OracleQueryDate qd = new OracleQueryDate();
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
	public boolean allowsSubQueryAs() {
		return false;
	}

	@Override
	public String getURL(String ip, String db, String user, String password,
			int port) {
		// Credentials come before the host: jdbc:oracle:thin:u/p@dbhost:1521:ORCL.
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:oracle:thin:");
		sb.append(user);
		sb.append("/");
		sb.append(password);
		sb.append("@");
		sb.append(ip);
		sb.append(":");
		sb.append(port);
		sb.append(":");
		sb.append(db);
		return sb.toString();
	}
}
