/*
 * Builds SQL Server SQL for CommonDBWriter: createTable drops and recreates the table from the
 * header cells, and the other methods give the insert and delete statements and a datetime cast.
 * Table and column names are wrapped in square brackets by quote.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入到SqlServer数据库
 * 
 */
public class SqlServerWriter extends CommonDBWriter{
	private static Logger log = LoggerFactory.getLogger(SqlServerWriter.class);
	public SqlServerWriter(final DsInfoDto datasource) throws ExecuteSqlException{
		super(datasource);
	}

	@Override
	protected void createTable(String tableName, Cell[] heads)throws ExecuteSqlException {
		String sql ="drop table "+quote(tableName);
		// A failed drop, for example of a table not created yet, is only logged, so the create
		// still runs.
		try {
			//删除表
			this.getExecutor().update(sql);
			log.info(sql +" success.");
		} catch (Exception e) {
			log.error(sql + " failed.",e );
		}
		boolean needAlias = this.needAlias(heads);
		StringBuffer buf =new StringBuffer();
		buf.append("create table ").append(quote(tableName)).append("(");
		int i=1;
		for (Cell cel : heads) {
			buf.append("\n  ");
			String columnName = cel.getKey();
			// Every key is rewritten in its Cell: c_1, c_2, and so on when any key has Chinese
			// text, otherwise spaces and hyphens become underscores; the insert statement built
			// later uses these keys.
			if(needAlias){
				columnName ="c_"+i;
				cel.setKey(columnName);
			}else{
				String formatKey = cel.getKey().replaceAll("\\s", "_");
				formatKey = formatKey.replaceAll("\\-", "_");
				cel.setKey(formatKey);
			}
			buf.append(quote(cel.getKey()))
			.append(" ").append(this.getExecutor().getDialect().columnType(cel.getDataType())).append(",");
			i++;
		}
		String primaryKey = this.getPrimaryKey(heads);
		if(!StringUtil.isBlank(primaryKey)){
			// Here primaryKey is written as given, without quote.
			buf.append("\n PRIMARY KEY ("+primaryKey+")");
		}else{
			buf.delete(buf.length()-1, buf.length());
		}
		buf.append("\n)");
		sql =buf.toString();
		log.info("create table sql is :"+sql);
		this.getExecutor().update(sql);
	}

	@Override
	protected String toDate(String str) {
		// Single quotes are doubled before the literal is cast to datetime.
		return "cast('"+str.replace("'", "''")+"' as datetime)";
	}

	private static String quote(String identifier) {
		// Only the closing bracket needs escaping; it is doubled, for example a]b becomes [a]]b].
		return "[" + identifier.replace("]", "]]") + "]";
	}

	@Override
	protected String getInsertPreSql(String tableName, Cell[] heads) throws ExecuteSqlException {
		StringBuffer insert =new StringBuffer();
		StringBuffer placeholders =new StringBuffer();
		insert.append("insert into ").append(quote(tableName)).append("(");
		for (Cell cel : heads) {
			placeholders.append("?,");
			insert.append(quote(cel.getKey())).append(",");
		}
		insert.delete(insert.length()-1, insert.length());
		placeholders.delete(placeholders.length()-1, placeholders.length());
		// With three headers the statement ends values (?,?,?), one ? per column.
		insert.append(") values (").append(placeholders.toString()).append(")");
		String insertPreSql =insert.toString();
		log.info("insert sql:"+insertPreSql);
		return insertPreSql;
	}

	@Override
	protected String getDeletePreSql(String tableName)	throws ExecuteSqlException {
		String deletePreSql ="delete from "+quote(tableName)+" where marker=?";
		log.info("delete sql:"+deletePreSql);
		return deletePreSql;
	}



}
