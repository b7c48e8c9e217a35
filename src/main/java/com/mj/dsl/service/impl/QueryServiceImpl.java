/*
 * Turns the chart query JSON sent by the page into one grouped SQL select over a single table,
 * runs it, and wraps rows and header cells in a QueryResult. execute reads the first array element
 * and picks the SQL platform from the data source, using mysql when the id is missing, negative or
 * unknown. It fills a Query from keys M, D and F, builds the SQL and its ? arguments in
 * toSqlQuery, then builds header cells in getHead. A negative data source id means Excel data: its
 * columns come from the Excel store, otherwise from backup rows. Measure types are mapped the same
 * way in toQueryResult, toSqlQuery and getHead, so SQL aliases, measure names and header keys
 * agree, e.g. "priceAVG".
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellConfig;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.QueryConfig;
import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.dto.DataSourceDto;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.exception.NotSupportException;
import com.mj.dsl.jpa.dao.BackUpDAO;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.dao.SqlHistoryDAO;
import com.mj.dsl.jpa.domain.BackUpDO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.olap.sql.Dialect;
import com.mj.dsl.olap.sql.Operator;
import com.mj.dsl.olap.sql.Query;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.olap.sql.SqlQuery;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ExecutorService;
import com.mj.dsl.service.QueryService;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.Operate;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("queryService")
public class QueryServiceImpl implements QueryService{
	
	private static Logger log = LoggerFactory.getLogger(QueryServiceImpl.class); 
	
	@Autowired
	private ExecutorService executorService;
	
	@Autowired
	private DataSourceService dataSourceService;

	@Autowired
	private  ExcelsDAO excelsDAO;

	@Autowired
	private BackUpDAO backUpDAO;

	@Autowired
	private SqlHistoryDAO sqlHistoryDAO;
	
	/**
	 * 处理前端发送的参数，进行sql查询及执行，处理结果集
	 * @param json 前端传来的JSON数组，取第一个元素，可含dataSourceId、M、D、F、L
	 * @param ctype 图表类型
	 */
	@Override
	public QueryResult execute(String json, int ctype) {
		long start = System.currentTimeMillis();
		QueryResult result = new QueryResult();
		
		try{
			//对页面传过来的字符串数据封装成结构树等
			CellSet cellSet = null;
			Query query = new Query();
			// Only the first element of the JSON array is used.
			JSONObject obj = JSONObject.parseArray(json).getJSONObject(0);
			//取得对应平台类型
			Integer dataSourceId = null;
			if(obj.containsKey("dataSourceId")){
				dataSourceId =  obj.getInteger("dataSourceId");
			}
			// A missing or null dataSourceId becomes -1, which every later step reads as Excel
			// data.
			if(dataSourceId == null){
				dataSourceId = -1;
			}
			int platform = Platform.mysql.getPlatform();
			DataSourceDto ds = null;
			if(dataSourceId < 0){
				platform = Platform.mysql.getPlatform();
			}else {
				ds = dataSourceService.select(dataSourceId);
				if(ds == null){
					platform = Platform.mysql.getPlatform();
				}else{
					platform = ds.getdbType();
				}
			}
			String[] keys = new String[]{"M","D","F"};
			for (String key : keys) {
				query = toQueryResult(obj, query,key);
			}
			// Without an L key the limit stays unset, and toSqlQuery treats that as "-1". A JSON
			// null becomes Integer.MAX_VALUE. Any number, -1 included, ends up stored as its own
			// string, because the setL on the next branch replaces the one before it.
			if(obj.containsKey("L")){
				Integer limit = obj.getInteger("L");
				if(limit == null){
					query.setL(String.valueOf(Integer.MAX_VALUE));
				}else {
					if(limit == -1){
						query.setL(String.valueOf(Integer.MAX_VALUE));
					}
					query.setL(String.valueOf(limit));
				}
			}
			DsInfoDto datasource = dataSourceService.getDsInfoDto(dataSourceId);

			SqlExecutor executor = new SqlExecutor(datasource);
			List<Object> args = new ArrayList<Object>();
			// toSqlQuery appends the filter values to args in the order of their ? placeholders.
			// It must run before execute receives args.toArray().
			String sqlSelect = toSqlQuery(obj, query, platform, dataSourceId, args);
			Cell[] head = getHead(query, dataSourceId);
			cellSet = executor.execute(head, sqlSelect, args.toArray());
			// The config carries the chart type plus the dimension and measure names from
			// toQueryResult. Those names match the SQL aliases and header keys.
			CellConfig sqlConfig = new CellConfig();
			sqlConfig.setChartId(null);
			sqlConfig.setcType(ctype);
			sqlConfig.setDimension(query.getDimension());
			sqlConfig.setMeasure(query.getMeasure());
			cellSet.setConf(sqlConfig);
			cellSet.setDesc(null);
			cellSet.setRelation(null);
			//再次设置QueryResult结果
			result.setChartName(null);
			result.setData(cellSet);
			result.setCondition(obj);
			result.setSuccess(true);
			// This is the SQL text with ? placeholders; the filter values are not in it.
			result.setSql(sqlSelect);

		} catch (IOException e) {
			log.error("IO error", e);
			result.setSuccess(false);
			result.setErrorMsg(e.getMessage());
			result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
		} catch (ExecuteSqlException e) {
			log.error("Sql执行错误：",e);
			result.setSuccess(false);
			result.setErrorMsg(e.getMessage());
			result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
		} catch (NotSupportException e) {
			log.error("操作不支持错误：",e);
			result.setSuccess(false);
			result.setErrorMsg(e.getMessage());
			result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
		} catch (Exception e){
			log.error("异常错误：",e);
			result.setSuccess(false);
			result.setErrorMsg(e.getMessage());
			result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
		}
		
		// The time taken is logged on success and on failure alike.
		long end = System.currentTimeMillis();
		log.info("[execute query all cost     ####]"+(end-start));
		return result;
	}

	/**
	 * 以query为基础，拼装查询的sql语句
	 * @param query 查询条件
	 * @param dataSourceId 对应的数据源id，小于0时为Excel数据
	 * @param args 收集过滤值，按sql中?参数的顺序
	 * @return 带分页的sql语句
	 * @throws NotSupportException 跨库或跨表查询、未知字段或不支持的计算类型时抛出
	 * @throws Exception 
	 */
	private String toSqlQuery(JSONObject obj, Query query , int platform, int dataSourceId, List<Object> args) throws NotSupportException, Exception{
		// Each config's position is [database, table, column]. Every D, M and F entry must name
		// the same database and table as the first one seen, or the query is rejected as
		// cross-database or cross-table.
		String dbName = null;
		String tableName = null;
		String column = null;
		List<String> columns = new ArrayList<String>();
		Dialect dialect = Platform.getPlatform(platform).getDialect();
		SqlQuery sqlQuery = new SqlQuery(true, dialect);
		for (QueryConfig config : query.getD()) {
			List<String> pos = config.getPosition();
			if(dbName != null && !pos.get(0).equals(dbName)){
				throw new NotSupportException("跨库");
			}
			if(tableName != null && !pos.get(1).equals(tableName)){
				throw new NotSupportException("跨表");
			}
			dbName = pos.get(0);
			tableName = pos.get(1);
			column = pos.get(2);
			columns.add(column);
			
			Map<String,String> dimInfo = config.getConfig();
			String dimExpr = column;
			//处理日期
			if(dimInfo.containsKey("level")){
				int level = Integer.parseInt(dimInfo.get("level"));
				dimExpr = getDateExpr(dialect,level,column);
			}
			sqlQuery.addSelect(dimExpr,column);
			sqlQuery.addGroupBy(dimExpr);
		}
		sqlQuery.addFrom(tableName);

		// Each measurestype is renamed before use. "count" becomes COUNT(DISTINCT col) with alias
		// colDISTINCTCOUNT. "COUNT" and "runningTotal" become COUNT(col), "average" becomes
		// AVG(col), and any other type is used as written, e.g. "sum" gives SUM(col) with alias
		// colSUM.
		String cacuType = "SUM";
		for (QueryConfig config : query.getM()) {
			List<String> pos = config.getPosition();
			if(dbName != null && !pos.get(0).equals(dbName)){
				throw new NotSupportException("跨库");
			}
			if(tableName != null && !pos.get(1).equals(tableName)){
				throw new NotSupportException("跨表");
			}
			dbName = pos.get(0);
			tableName = pos.get(1);
			column = pos.get(2);
			columns.add(column);
			Map<String,String> mconfig = config.getConfig();
			cacuType = mconfig.get("measurestype");
			String newType = "";
			if(cacuType.equals("count")){
				newType = "distinctCount";
			}else if(cacuType.equals("COUNT")){
				newType = "count";
			}else if(cacuType.equalsIgnoreCase("average")){
				newType = "avg";
			}else if(cacuType.equalsIgnoreCase("runningTotal")){
				newType = "count";
			}else {
				newType = cacuType;
			}
			// The type is pasted into the SQL text, so only word characters are accepted.
			if(!newType.matches("\\w*")){
				throw new NotSupportException("此计算类型");
			}
			String cacuExpr = newType.toUpperCase()+"("+column+")";
			// An empty type selects the column as is, with no aggregate, under the alias of the
			// bare column name.
			if(StringUtil.isBlank(newType)){
				cacuExpr = column;
			}
			if(newType.toUpperCase().equals("DISTINCTCOUNT")){
				cacuExpr = "COUNT(DISTINCT " + column + ")";
			}
			sqlQuery.addSelect(cacuExpr,column+newType.toUpperCase());
		}
		if(ArrayListUtil.isNotBlank(query.getF())){
			// Conditions that differ only in their values read the same with ? parameters, and the
			// where list drops a repeated clause, so the filters go in as one clause.
			StringBuilder filters = new StringBuilder();
			for (QueryConfig config : query.getF()) {
				List<String> pos = config.getPosition();
				if(dbName != null && !pos.get(0).equals(dbName)){
					throw new NotSupportException("跨库");
				}
				if(tableName != null && !pos.get(1).equals(tableName)){
					throw new NotSupportException("跨表");
				}
				dbName = pos.get(0);
				tableName = pos.get(1);
				column = pos.get(2);
				columns.add(column);
				
				Map<String,String> fconfig = config.getConfig();
				String op = fconfig.get("filterscomparison");
				String value = fconfig.get("filtersoperators");
				//处理日期
				if(fconfig.containsKey("level")){
					int level = Integer.parseInt(fconfig.get("level"));
					// The date expression replaces column only after the raw name was added to
					// columns, so the known-columns check still sees the plain name.
					column = getDateExpr(dialect,level,column);
				}
				// The comparison code is mapped through Operate to an Operator. Its getExpr
				// returns the condition with ? placeholders and adds the values to args, giving
				// e.g. "a = ? AND b > ?" over two filters.
				String expr = Operator.getOperator(Operate.getOperator(op)).getExpr(column, value, args);
				filters.append(filters.length() == 0 ? "" : " AND ").append(expr);
			}
			sqlQuery.addWhere(filters.toString());
		}
		// Column names go into the SQL text as written, so each one must be listed for this table.
		// An unknown table yields an empty list and fails the check as well.
		if(!knownColumns(dataSourceId, tableName).containsAll(columns)){
			throw new NotSupportException("未知字段");
		}
		String selectSql = sqlQuery.toString();

		String limitStr = query.getL();
		// A blank limit becomes "-1", so limitStr is never null here and getLimitSql always runs.
		// A non-numeric L makes parseInt throw, and execute reports that error.
		if(StringUtil.isBlank(limitStr)) {
			limitStr = "-1";
		}

		if(limitStr != null){
			int limit = Integer.parseInt(limitStr);
			selectSql = getLimitSql(sqlQuery.toString(), dialect,limit);
		}
		return selectSql;
	}
	
	/**
	 * 表的字段：Excel数据取自存储的表，其他取自备份表
	 * @param dataSourceId 对应的数据源id，小于0时为Excel数据
	 * @param tableName 对应查询的表名
	 * @return 字段名列表，没有此表时为空
	 */
	private List<String> knownColumns(int dataSourceId, String tableName) throws ExecuteSqlException{
		// For Excel data, columns are read only when an undeleted sheet with this name exists,
		// taking the column codes from the Excel data source. Otherwise they are the column values
		// of the backup rows for this data source and table.
		List<String> columns = new ArrayList<String>();
		if(dataSourceId < 0){
			if(excelsDAO.findByExcelSheetNameAndIsDel(tableName,0) != null){
				List<ColumnDef> columnDefs = new SqlExecutor(dataSourceService.getExcelDs()).getColumnDef(tableName);
				for(int i = 0; columnDefs != null && i < columnDefs.size(); i++){
					columns.add(columnDefs.get(i).getCode());
				}
			}
		}else {
			for (BackUpDO bu : backUpDAO.findByDataSourceIdAndTable(dataSourceId, tableName)) {
				columns.add(bu.getColumn());
			}
		}
		return columns;
	}

	/**
	 * 获得日期类型的计算表达式
	 * @param dialect 对应的数据库类型
	 * @param level 对应的日期精度
	 * @param expr 列名表达式
	 * @return
	 */
	public String getDateExpr(Dialect dialect, int level, String expr){
		// Passes the column expression and level straight to the dialect.
		return dialect.getQueryDate(expr, level);
	}

	/** 
	 * 拼装为对应分页sql
	 * @param sql 对应的sql语句
     * @param dialect 要拼装的数据库方言
     * @param limit 最大返回行数
     * @return
     */  
    private String getLimitSql(String sql, Dialect dialect, int limit){  
    	// If the dialect gives a blank clause for (0, limit), the SQL is returned unchanged.
    	// Otherwise the clause goes before a trailing semicolon, so "select x from t;" becomes
    	// "select x from t <clause>;".
    	String limitSql = dialect.limit(0, limit);
    	if(StringUtil.isBlank(limitSql)){
    		return sql;
    	}
    	sql = sql.trim();  
    	if(sql.endsWith(";")){  
    		sql = sql.substring(0, sql.length()-1);  
    		sql += " "+limitSql+";" ;  
    	}else{  
    		sql += " "+limitSql;  
    	}  
    	return sql;  
    } 
	
	/**
	 * 获取前端传来的数据，填入Query对应的key中去，key取值为M,D,F
	 * @param obj jsonObject对象
	 * @param query 要填充的Query对象
	 * @param key 对应的M,D,F
	 */
	@SuppressWarnings("unchecked")
	private Query toQueryResult(JSONObject obj, Query query, String key){
		// A missing key leaves the query untouched. Each array element must be a JSON object, as
		// it is cast before conversion to QueryConfig.
		if(obj.containsKey(key)){
			JSONArray array = obj.getJSONArray(key);
			List<QueryConfig> configs = new ArrayList<QueryConfig>();
			QueryConfig config = null;
			for (Object object : array) {
				config = JSONObject.toJavaObject((JSONObject)object, QueryConfig.class);
				configs.add(config);
			}
			Map<String,String> confMap = null;
			List<String> dm = new ArrayList<String>();
			// The names use measurescolumn with the same type mapping as toSqlQuery. They equal
			// the SQL aliases when measurescolumn matches the column in the position.
			if(key.equals("M")){
				query.setM(configs);
				for (QueryConfig conf : configs) {
					confMap = conf.getConfig();
					String column = confMap.get("measurescolumn");
					String type = confMap.get("measurestype");
					//与sql别名及表头一致
					if(type.equals("count")){
						type = "distinctCount";
					}else if(type.equals("COUNT") || type.equalsIgnoreCase("runningTotal")){
						type = "count";
					}else if(type.equalsIgnoreCase("average")){
						type = "avg";
					}
					dm.add(column+type.toUpperCase());
				}
				query.setMeasure(dm);
			}else if(key.equals("D")){
				query.setD(configs);
				for (QueryConfig conf : configs) {
					confMap = conf.getConfig();
					String column = confMap.get("dimensionscolumn");
					dm.add(column);
				}
				query.setDimension(dm);
			}else if(key.equals("F")){
				query.setF(configs);
			}
		}
		return query;
	}
	
	/**
	 * 组装表头数据
	 * @param query 查询条件
	 * @param dataSourceId 对应的数据源id，小于0时为Excel数据
	 * @return 表头单元数组
	 */
	private Cell[] getHead(Query query, int dataSourceId){
		// The table name comes from the first dimension, so at least one dimension is required.
		List<QueryConfig> dims = query.getD();
		List<QueryConfig> measures = query.getM();
		String tableName = dims.get(0).getPosition().get(1);
		// The array has room for every dimension and measure, but cells that are not found are
		// skipped. Example: two dimensions and one measure with one dimension unknown give length
		// 3 with the last slot null.
		Cell []head = new Cell[query.getD().size()+query.getM().size()];
		int headIndex = 0;
		Cell cell = null;
		String key = null;
		Map<String,String> config = null;
		for (QueryConfig dim : dims) {
			config = dim.getConfig();
			key = config.get("dimensionscolumn");
			cell = getHeadCell(dataSourceId, tableName, key, Cell.DATATYPE_VARCHAR);
			if(cell != null){
				head[headIndex] = cell;
				headIndex++;
			}
		}
		for (QueryConfig measure : measures) {
			config = measure.getConfig();
			String oldType = config.get("measurestype");
			String newType = "";
			if(oldType.equals("count")){
				newType = "distinctCount";
			}else if(oldType.equals("COUNT")){
				newType = "count";
			}else if(oldType.equalsIgnoreCase("average")){
				newType = "avg";
			}else if(oldType.equalsIgnoreCase("runningTotal")){
				newType = "count";
			}else {
				newType = oldType;
			}
			// The key looks like "price|AVG". getHeadCell looks up "price" and names the cell
			// "priceAVG", the same as the SQL alias.
			key = config.get("measurescolumn")+"|"+newType.toUpperCase();
			cell = getHeadCell(dataSourceId, tableName, key, Cell.DATATYPE_DOUBLE);
			if(cell != null){
				head[headIndex] = cell;
				headIndex++;
			}
		}
		return head;
	}
	
	/**
	 * 根据条件取得字段别名，Excel数据取自列名，其他取自备份表
	 * @param dataSourceId 对应的数据源id
	 * @param tableName 对应查询的表名
	 * @param key 表字段名
	 * @param dataType 当前查询数据类型，维度为1，度量为3，备份表中为日期时改为4
	 * @return cell单元，没有找到含有此字段的表头，返回null
	 */
	private Cell getHeadCell(int dataSourceId, String tableName, String key, int dataType){
		String value = null;

		// Dimension keys have no "|", so the whole key is the column looked up.
		String relkey = key.split("\\|")[0];

        if(dataSourceId<0){
            ExcelsDO excel = excelsDAO.findByExcelSheetNameAndIsDel(tableName,0);
            if(excel == null)return null;
            if(excel.getIsDel() == 1)
                return null;
            DsInfoDto dsInfoDto = dataSourceService.getExcelDs();
    		try {
				SqlExecutor sqlExecutor = new SqlExecutor(dsInfoDto);
				List<ColumnDef> columnDefs = sqlExecutor.getColumnDef(tableName);
				// Finds the position of the column (ignoring case) among the table's column codes,
				// and uses that position to pick the display name from the sheet's comma-separated
				// colNameArr. Example: codes [a, b, c] and key "B" give index 1, the second name.
				// With no match the index equals the number of columns.
				int index = 0;
				if(columnDefs != null && columnDefs.size()>0){
					for(int i = 0; i < columnDefs.size(); i++){
						if(columnDefs.get(i).getCode().equalsIgnoreCase(relkey)){
							break;
						}
						index++;
					}
				}
				String cols = excel.getColNameArr();
				value = cols.split("\\,")[index];
			} catch (ExecuteSqlException e) {
				e.printStackTrace();
			}
        }else {
			BackUpDO bu = backUpDAO.findByDataSourceIdAndTableAndColumn(dataSourceId, tableName, relkey);
			if(bu == null){
				return null;
			}else{
				value = bu.getNick();
				// A backup column flagged as a date changes the cell type to datetime, whatever
				// type the caller passed.
				if(bu.getIsDate() == 1){
					dataType = Cell.DATATYPE_DATETIME;
				}
			}
		}
		// Removing "|" makes the cell key equal to the SQL alias, e.g. "price|AVG" becomes
		// "priceAVG".
		Cell cell = new Cell(key.replaceAll("\\|", ""),value);
		cell.setDataType(dataType);
		return cell;
	}
	
}
