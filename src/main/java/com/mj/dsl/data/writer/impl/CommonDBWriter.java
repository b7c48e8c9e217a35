/*
 * Turns the buffered rows of AbstractDataWriter into parameterized statements run through one
 * SqlExecutor built from the data source. writeHead must run first: it has the subclass drop and
 * recreate the table, then stores the insert statement that write uses. writeHead does not fill
 * deletePreSql, so it must be set with setDeletePreSql before delete runs. Subclasses supply the
 * dialect's table DDL, name quoting and statement text.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.util.ArrayListUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入到数据库
 * 
 */
public abstract class CommonDBWriter extends AbstractDataWriter{
	private static Logger log = LoggerFactory.getLogger(CommonDBWriter.class);
	/**
	 * Shared by write, delete and the subclasses' createTable through getExecutor.
	 */
	private SqlExecutor executor;
	/**
	 * insert into table(column1,col2......) values(?,?......);
	 */
	private String insertPreSql;
	
	/**
	 * delete from table where marker = ?;
	 */
	private String deletePreSql;
	

	
	public CommonDBWriter(final DsInfoDto datasource) throws ExecuteSqlException{
		this.setExecutor(new SqlExecutor(datasource));
	}


	@Override
	public void write(List<Object[]> data) throws DataException {
		if(ArrayListUtil.isBlank(data)) return;
		try {
			// Each Object[] in data fills the ? placeholders of insertPreSql in column order, so
			// its length must match the header count.
			this.getExecutor().batchUpdate(this.getInsertPreSql(), data);
		} catch (Exception e) {
			log.error("save records error.",e);
			// Only the message is kept in the DataException; the full stack trace goes to the log.
			throw new DataException(e.getMessage());
		}
		
	}
	
	@Override
	public void delete(List<Object[]> data) throws DataException {
		if(ArrayListUtil.isBlank(data)) return;
		try {
			this.getExecutor().batchSqlUpdate(this.getDeletePreSql(), data);
		} catch (Exception e) {
			log.error("delete records error.",e);
			throw new DataException(e.getMessage());
		}
	}


	@Override
	public int writeHead(Cell[] heads,String datasetName) throws DataException {
		try {
			// createTable runs first because it rewrites each Cell key (alias or underscores), and
			// the insert statement must name the columns as they were created.
			this.createTable(datasetName, heads);
			this.insertPreSql = this.getInsertPreSql(datasetName, heads);
			return 1;
		} catch (Exception e) {
			log.error("create table error.",e);
			throw new DataException(e.getMessage());
		}
	}
	
	/**
	 * Same as the protected createTable with its arguments swapped, but it returns 0 and leaves
	 * insertPreSql unset, so write still needs writeHead.
	 */
	@Override
	public int createTable(Cell[] heads,String datasetName) throws ExecuteSqlException{
		this.createTable(datasetName, heads);
		return 0;
	}


	/**
	 * 先删除表，再创建新表<br>
	 * 如果字段包含中文字段，则使用c_1、c_2、c_3作为字段名，然后将head改为对应的字段名；<br>
	 * @param tableName
	 * @param heads
	 * @throws ExecuteSqlException
	 */
	protected abstract void createTable(String tableName,Cell[] heads) throws ExecuteSqlException;

	/**
	 * 生成插入的sql语句<br>
	 * 例如：insert into table(col1,col2,col3) values (?,?,?);
	 * @param tableName
	 * @param heads
	 * @throws ExecuteSqlException 
	 */
	protected abstract String getInsertPreSql(String tableName, Cell[] heads) throws ExecuteSqlException;
	
	/**
	 * 不区分大小写
	 * @param tableName
	 * @param heads
	 * @param isNeedMarker
	 * @throws ExecuteSqlException
	 */
	private void getInsertPreSqlNoCaseSensitive(String tableName,Cell[] heads,boolean isNeedMarker) throws ExecuteSqlException{
		StringBuffer insert =new StringBuffer();
		StringBuffer placeholders =new StringBuffer();
		insert.append("insert into ").append(tableName).append("(");
		for (Cell cel : heads) {
			placeholders.append("?,");
			insert.append(cel.getKey()).append(",");
		}
		insert.delete(insert.length()-1, insert.length());
		placeholders.delete(placeholders.length()-1, placeholders.length());
		insert.append(") values (").append(placeholders.toString()).append(")");
		this.insertPreSql =insert.toString();
		log.info("insert sql:"+this.insertPreSql);
	}
	
	/**
	 * 生成删除的sql语句<br>
	 * delete from table where marker = ?
	 * @param tableName
	 * @throws ExecuteSqlException 
	 */
	protected abstract String getDeletePreSql(String tableName) throws ExecuteSqlException;
	
	private void getDeletePreSqlNoCaseSensitive(String tableName) throws ExecuteSqlException{
		this.deletePreSql ="delete from "+tableName+" where marker=?";
	}

	protected abstract String toDate(String str);
	
	/**
	 * 获取主键字段
	 * @param heads
	 * @return
	 */
	public String getPrimaryKey(Cell[] heads){
		// Returns null, so the subclasses shown take the branch that drops the last column's
		// trailing comma.
		return null;
	}


	public SqlExecutor getExecutor() {
		return executor;
	}


	public void setExecutor(SqlExecutor executor) {
		this.executor = executor;
	}


	public String getInsertPreSql() {
		return insertPreSql;
	}


	public void setInsertPreSql(String insertPreSql) {
		this.insertPreSql = insertPreSql;
	}


	public String getDeletePreSql() {
		return deletePreSql;
	}


	public void setDeletePreSql(String deletePreSql) {
		this.deletePreSql = deletePreSql;
	}


	

}
