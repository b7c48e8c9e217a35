/*
 * Runs SQL against the database described by a DsInfoDto, using a DriverManagerDataSource that the
 * constructor configures from the dialect Platform picks for the database type. Every query goes
 * through execute(sql, limit, args), which builds a fresh JdbcTemplate per call. The Cell-header
 * overloads then turn row maps into Object arrays ordered by cell keys. getColumnDef and
 * isTableExist read JDBC DatabaseMetaData, while getMetaTables and getTableCountAndSize fill
 * placeholders in dialect-supplied SQL templates and run them. Most methods read the shared
 * dialect and ds fields.
 */
package com.mj.dsl.olap.sql;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.transaction.annotation.Transactional;

public class SqlExecutor implements Executor{
	
	private static Logger log = LoggerFactory.getLogger(SqlExecutor.class);
	
	private DriverManagerDataSource dataSource = new DriverManagerDataSource();
	
	/**
	 * Supplies the driver class, URL, SQL templates, schema rules and type mapping. setDialect
	 * replaces it later, but the data source keeps the driver and URL from the constructor's
	 * dialect.
	 */
	private Dialect dialect;
	
	/**
	 * Keeps the full DTO; getMetaTables reads its database name, and getTableCountAndSize reads
	 * the database name or the user.
	 */
	private DsInfoDto ds;
	
	/**
	 * Throws when Platform yields no dialect for the database type; no connection is opened here,
	 * so bad credentials only show up on first use.
	 */
	public SqlExecutor(DsInfoDto datasource) throws ExecuteSqlException{
		Platform pf = Platform.getPlatform(datasource.getDbType());
		dialect = pf.getDialect();
		if(dialect==null)
			throw new ExecuteSqlException("暂不支持该数据库。");
		dataSource = new DriverManagerDataSource();
		dataSource.setDriverClassName(dialect.driverClass());
		dataSource.setUrl(dialect.getURL(datasource.getHost(), 
				datasource.getDbName(), 
				datasource.getPort()));
		dataSource.setUsername(datasource.getDbUser());
		dataSource.setPassword(datasource.getDbPassword());
		ds = datasource;
				
		// The logged copy gets host, port, type, name and user only; the password is not copied
		// into it.
		DsInfoDto output = new DsInfoDto();
		output.setHost( datasource.getHost());
		output.setPort(datasource.getPort());
		output.setDbType(datasource.getDbType());
		output.setDbName(datasource.getDbName());
		output.setDbUser(datasource.getDbUser());
		log.info("make jdbc connection with params" + JSONObject.toJSONString(output, true));		
	}	
	
	/**
	 * 测试数据库连接是否正常
	 */
	public boolean isConnectSuccess() throws SQLException {
		// The connection is closed by try-with-resources; this either returns true or throws
		// SQLException, never false.
		try (Connection conn = dataSource.getConnection()) {
			return true;
		}
	}
	
	public DriverManagerDataSource getDataSource() {
		return dataSource;
	}
	
	public DsInfoDto getDataSourceDto() {
		return ds;
	}
	
	/**
	 * 
	 * @param sql 查询的sql语句
	 * @param limit  0代表不限制
	 * @param args sql中?参数的值
	 * @return
	 */
	@Override
	public List<Map<String, Object>> execute(String sql,int limit, Object... args) throws ExecuteSqlException{
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// Integer.MAX_VALUE and non-positive limits become 0, which JDBC treats as no row cap; for
		// example -1 returns every row, while 100 stops at 100 rows.
		if(limit==Integer.MAX_VALUE || limit<=0)
			limit = 0;
		jdbcTemplate.setMaxRows(limit);		
		log.info("[sql executor execute sql]:\n" + sql);
		// With no args the SQL runs unparameterised; otherwise args bind to its ? placeholders in
		// order.
		return args.length == 0 ? jdbcTemplate.queryForList(sql) : jdbcTemplate.queryForList(sql, args);
	}

	@Override
	public List<Object[]> execute(Cell[] header,String sql,int limit) throws ExecuteSqlException {
		long start = System.currentTimeMillis();
		List<Map<String, Object>> result  = execute(sql,limit);	
		List<Object[]> data = getDataMap(header,result);
		// getDataMap returns null for an empty result, so the logged size falls back to 0.
		int size = 0;
		if(data!=null){
			size = data.size();
		}
		log.info("execute sql cost " + (System.currentTimeMillis() - start) + ",result size is " + size + " \n ");
		return data;
	}	
	
	@Override
	public CellSet execute(Cell[] header, String sql, Object... args) throws ExecuteSqlException {
		List<Map<String, Object>> result  = execute(sql,0,args);	
		List<Object[]> data = getDataMap(header,result);
		CellSet set = new CellSet();
		set.setHead(header);
		set.setData(data);
		return set;
	}	

	/**
	 * Returns null rather than an empty list when ArrayListUtil.isBlank reports the result blank.
	 * Each row becomes an array with one slot per header cell, looked up by the cell's key. A
	 * missing or null value becomes the marker string "#NULL".
	 */
	private List<Object[]> getDataMap(Cell[] head, List<Map<String, Object>> resultSet){		
		
		if(ArrayListUtil.isBlank(resultSet)) return null;

		List<Object[]> data = new ArrayList<Object[]>(resultSet.size());
		for (Map<String, Object> rs :resultSet){			
				Object[] d = new Object[head.length];
				for(int i=0;i<head.length;i++){
					Object value = rs.get(head[i].getKey());
					if(value==null)
						d[i] = "#NULL";
					else if(head[i].getDataType()==Cell.DATATYPE_DATETIME 
							||value instanceof Timestamp
							||value instanceof Date){
						// Timestamp extends Date, so both go through fomateDate, with any "
						// 00:00:00" text removed so midnight values show only the date part. A
						// DATETIME cell holding some other type is kept unchanged.
						if(value instanceof Timestamp ||value instanceof Date)
							d[i] = StringUtil.fomateDate((Date)value).replaceAll(" 00:00:00", "");
						else
							d[i] = value;
					}else{
						d[i] = value;
					}
				}
			data.add(d);
		}
		return data;
	}
	
	/**
	 * 获得多数据集
	 * @param head
	 * @param resultSet
	 * @return
	 */
	public List<Object[]> getDataList(Cell[] head, List<Map<String, Object>> resultSet){		
		
		if(ArrayListUtil.isBlank(resultSet)) return null;

		List<Object[]> data = new ArrayList<Object[]>(resultSet.size());
		for (Map<String, Object> rs :resultSet){
			Object[] d = new Object[head.length];
			for(int i=0;i<head.length;i++){
				Object value = rs.get(head[i].getKey());
				d[i] = value;
			}
			data.add(d);
		}
		return data;
	}	
	
	@Override
	public List<ColumnDef> getColumnDef(String tableName) throws ExecuteSqlException  {
		try (Connection conn = dataSource.getConnection()) {
			DatabaseMetaData meta = conn.getMetaData();
			
			String schemaPattern = "%";
			// Dialects that need it restrict the lookup to the schema named by the upper-cased
			// connection user; otherwise every schema matches.
			if(dialect.needSchemaPattern())
				schemaPattern = meta.getUserName().toUpperCase(); 
			
			ResultSet colRet = meta.getColumns(null, schemaPattern, tableName, "%");
			ResultSet prkey = meta.getPrimaryKeys(null, null, tableName);
			Set<String> priKey = new HashSet<String>();
			while(prkey.next()) {
				// Column 4 of the getPrimaryKeys result is COLUMN_NAME; matching below uses the
				// name's original case, before it is lower-cased.
				priKey.add(prkey.getString(4));
			}
			
			List<ColumnDef> columns = new ArrayList<ColumnDef>();
			while(colRet.next()) {
				String columnCode   = colRet.getString("COLUMN_NAME");
				String columnName   = colRet.getString("REMARKS");				
				String dataType  = colRet.getString("TYPE_NAME");				
				int order= colRet.getInt("ORDINAL_POSITION");
				int decimalDigits = colRet.getInt("DECIMAL_DIGITS");				
				int dt = dialect.toDataType(dataType, decimalDigits);
				ColumnDef column = new ColumnDef();
				// When REMARKS is blank, the column code doubles as its display name.
				if(StringUtil.isBlank(columnName))
					columnName = columnCode;
				
				column.setName(columnName);
				column.setCode(columnCode.toLowerCase());
				column.setDataType(dt);
				column.setOrder(order);
				if(priKey.contains(columnCode)) {
					column.setIsPrimary(1);
				}else {
					column.setIsPrimary(0);
				}
				columns.add(column);
			}
			return columns;
		} catch (Exception e) {
			log.error("get table struct error.", e);
			return null;
		}
	}
	
	/**
	 * Sends all statements as one JDBC batch and returns the driver's per-statement update counts
	 * in the same order.
	 */
	public int[] batchUpdate(String[] sqls) throws ExecuteSqlException {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		log.info("[sql executor batch execute sql size]:\n" + sqls.length);
		return jdbcTemplate.batchUpdate(sqls);
	}	
	
    public int update(String sql) throws ExecuteSqlException {
    	JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    	log.info("[sql executor update]:\n" + sql);
    	return jdbcTemplate.update(sql);
    }
    
    public Dialect getDialect() {
		return dialect;
	}

	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}
	
    /**
     * Manual check: runs a sample query with limit -1 (no cap), then prints the figures from
     * getTableCountAndSize for each listed table.
     */
    public static void main(String[] args) throws ExecuteSqlException {  
    	DsInfoDto datasource = TestDatasource.getMysqlTestDS();
    			  
       	SqlExecutor sqlExecutor = new SqlExecutor(datasource);
	    sqlExecutor.execute("select * from `10000000000销售`", -1);

	    List<String> tables = sqlExecutor.getMetaTables();
	    List<Long> countSize = new ArrayList<Long>(2);
	    for(String tableName : tables) {
	    	countSize = sqlExecutor.getTableCountAndSize(tableName);
		    System.out.println("tableName = " + tableName);
		    System.out.println("data_length = " + countSize.get(0) + "\n");
		    System.out.println("table_rows = " + countSize.get(1));
	    }
   }

	@Override
	public List<String> getMetaTables() throws ExecuteSqlException {
			
		// Every dialect listing query has $1 replaced by the database name. Results are merged in
		// first-seen order, with repeated names skipped. Rows lacking the name column are ignored.
		String schema = ds.getDbName();		
		String[] sqls = dialect.getShowTableSql();
		List<String> tables = new ArrayList<String>();
		for(String sql : sqls) {
			sql = sql.replace("$1", schema);
			List<Map<String, Object>> result  = execute( sql ,0);
			if(result==null||result.size()==0)
				continue;
			
			String tableNameKey = "TABLE_NAME";
			
			for(Map<String, Object> map: result) {
				// In the distributed SQL mode, listing rows carry the name under tab_name instead
				// of TABLE_NAME.
				if(dialect.getSqlMode()==Constants.SQL_MODE_DISTRIUTE)
					tableNameKey = "tab_name";
				Object tableName = map.get(tableNameKey);
				if(tableName==null) continue;
				String tn = String.valueOf(tableName);
				if(tables.contains(tn))
					continue;
				tables.add(tn);				
			}
		}		
		return tables;
	}

	@Transactional
	@Override
	public int batchUpdate(String sql, List<Object[]> argsets)
			throws ExecuteSqlException {
		// A blank argument list returns 0 without touching the database. Otherwise the count
		// returned is the number of argument sets, not the driver's update counts.
		if(ArrayListUtil.isBlank(argsets))
			return 0;
		long start = System.currentTimeMillis();
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		
		jdbcTemplate.batchUpdate(sql, argsets);
		log.info("[sql executor batch execute sql size]:\n" + sql 
				+ ",params size:" + argsets.size()
				+ ",cost " + (System.currentTimeMillis() - start));
		return argsets.size();		
	}

	@Override
	public int batchSqlUpdate(String sql, List<Object[]> argsets)
			throws ExecuteSqlException { 
		// Queued rows are sent every 500 updates, and flush sends the rest; for example 1200 rows
		// go out as 500, 500 and 200. A single VARCHAR parameter type is declared.
		BatchSqlUpdate batchUpdate = new BatchSqlUpdate(dataSource, sql);
		batchUpdate.setBatchSize(500);
	    batchUpdate.setTypes(new int[]{java.sql.Types.VARCHAR});
	    for (Object[] args : argsets) {
	    	batchUpdate.update(args);
	    }
	    batchUpdate.flush();
	    return argsets.size();
	}

	@Override
	public boolean isTableExist(String tableName) throws ExecuteSqlException {
		try (Connection conn = dataSource.getConnection()) {
			DatabaseMetaData meta = conn.getMetaData();
			
			String schemaPattern = "%";
			if(dialect.needSchemaPattern())
				schemaPattern = meta.getUserName().toUpperCase(); 
			
			// Dialects flagged case-sensitive get the name upper-cased before the lookup.
			if(dialect.needCaseSensitive())
				tableName = tableName.toUpperCase();
			
			ResultSet colRet = meta.getColumns(null, schemaPattern, tableName, "%");
			
			// A table counts as existing when the column lookup yields at least one row.
			if(!colRet.next())
				return false;
			else		
				return true;
		} catch (SQLException e) {
			log.error("check table exist error.", e);
			throw new ExecuteSqlException(e.getMessage());
		}
	}

	@Override
	public boolean createIndex(String tableName, String columns) throws ExecuteSqlException{
		// The index name is the column list with commas turned into underscores: columns "a,b" on
		// table t give CREATE INDEX a_b ON t(a,b). The existence query runs first, so an existing
		// index is not created again. Both paths return true.
		String indexName = columns.replace(",", "_");
		List<Map<String, Object>> result  = execute( dialect.getIndexExistSql(tableName, indexName) ,0);
		if(ArrayListUtil.isNotBlank(result))
			return true;
		update("CREATE INDEX "+indexName+" ON " + tableName + "("+columns+")");
		return true;		
	}	
	
   /**
    * The number of dialect templates picks the strategy, and the result holds the data length
    * first and the row count second.
    */
   public List<Long> getTableCountAndSize(String tableName) throws ExecuteSqlException {	  
	   String[] sqls = dialect.getShowTableCountAndSizeSql();
	   List<Long> countSize = new ArrayList<Long>(2);
	   
	   String dataLengthKey = "DATA_LENGTH";
	   String tableRowsKey = "TABLE_ROWS";
	   
	   int sqlNum = sqls.length;
	   // One template: $1 is the table and $2 the database name. Each result row adds two numbers,
	   // with 0 for nulls. When more than 2 rows come back, the lower-case keys data and rows are
	   // read instead.
	   if(sqlNum==1) {
		    String tableSchema = ds.getDbName();
		    
	     	String sql = sqls[0];
			sql = sql.replace("$1", tableName);
			sql = sql.replace("$2", tableSchema);
			  		
			List<Map<String, Object>> result  = execute( sql ,0);
			if(result==null||result.size()==0)
				return countSize;
			
			if(result.size()>2) {
				dataLengthKey = "data";
				tableRowsKey = "rows";
			}
			
			for(Map<String, Object> map: result) {			
				Object dataLength = map.get(dataLengthKey);
				if(dataLength==null) {
					countSize.add(0l);
				}else {
					Long datalength=Long.parseLong(String.valueOf(dataLength));
					countSize.add(datalength);
				}
				
				Object tableRows = map.get(tableRowsKey);
				if(tableRows==null) {
					countSize.add(0l);
				}else {
					Long tablerows=Long.parseLong(String.valueOf(tableRows));
					countSize.add(tablerows);
				}				
			}			
	   }
	   else if(sqlNum==2) {
		   int i=0;
		   for(String sql : sqls) {
				sql = sql.replace("$1", tableName);
				
				List<Map<String, Object>> result  = execute( sql ,0);
				if(result==null||result.size()==0) {
					countSize.add(0l);
					i++;
					continue;
				}
					
				Map<String, Object> map = result.get(0);
				String key = dataLengthKey;
				if(i==1)
					key = tableRowsKey;
				
				Object obj = map.get(key);
				Long res = Long.parseLong(String.valueOf(obj));
				countSize.add(res);
				i++;
			}
	   }
	   else if(sqlNum==3) {
		   String schema = ds.getDbUser();
		   int i=0;
		   for(String sql : sqls) {
				sql = sql.replace("$1", tableName);
				sql = sql.replace("$3", schema);
				if(i==1) {
					new JdbcTemplate(dataSource).execute(sql);
					i++;
					continue;
				}
				
				List<Map<String, Object>> result  = execute( sql ,0);
				if(result==null||result.size()==0) {
					countSize.add(0l);
				}
				else {
					Map<String, Object> map = result.get(0);
					String key = dataLengthKey;
					if(i==2)
						key = tableRowsKey;
					
					Object obj = map.get(key);
					Long res = Long.parseLong(String.valueOf(obj));
					countSize.add(res);
				}
				i++;
			}
	   }
	   
	   return countSize;	   
   }
}
