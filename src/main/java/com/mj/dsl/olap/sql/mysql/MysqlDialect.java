/*
 * MySQL dialect that supplies the Connector/J driver class, UTF-8 connection URLs,
 * information_schema catalog queries and column types. It also provides 'limit offset,count'
 * paging and date bucketing through MysqlQueryDate. toDataType and columnType share the codes 1
 * text, 2 integer, 3 double and 4 date. Catalog query strings carry $1 and $2 placeholders for
 * names.
 */
package com.mj.dsl.olap.sql.mysql;

import com.mj.dsl.olap.sql.CommonDialect;

public class MysqlDialect extends CommonDialect {
	public boolean allowsJoinOn() {
		return true;
	}

	public boolean allowsAs() {
		return false;
	}

	public boolean allowsFromQuery() {
		return false;
	}

	public String driverClass() {
		return "com.mysql.jdbc.Driver";
	}

	public String quoteValue(int type, String value) {
		return super.quoteValue(type, value);
	}

	public String columnType(int type) {
		// Unknown codes fall back to varchar(256), the same as code 1.
		switch (type) {
		case 1:
			return "varchar(256)";
		case 2:
			return "int(11)";
		case 3:
			return "double";
		case 4:
			return "datetime";
		}
		return "varchar(256)";
	}

	@Override
	public String getURL(String ip, String db, int port) {
		StringBuilder sb = new StringBuilder();
		// zeroDateTimeBehavior=convertToNull makes the driver return null for zero dates instead
		// of throwing. The Unicode settings make text travel as UTF-8.
		sb.append("jdbc:mysql://").append(ip).append(":").append(port)
				.append("/").append(db)
				.append("?useUnicode=true&characterEncoding=UTF-8")
				.append("&zeroDateTimeBehavior=convertToNull");
		return sb.toString();
	}

	public String[] getShowTableSql() {
		// Here $1 is the schema name, not a table name.
		String[] sqls = { "select TABLE_NAME from information_schema.tables where table_schema='$1'" };
		return sqls;
	}

	public String[] getShowTableCountAndSizeSql() {
		// $1 is the table and $2 the schema. One query returns both size and row count, where the
		// DB2 and Oracle versions need several.
		String[] sqls = { "select DATA_LENGTH,TABLE_ROWS from information_schema.tables where table_name='$1'&&table_schema='$2'" };
		return sqls;
	}

	@Override
	public String getIndexExistSql(String table, String indexName) {
		StringBuilder sb = new StringBuilder();
		// SHOW KEYS yields one row per indexed column, so a multi-column index gives several rows.
		sb.append("show keys from ").append(table)
				.append(" where Key_name='").append(indexName).append("'");
		return sb.toString();
	}

	public int toDataType(String typeName, int precision) {
		// The first match wins. 'tinyint' gives 2. 'decimal' gives 2 with precision 0 and 3 with
		// precision 2. 'datetime' gives 4, and 'year' reaches 4 through the 'ear' test. Anything
		// else, such as 'varchar', gives 1.
		typeName = typeName.toLowerCase();
		if ((typeName.indexOf("int") >= 0
				|| (typeName.indexOf("decimal") >= 0) && precision <= 0)) {
			return 2;
		}
		if (typeName.indexOf("float") >= 0 || typeName.indexOf("double") >= 0
				|| typeName.indexOf("decimal") >= 0) {
			return 3;
		}
		if ((typeName.indexOf("date") >= 0) || (typeName.indexOf("time") >= 0)
				|| (typeName.indexOf("ear") >= 0)) {
			return 4;
		}
		return 1;
	}

	@Override
	public String limit(int offset, int limit) {
		if (limit == -1) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The offset is always written: limit(20, 10) gives 'limit 20,10' and limit(0, 10) gives
		// 'limit 0,10'.
		sb.append("limit ").append(offset).append(",").append(limit);
		return sb.toString();
	}

	@Override
	public String getQueryDate(String dateExpr, int level) {
		MysqlQueryDate qd = new MysqlQueryDate();
		// Levels 1 to 8 run from year down to second; any other level returns null.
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
	public String getURL(String ip, String db, String user, String passWord,
			int port) {
		StringBuilder sb = new StringBuilder();
		// Credentials go in as query parameters after the UTF-8 settings, giving
		// ...?useUnicode=true&characterEncoding=UTF-8&user=u&password=p. Unlike the three-argument
		// form, this adds no zeroDateTimeBehavior setting.
		sb.append("jdbc:mysql://").append(ip).append(":").append(port)
				.append("/").append(db)
				.append("?useUnicode=true&characterEncoding=UTF-8")
				.append("&user=");
		sb.append(user);
		sb.append("&password=");
		sb.append(passWord);
		return sb.toString();
	}
}
