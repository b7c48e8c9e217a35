/*
 * Exercises the board and chart endpoints through MockMvc against a source database that SourceDb
 * creates on the local server. The first run of connectOnce creates that database and registers it
 * as a project and a data source. The static db, projectId and dsId then carry it across every
 * test, and dropSource removes it at the end. Each test makes its own board with newBoard and its
 * charts with newChart, which runs a sum-by-city query and saves the answer as the chart's config.
 * Assertions read that config back through the API or check rows directly by JDBC.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.writer.impl.ExcelWriter;
import com.mj.dsl.exception.DataException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** B1-B14: boards and charts whose config holds a query over a MySQL data source on the local MariaDB. */
public class BoardTest extends WebTestBase {

	/**
	 * Random.nextInt(99999) yields 0..99998, so UID lies in 900000..999998 and each run works as a
	 * user id unlikely to be left over; UID + 1 and UID + 2 serve as a second and third user.
	 */
	private static final int UID = 900000 + new Random().nextInt(99999);
	/**
	 * Static because JUnit 4 builds a new instance for each test, while the source database must
	 * outlive them; null until the first connectOnce.
	 */
	private static String db;
	private static int projectId;
	private static int dsId;

	@Autowired
	private DataSource dataSource;
	/**
	 * Owner session, rebuilt before every test with level argument 1.
	 */
	private MockHttpSession s;

	@Before
	public void connectOnce() throws Exception {
		s = login(UID, "o@t.t", 1);
		// The null check makes the source database, project and data source be created once per
		// class run rather than before every test.
		if (db == null) {
			db = SourceDb.create();
			// The project must exist before the /ds lookup below, which finds the data source by
			// project_id.
			projectId = json(SourceDb.connect(db, "bt" + UID, 0, 3306).session(s)).getIntValue("data");
			dsId = json(get("/ds").param("project_id", "" + projectId).session(s)).getJSONObject("data").getIntValue("dsId");
		}
	}

	@AfterClass
	public static void dropSource() {
		SourceDb.drop(db);
	}

	/**
	 * Board names must differ within the project, since a repeated name is refused (see
	 * listNewShowEditDeleteBoards), so each test passes its own name.
	 */
	private int newBoard(String name) throws Exception {
		return json(post("/board").param("project_id", "" + projectId).param("board_name", name).param("desc", "d")
				.param("position", "").session(s)).getJSONObject("data").getIntValue("boardId");
	}

	/** Runs the sum of amount by city (Q1) and saves its answer as a chart's config (B7). */
	private JSONObject newChart(int boardId, String name, int limit) throws Exception {
		// With limit 10 the query ends in "L":10; it has one dimension (city), one measure (sum of
		// amount) and an empty filter list F.
		String q = "[{\"dataSourceId\":" + dsId + ",\"D\":[{\"position\":[\"" + db + "\",\"sales\",\"city\"],\"config\":{\"dimensionscolumn\":\"city\"}}],"
				+ "\"M\":[{\"position\":[\"" + db + "\",\"sales\",\"amount\"],\"config\":{\"measurescolumn\":\"amount\",\"measurestype\":\"sum\"}}],"
				+ "\"F\":[],\"L\":" + limit + "}]";
		JSONObject r = json(post("/query/execute").param("params", q).param("c_type", "1").session(s));
		JSONObject config = new JSONObject();
		// The query answer's data, condition and sql are copied into the config so the chart holds
		// its answer; rows() later reads config.result.data back.
		config.put("result", r.get("data"));
		config.put("condition", r.get("condition"));
		config.put("sql", r.get("sql"));
		// Returns the whole answer, not just data, so callers can check errorLevel when creation
		// is refused.
		return json(post("/board/" + boardId + "/chart/new").param("config", config.toJSONString()).param("c_type", "1")
				.param("name", name).param("project_id", "" + projectId).param("excel_id", "0").session(s));
	}

	/**
	 * The path carries the chart id; the result is null once the chart is deleted.
	 */
	private JSONObject chart(int chartId) throws Exception {
		return json(get("/board/" + chartId + "/chart").session(s)).getJSONObject("data");
	}

	/**
	 * The config is stored as a JSON string, so it is parsed first; the data is returned as text
	 * so tests can look for fragments such as ["bj",15].
	 */
	private static String rows(JSONObject chart) {
		return JSONObject.parseObject(chart.getString("config")).getJSONObject("result").getString("data");
	}

	/**
	 * queryForObject expects exactly one row, so it serves both for a single isDel value and for
	 * COUNT(*).
	 */
	private int count(String sql, Object... args) {
		return new JdbcTemplate(dataSource).queryForObject(sql, Integer.class, args);
	}

	@Test
	public void listNewShowEditDeleteBoards() throws Exception {
		// Logged in with level 3, but the board listing stores the user's level in this project,
		// so the session reads 1 afterwards.
		MockHttpSession reader = login(UID, "o@t.t", 3);
		assertTrue(json(get("/board").param("project_id", "" + projectId).session(reader)).getString("data").contains("我的第一个仪表盘"));
		assertEquals(1, reader.getAttribute("level"));
		int boardId = newBoard("b1");
		// The second board with the same name is refused with an error message instead of being
		// created.
		assertEquals("仪表盘名已存在", json(post("/board").param("project_id", "" + projectId).param("board_name", "b1")
				.param("desc", "").param("position", "").session(s)).getString("errorMsg"));
		// A fresh level-3 session that has not gone through the listing is refused creation.
		assertEquals("操作失败，权限不包含此操作。", json(post("/board").param("project_id", "" + projectId).param("board_name", "b9")
				.param("desc", "").param("position", "").session(login(UID, "o@t.t", 3))).getString("errorMsg"));
		json(post("/board/" + boardId).param("auto_update", "1").param("need_report", "0").param("is_booked", "1")
				.param("board_name", "b1x").param("board_desc", "dx").session(s));
		JSONObject board = json(get("/board/" + boardId).session(s)).getJSONObject("data");
		assertEquals("b1x", board.getString("boardName"));
		assertEquals(1, board.getIntValue("isAutoupdate"));

		// Deleting the board also soft-deletes its chart: both the mj_chart and mj_sql_history
		// rows get isDel 1 rather than vanishing.
		int chartId = newChart(boardId, "c", 10).getJSONObject("data").getIntValue("chartId");
		assertEquals(boardId, json(delete("/board/" + boardId).session(s)).getIntValue("data"));
		assertEquals("仪表盘对象不存在", json(get("/board/" + boardId).session(s)).getString("errorMsg"));
		assertEquals(1, count("SELECT isDel FROM mj_chart WHERE chartId=?", chartId));
		assertEquals(1, count("SELECT isDel FROM mj_sql_history WHERE chartId=?", chartId));
	}

	/** B3-B5, B8, B10 take the level the user holds in the board's project, not the one another project left in the session. */
	@Test
	public void readOnlyMemberAndOutsiderChangeNoBoard() throws Exception {
		int boardId = newBoard("b6");
		int chartId = newChart(boardId, "c", 10).getJSONObject("data").getIntValue("chartId");
		// Makes UID + 1 a member of the project at level 3; UID + 2 gets no row and stays an
		// outsider.
		new JdbcTemplate(dataSource).update("INSERT INTO mj_project (projectId, uid, projectName, ctime, isDel, isExcel, `level`, loginId) VALUES (?,?,?,0,0,0,3,0)",
				projectId, UID + 1, "bt" + UID);
		// Both sessions pass level 1 at login, so the refusals below show the handlers look up the
		// project level instead of trusting the session.
		MockHttpSession reader = login(UID + 1, "r@t.t", 1), outsider = login(UID + 2, "x@t.t", 1);
		for (MockHttpSession other : new MockHttpSession[] { reader, outsider }) {
			assertEquals("操作失败，权限不包含此操作。", json(delete("/board/" + boardId).session(other)).getString("errorMsg"));
			assertEquals("操作失败，权限不包含此操作。", json(post("/board/" + boardId).param("auto_update", "0").param("need_report", "0")
					.param("is_booked", "0").param("board_name", "x").param("board_desc", "x").session(other)).getString("errorMsg"));
			assertEquals("操作失败，权限不包含此操作。", json(delete("/board/" + chartId + "/chart").session(other)).getString("errorMsg"));
		}
		// The read-only member may still read the board and chart, while the outsider gets no
		// data.
		assertEquals("b6", json(get("/board/" + boardId).session(reader)).getJSONObject("data").getString("boardName"));
		assertEquals("c", json(get("/board/" + chartId + "/chart").session(reader)).getJSONObject("data").getString("chartName"));
		assertNull(json(get("/board/" + boardId).session(outsider)).get("data"));
		// With no session at all, both reads answer with the not-logged-in message.
		assertEquals("用户未登录,请前往登录界面登录.", json(get("/board/" + boardId)).getString("errorMsg"));
		assertEquals("用户未登录,请前往登录界面登录.", json(get("/board/" + chartId + "/chart")).getString("errorMsg"));
		// The chart survived the refused deletes above.
		assertEquals("c", chart(chartId).getString("chartName"));
	}

	@Test
	public void newListShowEditDeleteCharts() throws Exception {
		int boardId = newBoard("b2");
		JSONObject r = newChart(boardId, "c1", 10);
		int chartId = r.getJSONObject("data").getIntValue("chartId");
		assertTrue(rows(r.getJSONObject("data")).contains("[\"bj\",15]"));
		// "%51s" pads "c" to 51 characters (50 spaces, then c); that name is refused with
		// errorLevel 3 and no chart is made, so the board still lists one.
		assertEquals(3, newChart(boardId, String.format("%51s", "c"), 10).getIntValue("errorLevel"));
		assertEquals(1, json(get("/board/" + boardId + "/charts").session(s)).getJSONArray("data").size());

		JSONObject chart = chart(chartId);
		assertEquals("c1", chart.getString("chartName"));
		assertTrue(rows(chart).contains("[\"sh\",20]"));
		// Head entry 0 is the dimension, entry 1 the measure.
		assertEquals("amount", JSONObject.parseObject(chart.getString("config")).getJSONObject("result")
				.getJSONArray("head").getJSONObject(1).getString("value"));

		// Saving the same config with c_type 2 changes only the type, and the answer echoes it.
		assertEquals(2, json(post("/board/" + chartId + "/chart").param("config", chart.getString("config")).param("c_type", "2")
				.session(s)).getJSONObject("data").getIntValue("cType"));
		assertEquals(2, chart(chartId).getIntValue("cType"));

		assertEquals(chartId, json(delete("/board/" + chartId + "/chart").session(s)).getIntValue("data"));
		assertNull(chart(chartId));
		// With no charts left the list answer has null data, not an empty array.
		assertNull(json(get("/board/" + boardId + "/charts").session(s)).get("data"));
		assertEquals(1, count("SELECT isDel FROM mj_sql_history WHERE chartId=?", chartId));
	}

	@Test
	public void reorderCharts() throws Exception {
		int boardId = newBoard("b3");
		int c1 = newChart(boardId, "c1", 10).getJSONObject("data").getIntValue("chartId");
		int c2 = newChart(boardId, "c2", 10).getJSONObject("data").getIntValue("chartId");
		// The second chart on a board gets order 1.
		assertEquals(1, chart(c2).getIntValue("order"));
		// Orders follow positions in the posted array: for [c2, c1], c2 becomes 0 and c1 becomes
		// 1.
		assertTrue(json(post("/board/chart/order").param("params", "[" + c2 + "," + c1 + "]").session(s)).getBooleanValue("success"));
		assertEquals(0, chart(c2).getIntValue("order"));
		assertEquals(1, chart(c1).getIntValue("order"));
		assertTrue(rows(chart(c1)).contains("[\"bj\",15]"));
		// A session logged in with level 3 is refused the reorder.
		assertFalse(json(post("/board/chart/order").param("params", "[" + c1 + "]").session(login(UID, "o@t.t", 3))).getBooleanValue("success"));
	}

	@Test
	public void refreshChartAndBoard() throws Exception {
		int boardId = newBoard("b4");
		int c1 = newChart(boardId, "c1", 10).getJSONObject("data").getIntValue("chartId");
		int c2 = newChart(boardId, "c2", 10).getJSONObject("data").getIntValue("chartId");
		// The sale is added after both charts saved their answers, so only a refresh can show it.
		SourceDb.addSale(db, 100, "gz", 7);
		// Refreshing one chart reruns only its stored query; c2 keeps its old answer without gz.
		assertTrue(json(post("/board/refreshchart").param("object_id", "" + c1).session(s)).getBooleanValue("success"));
		assertTrue(rows(chart(c1)).contains("[\"gz\",7]"));
		assertFalse(rows(chart(c2)).contains("gz"));
		SourceDb.addSale(db, 101, "sz", 8);
		// Refreshing the board reruns every chart on it, so c1 now shows sz and c2 picks up gz.
		assertTrue(json(post("/board/refreshboard").param("object_id", "" + boardId).session(s)).getBooleanValue("success"));
		assertTrue(rows(chart(c1)).contains("[\"sz\",8]"));
		assertTrue(rows(chart(c2)).contains("[\"gz\",7]"));
	}

	@Test
	public void exportChartToExcel() throws Exception {
		int boardId = newBoard("b5");
		int chartId = newChart(boardId, "c1", 1).getJSONObject("data").getIntValue("chartId");
		byte[] xlsx = mvc.perform(get("/board/chart/" + chartId + "/export/excel").param("chart_name", "c1").param("params", "")
				.session(s)).andReturn().getResponse().getContentAsByteArray();
		// The export leaves a file whose name holds _temp_<chartId>_ under temp/export; it is
		// deleted so runs don't pile up files.
		for (File f : new File(s.getServletContext().getRealPath("/"), "temp/export").listFiles((d, n) -> n.contains("_temp_" + chartId + "_"))) {
			f.delete();
		}
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("city", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("amount", sheet.getRow(0).getCell(1).getStringCellValue());
			// getLastRowNum is zero-based, so at least three rows: the header and two data rows.
			assertTrue(sheet.getLastRowNum() >= 2);
		}
		assertEquals(1, count("SELECT COUNT(*) FROM mj_record_excel_export WHERE chartId=? AND boardId=?", chartId, boardId));
		// A chart id that does not exist answers with errorLevel 4.
		assertEquals(4, json(get("/board/chart/-1/export/excel").param("chart_name", "c1").param("params", "").session(s)).getIntValue("errorLevel"));
	}

	@Test
	public void anExportThatCannotBeWrittenFails() throws Exception {
		// A regular file, so nothing can be created beneath its path.
		File notADirectory = File.createTempFile("export", ".tmp");
		notADirectory.deleteOnExit();
		CellSet cs = new CellSet();
		cs.setHead(new Cell[] { new Cell("column0", "city") });
		cs.setData(new ArrayList<Object[]>());
		try {
			// The writer must throw DataException; returning normally reaches fail.
			new ExcelWriter(notADirectory.getPath() + "/c.xlsx", Arrays.asList("c")).writeExcel(Arrays.asList(cs));
			fail("wrote below a file");
		} catch (DataException e) {
		}
	}
}
