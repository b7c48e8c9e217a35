/*
 * Declares the database operations the SQL layer relies on: queries returning row maps,
 * Object-array rows or a CellSet laid out by a Cell header, column definitions, batch and single
 * updates, a connection check, and table metadata (listing, existence, index creation, count and
 * size). SqlExecutor in this package implements it over JDBC through Spring's JdbcTemplate.
 */
package com.mj.dsl.olap.sql;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.exception.ExecuteSqlException;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface Executor {

	List<Map<String, Object>> execute(String sql,int limit,Object... args) throws ExecuteSqlException;
	
	List<Object[]> execute(Cell[] head,String sql,int limit) throws ExecuteSqlException;
	
	CellSet execute(Cell[] head,String sql,Object... args) throws ExecuteSqlException;
	
	/**
	 * The parameter is named sql, but SqlExecutor uses it as a table name for a metadata lookup.
	 */
	List<ColumnDef> getColumnDef(String sql) throws ExecuteSqlException;

	int[] batchUpdate(String[] sql) throws ExecuteSqlException;
	int batchUpdate(String sql,List<Object[]> argsets) throws ExecuteSqlException;
	int batchSqlUpdate(String sql,List<Object[]> argsets) throws ExecuteSqlException;
    
    int update(String sql) throws ExecuteSqlException;
    
    boolean isConnectSuccess() throws SQLException;
    
	List<String> getMetaTables() throws ExecuteSqlException;
	
	boolean isTableExist(String name) throws ExecuteSqlException;

	boolean createIndex(String tableName,String columns) throws ExecuteSqlException;
	
	List<Long> getTableCountAndSize(String tableName) throws ExecuteSqlException;
}
