/*
 * Builds MySQL SQL for CommonDBWriter: createTable drops and recreates the table from the header
 * cells, and the other methods give the insert and delete statements and a date literal. Table and
 * column names are wrapped in backticks by quote.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入到Mysql数据库
 * 
 */
public class MysqlWriter extends CommonDBWriter{
	private static Logger log = LoggerFactory.getLogger(MysqlWriter.class);
	public MysqlWriter(final DsInfoDto datasource) throws ExecuteSqlException{
		super(datasource);
	}

	@Override
	protected void createTable(String tableName, Cell[] heads)throws ExecuteSqlException {
		//删除表
		String sql ="drop table if exists "+quote(tableName);
		// Unlike in the other database writers here, drop failures are not caught, so an error
		// stops createTable and reaches the caller; IF EXISTS keeps a missing table from failing.
		this.getExecutor().update(sql);
		boolean needAlias = this.needAlias(heads);
		StringBuffer buf =new StringBuffer();
		buf.append("create table if not exists ").append(quote(tableName)).append("(");
		int i=1;
		StringBuffer temp =new StringBuffer();
		for (Cell cel : heads) {
			buf.append("\n  ");
			temp.append("?,");
			String columnName = cel.getKey();
			// If any key has Chinese text, every column is named c_1, c_2, and so on, in header
			// order; otherwise spaces and hyphens become underscores. The new key is stored in the
			// Cell, and the insert statement later reads it from there.
			if(needAlias){
				columnName ="c_"+i;
				cel.setKey(columnName);
			}else{
				/**
				 * 将key中的空格和横线替换为下划线
				 */
				String formatKey =  cel.getKey().replaceAll("\\s", "_");
				formatKey = formatKey.replaceAll("\\-", "_");
				cel.setKey(formatKey);
			}
			buf.append(quote(cel.getKey()))
			.append(" ").append(this.getExecutor().getDialect().columnType(cel.getDataType())).append(",");
			i++;
		}
		String primaryKey = this.getPrimaryKey(heads);
		if(!StringUtil.isBlank(primaryKey)){
			buf.append("\n PRIMARY KEY ("+quote(primaryKey)+")");
		}else{
			buf.delete(buf.length()-1, buf.length());
		}
		// The table is created with the MyISAM engine and utf8 as its default charset.
		buf.append("\n)ENGINE=MyISAM DEFAULT CHARSET=utf8;");
		sql =buf.toString();
		temp.delete(temp.length()-1, temp.length());
		log.info("create table sql is :"+sql);
		this.getExecutor().update(sql);
	}

	@Override
	protected String toDate(String str) {
		return "'"+str.replace("'", "''")+"'";
	}

	private static String quote(String identifier) {
		// Backticks inside a name are doubled, for example a`b becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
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
		// marker is not quoted here, unlike the table name.
		String deletePreSql ="delete from "+quote(tableName)+" where marker=?";
		log.info("delete sql:"+deletePreSql);
		return deletePreSql;
	}



}
