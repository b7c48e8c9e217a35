/*
 * Wraps one JDBC connection to the data source a DsInfoDto describes, together with one prepared
 * statement at a time, for batched writes or a query. Calls must come in order: construct,
 * initStatement, then addBatch or executeQuery, then closeConnection, which commits all work done
 * since the connection opened.
 */
package com.mj.dsl.util;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.olap.sql.Dialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DBUtil {
	
	private Connection conn;
	private PreparedStatement statement;
	
	public DBUtil(DsInfoDto datasource) throws Exception {
		int platform = datasource.getDbType();
		// The platform code selects the dialect, which supplies both the driver class that
		// Class.forName loads and the JDBC URL.
		Dialect dialect = Platform.getPlatform(platform).getDialect();
		Class.forName(dialect.driverClass());
		conn = DriverManager.getConnection(dialect.getURL(datasource.getHost(), datasource.getDbName(), datasource.getPort()), datasource.getDbUser(), datasource.getDbPassword());  
		// With auto-commit off, batched rows stay uncommitted until closeConnection runs.
		conn.setAutoCommit(false);
	}

	public void initStatement(String sql) throws Exception {
		statement = conn.prepareStatement(sql);
	}
	
	public int[] addBatch(List<Object[]> list) throws Exception {
		for (Object[] row : list) {
			// JDBC parameters start at 1, so row[0] binds to the first placeholder. executeBatch
			// returns one update count per row.
			for (int i=1; i <= row.length; i++) {
				 statement.setObject(i, row[i-1]);
			}
			 statement.addBatch();
		}
		return statement.executeBatch();
	}
	
	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}
	
	public void closeConnection() throws Exception {
		conn.commit();
		conn.close();
	}
	
	public static void main(String[] args) {
		try {
			DsInfoDto info = new DsInfoDto();
			info.setDbName("test");
			info.setDbPassword("<DB_PASSWORD>");
			info.setDbType(Platform.mysql.getPlatform());
			info.setDbUser("root");
			info.setHost("localhost");
			info.setPort(3306);
			
			DBUtil util = new DBUtil(info);
			util.initStatement("select * from `11239777183销售`");
			ResultSet rs = util.executeQuery();
			int i = 0;
			while (true) {
				if (rs.next()) {
					System.out.println("column0 = " + rs.getInt("column0"));
					System.out.println("column9 = " + rs.getDate("column9"));
				} else {
					break;
				}
				// The post-increment check breaks once i was already 101, so at most 102 rows are
				// printed.
				if (i ++> 100) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
