/*
 * Checks the table and column metadata endpoints against a throwaway database on the local server.
 * The first @Before creates that database through SourceDb and connects it as a data source in a
 * new project. Static fields keep the database name, project id and data source id, so later tests
 * reuse them, and @AfterClass drops the database. The tests expect two tables, staff and sales,
 * with four columns in sales. Tests that change visibility switch it back, so they don't depend on
 * each other's order.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** O1-O7: the tables and columns of a MySQL data source on the local MariaDB. */
public class ObjectTest extends WebTestBase {

	/**
	 * One user id for the whole class, between 800000 and 899999.
	 */
	private static final int UID = 800000 + new Random().nextInt(100000);
	private static String db;
	private static int projectId;
	private static int dsId;

	private MockHttpSession s;

	/**
	 * The session is rebuilt for each test, but the source is connected only while db is still
	 * null. The connect answer's "data" is the project id.
	 */
	@Before
	public void connectOnce() throws Exception {
		s = login(UID, "o@t.t", 1);
		if (db == null) {
			db = SourceDb.create();
			projectId = json(SourceDb.connect(db, "ot" + UID, 0, 3306).session(s)).getIntValue("data");
			dsId = json(get("/ds").param("project_id", "" + projectId).session(s)).getJSONObject("data").getIntValue("dsId");
		}
	}

	@AfterClass
	public static void dropSource() {
		SourceDb.drop(db);
	}

	/**
	 * With visible=1 every table is listed, hidden ones with visible 0. With visible=0 only shown
	 * ones are listed, as hideAndShowTableAndColumn shows.
	 */
	private JSONArray tables(int visible) throws Exception {
		return json(get("/ds/table").param("project_id", "" + projectId).param("visible", "" + visible).session(s)).getJSONArray("data");
	}

	private JSONArray columns(String table, int visible) throws Exception {
		return json(get("/ds/table/column").param("project_id", "" + projectId).param("table_name", table)
				.param("visible", "" + visible).session(s)).getJSONArray("data");
	}

	/** The entry of the list whose key holds the value (lists keep the order the metadata rows were saved in). */
	private static JSONObject find(JSONArray list, String key, String value) {
		for (Object o : list) {
			if (value.equals(((JSONObject) o).getString(key))) {
				return (JSONObject) o;
			}
		}
		throw new AssertionError(value + " not in " + list);
	}

	@Test
	public void dataSourceNameAndTablesAndColumns() throws Exception {
		JSONObject ds = json(get("/ds").param("project_id", "" + projectId).session(s)).getJSONObject("data");
		assertEquals("源" + db, ds.getString("dsName"));
		assertEquals(db, ds.getString("dbName"));
		assertEquals(2, tables(1).size());
		assertEquals(1, find(tables(1), "value", "sales").getIntValue("visible"));
		JSONArray cols = columns("sales", 1);
		assertEquals(4, cols.size());
		assertEquals("city", find(cols, "column", "city").getString("nick"));
		assertEquals(1, find(cols, "column", "sold").getIntValue("isDate"));
		// An unknown project id answers with errorLevel 3.
		assertEquals(3, json(get("/ds").param("project_id", "-9").session(s)).getIntValue("errorLevel"));
	}

	@Test
	public void renameTableAndColumn() throws Exception {
		// A table is named by its code (table name) together with ds_id. The answer echoes the new
		// name.
		JSONObject r = json(post("/object/table/rename").param("name", "职员").param("ds_id", "" + dsId).param("code", "staff").session(s));
		assertEquals("职员", r.getString("data"));
		assertEquals("职员", find(tables(1), "value", "staff").getString("name"));
		assertEquals(3, json(post("/object/table/rename").param("name", "x").param("ds_id", "" + dsId).param("code", "nope").session(s)).getIntValue("errorLevel"));
		// The same user logged in with 3 as the last argument is refused.
		r = json(post("/object/table/rename").param("name", "x").param("ds_id", "" + dsId).param("code", "staff").session(login(UID, "o@t.t", 3)));
		assertEquals("操作失败，权限不包含此操作。", r.getString("errorMsg"));

		// Columns are renamed by their metadata id, taken from the list.
		int id = find(columns("staff", 1), "column", "name").getIntValue("id");
		assertTrue(json(post("/object/column/rename").param("object_id", "" + id).param("name", "姓名").session(s)).getBooleanValue("success"));
		assertEquals("姓名", find(columns("staff", 1), "column", "name").getString("nick"));
		assertEquals(3, json(post("/object/column/rename").param("object_id", "-1").param("name", "x").session(s)).getIntValue("errorLevel"));
	}

	@Test
	public void hideAndShowTableAndColumn() throws Exception {
		int id = find(columns("sales", 1), "column", "amount").getIntValue("id");
		assertTrue(json(post("/object/column/togglevisible").param("object_id", "" + id).param("visible", "0").session(s)).getBooleanValue("success"));
		// The hidden column drops out of the visible=0 list but stays in the full one.
		assertEquals(3, columns("sales", 0).size());
		assertEquals(4, columns("sales", 1).size());
		assertTrue(json(post("/object/column/togglevisible").param("object_id", "" + id).param("visible", "1").session(s)).getBooleanValue("success"));
		assertEquals(4, columns("sales", 0).size());

		JSONObject r = json(post("/object/table/togglevisible").param("code", "sales").param("ds_id", "" + dsId).param("visible", "0").session(s));
		// The answer's data is the table's new visible value.
		assertEquals(0, r.getIntValue("data"));
		assertEquals(1, tables(0).size());
		assertEquals(0, find(tables(1), "value", "sales").getIntValue("visible"));
		// Only 0 and 1 are accepted, and an unknown code is refused too.
		assertEquals(3, json(post("/object/table/togglevisible").param("code", "sales").param("ds_id", "" + dsId).param("visible", "2").session(s)).getIntValue("errorLevel"));
		assertEquals(3, json(post("/object/table/togglevisible").param("code", "nope").param("ds_id", "" + dsId).param("visible", "1").session(s)).getIntValue("errorLevel"));
		// Shows sales again so other tests see both tables.
		json(post("/object/table/togglevisible").param("code", "sales").param("ds_id", "" + dsId).param("visible", "1").session(s));
		assertEquals(2, tables(0).size());
	}
}
