/*
 * Builds DB2 SQL for CommonDBWriter: createTable drops and recreates the table from the header
 * cells, and the other methods produce the insert and delete statements and a date expression.
 * Every table and column name passes through quote, so names are emitted in double quotes.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB2Writer extends CommonDBWriter{
	private static Logger log = LoggerFactory.getLogger(DB2Writer.class);
	public DB2Writer(final DsInfoDto datasource) throws ExecuteSqlException{
		super(datasource);
	}

	@Override
	protected void createTable(String tableName, Cell[] heads)throws ExecuteSqlException {
		String sql ="drop table "+quote(tableName);
		// A failed drop, for example when the table does not exist yet, is only logged, so the
		// create still runs.
		try {
			//删除表
			this.getExecutor().update(sql);
			log.info(sql+" success.");
		} catch (Exception e) {
			log.error(sql+" failed.",e);
		}
		boolean needAlias = this.needAlias(heads);
		StringBuffer buf =new StringBuffer();
		buf.append("create table ").append(quote(tableName)).append("(");
		int i=1;
		// Keys are rewritten in place on the Cell objects, and writeHead then builds the insert
		// statement from these new keys.
		for (Cell cel : heads) {
			buf.append("\n  ");
			String columnName = cel.getKey();
			if(needAlias){
				columnName ="c_"+i;
				cel.setKey(columnName);
			}else{
				// Example: "unit price-usd" becomes unit_price_usd; with needAlias every key
				// instead becomes c_1, c_2, and so on, in header order.
				String formatKey = cel.getKey().replaceAll("\\s", "_");
				formatKey = formatKey.replaceAll("\\-", "_");
				cel.setKey(formatKey);
			}
			buf.append(quote(cel.getKey()))
			.append(" ").append(this.getExecutor().getDialect().columnType(cel.getDataType())).append(",");
			i++;
		}
		String primaryKey = this.getPrimaryKey(heads);
		// Without a primary key the comma after the last column is cut. With one, that comma
		// separates the clause, and primaryKey is quoted like the columns.
		if(!StringUtil.isBlank(primaryKey)){
			buf.append("\n PRIMARY KEY ("+quote(primaryKey)+")");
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
		// Single quotes in the value are doubled so it stays one literal, for example O'Neil
		// becomes 'O''Neil'.
		return "to_date('"+str.replace("'", "''")+"','yyyy-mm-dd hh24:mi:ss')";
	}

	private static String quote(String identifier) {
		// Embedded double quotes are doubled, for example a"b becomes "a""b".
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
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
		insert.append(") values (").append(placeholders.toString()).append(")");
		String insertPreSql =insert.toString();
		log.info("insert sql:"+insertPreSql);
		return insertPreSql;
	}

	@Override
	protected String getDeletePreSql(String tableName)	throws ExecuteSqlException {
		// The marker column is quoted, so it is matched case-sensitively as lower-case marker.
		String deletePreSql ="delete from "+quote(tableName)+" where \"marker\"=?";
		log.info("delete sql:"+deletePreSql);
		return deletePreSql;
	}



}
