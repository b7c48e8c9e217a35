/*
 * Lists the database platforms with their numeric codes and builds the matching SQL Dialect and
 * DataWriter for each. A stored code is resolved with getPlatform(int), and the factory methods
 * are then called on the result. multidatabase has a code but no branch in any switch, so all
 * three factories throw RuntimeException for it.
 */
package com.mj.dsl.util;

import com.mj.dsl.data.DataWriter;
import com.mj.dsl.data.writer.impl.DB2Writer;
import com.mj.dsl.data.writer.impl.MysqlWriter;
import com.mj.dsl.data.writer.impl.OracleWriter;
import com.mj.dsl.data.writer.impl.SqlServerWriter;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.olap.sql.Dialect;
import com.mj.dsl.olap.sql.db2.DB2Dialect;
import com.mj.dsl.olap.sql.hive.HiveDialect;
import com.mj.dsl.olap.sql.mysql.MysqlDialect;
import com.mj.dsl.olap.sql.oracle.OracleDialect;
import com.mj.dsl.olap.sql.oracle.OracleServiceNameDialect;
import com.mj.dsl.olap.sql.sqlserver.SqlServerDialect;

public enum Platform {

	mysql(0), 
	
	oracle(2),
	
	oracle_service_name(21),
	
	hive(3),
	
	db2(4),
	
	sqlserver(5),

	multidatabase(10);

	private int platform;

	Platform(int platform) {
		this.platform = platform;
	}

	public int getPlatform() {
		return this.platform;
	}

	/**
	 * An unknown code such as 1 throws rather than returning null.
	 */
	public static Platform getPlatform(int platform) {
		for (Platform pf : values()) {
			if (pf.getPlatform() == platform) {
				return pf;
			}
		}
		throw new RuntimeException("no enum of Platform found by {" + platform + "}");
	}

	/**
	 * A new dialect instance is built on each call; oracle and oracle_service_name get different
	 * dialects.
	 */
	public Dialect getDialect() {
		switch (this.platform) {
		case 0:
			return new MysqlDialect();
		case 2:
			return new OracleDialect();
		case 21:
			return new OracleServiceNameDialect();
		case 3:
			return new HiveDialect();
		case 4:
			return new DB2Dialect();
		case 5:
			return new SqlServerDialect();
		default:
			throw new RuntimeException("Do not support this platform{" + platform + "} right now.");
		}
	}

	/**
	 * Only hive yields mode 2; every other listed constant except multidatabase yields 1.
	 */
	public int getSqlMode() {
		switch (this.platform) {
		case 0:
		case 2:
		case 21:
			return 1;
		case 3:
			return 2;
		case 5:
			return 1;
		case 6:
			return 1;
		case 1:
			return 1;
		case 4:
			return 1;	
		default:
			throw new RuntimeException("Do not support this platform{" + platform + "} right now.");
		}
	}
	
	/**
	 * oracle and oracle_service_name share OracleWriter; hive and multidatabase have no writer and
	 * throw RuntimeException, not ExecuteSqlException.
	 */
	public DataWriter getWriter(DsInfoDto ds) throws ExecuteSqlException {
		switch (this.platform) {
		case 0:
			return new MysqlWriter(ds);
		case 2:
		case 21:
			return new OracleWriter(ds);
		case 4:
			return new DB2Writer(ds);
		case 5:
			return new SqlServerWriter(ds);	
		default:
			throw new RuntimeException("Do not support this platform{" + platform + "} right now.");
		}
	}
	
}
