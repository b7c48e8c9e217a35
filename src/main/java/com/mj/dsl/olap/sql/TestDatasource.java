/*
 * Static factories each return a new DsInfoDto filled with fixed connection settings for one
 * database platform: database name, host, user, password, port and the type string taken from
 * Platform. The ports are the usual defaults of MySQL, Oracle, DB2, SQL Server and Hive.
 */
package com.mj.dsl.olap.sql;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.util.Platform;

public class TestDatasource {

	/**
	 * Builds a new object on every call, so a caller can change the returned settings without
	 * affecting later calls.
	 */
	public static DsInfoDto getMysqlTestDS(){
		DsInfoDto ds=new DsInfoDto();
		ds.setDbName("test");
		ds.setHost("localhost");
		ds.setDbPassword("<password>");
		ds.setDbUser("root");
		ds.setPort(3306);
		ds.setDbType(Platform.mysql.getPlatform());
		return ds;
	}
	public static DsInfoDto getOracleTestDs(){
		DsInfoDto ds=new DsInfoDto();
		ds.setDbName("oral");
		ds.setHost("192.168.1.109");
		ds.setDbPassword("<password>");
		ds.setDbUser("oracle");
		ds.setPort(1521);
		ds.setDbType(Platform.oracle.getPlatform());
		return ds;
	}
	public static DsInfoDto getDB2TestDs(){
		DsInfoDto ds=new DsInfoDto();
		ds.setDbName("dxxdb");
		ds.setHost("192.168.1.119");
		ds.setDbPassword("<password>");
		ds.setDbUser("db2admin");
		ds.setPort(50000);
		ds.setDbType(Platform.db2.getPlatform());
		return ds;
	}
	public static DsInfoDto getSqlServerTestDs(){
		DsInfoDto ds=new DsInfoDto();
		ds.setDbName("dxxdb");
		ds.setHost("192.168.1.119");
		ds.setDbPassword("<password>");
		ds.setDbUser("sa");
		ds.setPort(1433);
		ds.setDbType(Platform.sqlserver.getPlatform());
		return ds;
	}
	public static DsInfoDto getHiveTestDs(){
		DsInfoDto ds=new DsInfoDto();
		ds.setDbName("default");
		ds.setHost("192.168.1.222");
		ds.setDbPassword("");
		ds.setDbUser("");
		ds.setPort(10000);
		ds.setDbType(Platform.hive.getPlatform());
		return ds;
	}
}
