package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.olap.sql.mysql.MysqlDialect;
import com.mj.dsl.service.DataSourceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpSession;

/** Q1 over a MySQL data source and over a stored file, Q2. */
public class QueryTest extends WebTestBase {

	static final JdbcTemplate ROOT = new JdbcTemplate(new DriverManagerDataSource(
			"jdbc:mysql://127.0.0.1:3306/mj_data?useSSL=false&useUnicode=true&characterEncoding=UTF-8", "root", ""));

	@Autowired
	private DataSourceService dataSourceService;
	@Autowired
	private ExcelsDAO excelsDAO;

	/** One item of D, M or F: {"position":[db,table,column],"config":{k:v,...}}. */
	static String item(String db, String table, String column, String... config) {
		JSONObject conf = new JSONObject(true);
		for (int i = 0; i < config.length; i += 2) {
			conf.put(config[i], config[i + 1]);
		}
		return "{\"position\":[\"" + db + "\",\"" + table + "\",\"" + column + "\"],\"config\":" + conf + "}";
	}

	static String query(Integer dsId, String d, String m, String f, String l) {
		return "[{\"dataSourceId\":" + dsId + ",\"D\":[" + d + "],\"M\":[" + m + "],\"F\":[" + f + "]"
				+ (l == null ? "" : ",\"L\":\"" + l + "\"") + "}]";
	}

	/** Stores a table in the data database with its sheet row, as the file import does. */
	static ExcelsDO storeFile(ExcelsDAO dao, String table, String names, String columns, Object[]... rows) {
		ROOT.execute("CREATE TABLE `" + table + "` (" + columns + ") DEFAULT CHARSET utf8");
		for (Object[] row : rows) {
			ROOT.update("INSERT INTO `" + table + "` VALUES (" + "?,?,?,?".substring(0, row.length * 2 - 1) + ")", row);
		}
		ExcelsDO ex = new ExcelsDO();
		ex.setUid(1);
		ex.setProjectId(-1);
		ex.setIsDel(0);
		ex.setExcelScreenName(table);
		ex.setExcelSheetName(table);
		ex.setColNameArr(names);
		return dao.save(ex);
	}

	private JSONObject execute(MockHttpSession s, String query) throws Exception {
		return json(post("/query/execute").session(s).param("params", query).param("c_type", "3"));
	}

	private static List<String> firstColumn(JSONObject r) {
		List<String> ids = new ArrayList<String>();
		JSONArray rows = r.getJSONObject("data").getJSONArray("data");
		for (int i = 0; rows != null && i < rows.size(); i++) {
			ids.add(rows.getJSONArray(i).getString(0));
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void sqlExecutorRunsEveryBatchRowAndTakesNamesWithDollar() throws Exception {
		String db = "mjt_b$" + Long.toString(System.nanoTime(), 36);
		ROOT.execute("CREATE DATABASE `" + db + "`");
		try {
			ROOT.execute("CREATE TABLE `" + db + "`.t (marker VARCHAR(9))");
			ROOT.update("INSERT INTO `" + db + "`.t VALUES ('a'),('b'),('c')");
			DsInfoDto ds = dataSourceService.getExcelDs();
			ds.setDbName(db);
			SqlExecutor executor = new SqlExecutor(ds);
			assertEquals("[t]", executor.getMetaTables().toString());
			assertEquals(2, executor.getTableCountAndSize("t").size());
			List<Object[]> rows = Arrays.asList(new Object[] { "a" }, new Object[] { "b" });
			assertEquals(2, executor.batchSqlUpdate("DELETE FROM t WHERE marker = ?", rows));
			assertEquals("[c]", ROOT.queryForList("SELECT marker FROM `" + db + "`.t", String.class).toString());
			// with three statements (DB2's), the middle one refreshes the statistics before the rows are read
			executor.setDialect(new MysqlDialect() {
				public String[] getShowTableCountAndSizeSql() {
					return new String[] { "SELECT 7 AS DATA_LENGTH", "INSERT INTO $1 VALUES ('$3')", "SELECT COUNT(*) AS TABLE_ROWS FROM $1" };
				}
			});
			assertEquals("[7, 2]", executor.getTableCountAndSize("t").toString());
		} finally {
			ROOT.execute("DROP DATABASE `" + db + "`");
		}
	}

	@Test
	public void q1MysqlSource() throws Exception {
		String db = "mjt_q_" + Long.toString(System.nanoTime(), 36);
		ROOT.execute("CREATE DATABASE " + db + " DEFAULT CHARSET utf8");
		try {
			ROOT.execute("CREATE TABLE " + db + ".t (id INT PRIMARY KEY, city VARCHAR(9), day DATE, amount INT, note VARCHAR(9))");
			ROOT.update("INSERT INTO " + db + ".t VALUES (1,'bj','2020-01-05',10,NULL),(2,'bj','2020-03-01',20,'x'),"
					+ "(3,'sh','2021-02-01',30,NULL),(4,'sh','2021-06-01',40,'y'),(5,'gz','2021-07-01',40,NULL)");
			MockHttpSession s = login(1, "q@t.t", 1);
			JSONObject p4 = json(post("/project/data_source/connect").session(s).param("ds_name", db)
					.param("project_name", db).param("db_name", db).param("host", "127.0.0.1").param("username", "root")
					.param("password", "").param("platform", "0").param("port", "3306").param("delay", "0"));
			int dsId = dataSourceService.getDataSourceId(p4.getIntValue("data"));

			// each measure type over a year level: the rows group by the year, not by the raw day
			StringBuilder m = new StringBuilder();
			for (String type : new String[] { "sum", "avg", "max", "min", "count", "COUNT", "average", "runningTotal" }) {
				m.append(m.length() == 0 ? "" : ",").append(item(db, "t", "amount", "measurescolumn", "amount", "measurestype", type));
			}
			JSONObject r = execute(s, query(dsId, item(db, "t", "day", "dimensionscolumn", "day", "level", "1"), m.toString(), "", "10"));
			assertTrue(r.getString("errorMsg"), r.getBooleanValue("success"));
			assertEquals("[[2020,30,15.0000,20,10,2,2,15.0000,2],[2021,110,36.6667,40,30,2,3,36.6667,3]]",
					r.getJSONObject("data").getJSONArray("data").toJSONString());
			JSONArray head = r.getJSONObject("data").getJSONArray("head");
			assertEquals("day", head.getJSONObject(0).getString("key"));
			assertEquals(4, head.getJSONObject(0).getIntValue("dataType"));
			assertEquals("amountDISTINCTCOUNT", head.getJSONObject(5).getString("key"));
			// the measure names are the result's head keys
			assertEquals("[amountSUM, amountAVG, amountMAX, amountMIN, amountDISTINCTCOUNT, amountCOUNT, amountAVG, amountCOUNT]",
					r.getJSONObject("data").getJSONObject("conf").getJSONArray("measure").toString().replace(",", ", ").replace("\"", ""));
			assertEquals(3, r.getJSONObject("data").getJSONObject("conf").getIntValue("cType"));

			// each filter operator, a filter on a date level, and the limit
			String[][] cases = { { "eq", "city", "bj", "[1, 2]" }, { "neq", "city", "bj", "[3, 4, 5]" },
					{ "in", "city", "bj,gz", "[1, 2, 5]" }, { "not_in", "city", "bj,gz", "[3, 4]" },
					{ "gt", "amount", "30", "[4, 5]" }, { "gte", "amount", "30", "[3, 4, 5]" }, { "lt", "amount", "20", "[1]" },
					{ "lte", "amount", "20", "[1, 2]" }, { "is_null", "note", "", "[1, 3, 5]" }, { "not_null", "note", "", "[2, 4]" } };
			String id = item(db, "t", "id", "dimensionscolumn", "id");
			String sum = item(db, "t", "amount", "measurescolumn", "amount", "measurestype", "sum");
			for (String[] c : cases) {
				String f = item(db, "t", c[1], "filterscomparison", c[0], "filtersoperators", c[2]);
				assertEquals(c[0], c[3], firstColumn(execute(s, query(dsId, id, sum, f, null))).toString());
			}
			String notSh = item(db, "t", "city", "filterscomparison", "neq", "filtersoperators", "sh");
			assertEquals("[5]", firstColumn(execute(s, query(dsId, id, sum, item(db, "t", "city", "filterscomparison", "neq",
					"filtersoperators", "bj") + "," + notSh, null))).toString());
			String year = item(db, "t", "day", "filterscomparison", "eq", "filtersoperators", "2021", "level", "1");
			assertEquals("[3, 4, 5]", firstColumn(execute(s, query(dsId, id, sum, year, "-1"))).toString());
			assertEquals(2, firstColumn(execute(s, query(dsId, id, sum, "", "2"))).size());
			assertTrue(execute(s, query(dsId, id, sum, "", "2")).getString("sql").endsWith("limit 0,2"));

			// a read-only member may not run queries
			assertEquals(4, execute(login(1, "q@t.t", 3), query(dsId, id, sum, "", null)).getIntValue("errorLevel"));
		} finally {
			ROOT.execute("DROP DATABASE " + db);
		}
	}

	@Test
	public void q1StoredFileAndQ2() throws Exception {
		String table = "21435660530中国省份城市";
		ExcelsDO ex = storeFile(excelsDAO, table, "省份,城市,人口,GDP",
				"column0 VARCHAR(9), column1 VARCHAR(9), column2 INT, column3 DOUBLE",
				new Object[] { "广东", "广州", 15, 2.5 }, new Object[] { "广东", "深圳", 13, 3.0 },
				new Object[] { "湖北", "武汉", 11, 1.5 });
		try {
			String d = item("excels", table, "column0", "dimensionscolumn", "column0");
			String m = item("excels", table, "column2", "measurescolumn", "column2", "measurestype", "max");
			JSONObject r = execute(login(1, "q@t.t", 2), query(null, d, m, "", "10"));
			assertEquals("[[\"广东\",15],[\"湖北\",11]]", r.getJSONObject("data").getJSONArray("data").toJSONString());
			assertEquals("省份", r.getJSONObject("data").getJSONArray("head").getJSONObject(0).getString("value"));
			assertEquals("人口", r.getJSONObject("data").getJSONArray("head").getJSONObject(1).getString("value"));
			// a session before any project is opened holds no level
			MockHttpSession noLevel = login(1, "q@t.t", 2);
			noLevel.removeAttribute("level");
			assertEquals(r.getJSONObject("data").getJSONArray("data"), execute(noLevel, query(null, d, m, "", "10")).getJSONObject("data").getJSONArray("data"));

			r = json(get("/query/test"));
			assertEquals(1101, r.getJSONObject("data").getJSONObject("conf").getIntValue("cType"));
			assertEquals("[[\"广州\",2.5],[\"武汉\",1.5],[\"深圳\",3.0]]", r.getJSONObject("data").getJSONArray("data").toJSONString());
			assertEquals("GDP", r.getJSONObject("data").getJSONArray("head").getJSONObject(1).getString("value"));
		} finally {
			ROOT.execute("DROP TABLE `" + table + "`");
			excelsDAO.delete(ex.getId());
		}
	}
}
