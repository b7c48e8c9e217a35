/*
 * Hive dialect that supplies the HiveServer2 driver class and jdbc:hive2 URLs, and maps Hive type
 * names to integer codes and codes back to column types. Tables are listed with 'show tables'.
 * getQueryDate returns null for every level, so no date-bucketing expression is produced.
 */
package com.mj.dsl.olap.sql.hive;

import com.mj.dsl.olap.sql.CommonDialect;

public class HiveDialect extends CommonDialect {
	public String driverClass() {
		return "org.apache.hive.jdbc.HiveDriver";
	}

	@Override
	public String getURL(String ip, String db, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:hive2://").append(ip).append(":").append(port)
				.append("/").append(db);
		return sb.toString();
	}

	public String columnType(int type) {
		// Only codes 2 and 3 get numeric types; code 4 and every unknown code become STRING.
		switch (type) {
		case 1:
			return "STRING";
		case 2:
			return "INT";
		case 3:
			return "DOUBLE";
		case 4:
			return "STRING";
		}
		return "STRING";
	}

	public int toDataType(String typeName, int precision) {
		// Checked in order by substring: 'int' (for example 'bigint') gives 2, 'float' or 'double'
		// gives 3, 'boolean' gives 5 and 'string' gives 1. Anything else, such as 'timestamp' or
		// 'varchar', gives 6.
		typeName = typeName.toLowerCase();
		if (typeName.indexOf("int") >= 0) {
			return 2;
		}
		if (typeName.indexOf("float") >= 0 || typeName.indexOf("double") >= 0) {
			return 3;
		}
		if (typeName.indexOf("boolean") >= 0) {
			return 5;
		}
		if (typeName.indexOf("string") >= 0) {
			return 1;
		}
		return 6;
	}

	@Override
	public int getSqlMode() {
		return 2;
	}

	@Override
	public String getQueryDate(String dateExpr, int level) {
		return null;
	}

	@Override
	public String[] getShowTableSql() {
		String[] sqls = { "show tables" };
		return sqls;
	}

	@Override
	public String getURL(String ip, String db, String user, String password,
			int port) {
		// user and password are not put into the URL, so the result equals the three-argument
		// getURL.
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:hive2://").append(ip).append(":").append(port)
				.append("/").append(db);
		return sb.toString();
	}

}
