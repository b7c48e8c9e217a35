package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.domain.ExcelsDO;

import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * R1-R6 over a query of a stored file (one row per name; measures x1, x2, y), on Rserve. The
 * expected numbers were computed by hand in R (see each test).
 */
public class DataAnalysisTest extends WebTestBase {

	private static final double[][] ROWS = { { 1, 5, 14 }, { 2, 3, 11 }, { 3, 6, 22 }, { 4, 2, 15 }, { 5, 4, 24 },
			{ 6, 1, 19 }, { 20, 30, 121 }, { 21, 28, 118 }, { 22, 33, 133 }, { 23, 29, 126 }, { 24, 31, 135 },
			{ 25, 27, 128 } };

	@Autowired
	private ExcelsDAO excelsDAO;
	private String table;
	private ExcelsDO sheet;

	@Before
	public void storeFile() {
		table = "q" + Long.toString(System.nanoTime(), 36) + "分析";
		Object[][] rows = new Object[ROWS.length][];
		for (int i = 0; i < ROWS.length; i++) {
			rows[i] = new Object[] { (i < 6 ? "a" : "b") + (10 + i), ROWS[i][0], ROWS[i][1], ROWS[i][2] };
		}
		sheet = QueryTest.storeFile(excelsDAO, table, "名称,销量,单价,金额 (元)",
				"column0 VARCHAR(9), column1 DOUBLE, column2 DOUBLE, column3 DOUBLE", rows);
	}

	@After
	public void dropFile() {
		QueryTest.ROOT.execute("DROP TABLE `" + table + "`");
		excelsDAO.delete(sheet.getId());
	}

	/** The query: dimension column0, the sums of column1..3. */
	private String query(String t) {
		String m = "";
		for (int i = 1; i <= 3; i++) {
			m += (i > 1 ? "," : "") + QueryTest.item("excels", t, "column" + i, "measurescolumn", "column" + i, "measurestype", "sum");
		}
		return QueryTest.query(null, QueryTest.item("excels", t, "column0", "dimensionscolumn", "column0"), m, "", null);
	}

	private JSONObject run(String path, String params) throws Exception {
		return json((path.contains("cluster") || path.equals("/linear") ? post(path) : get(path))
				.session(login(1, "a@t.t", 1)).param("params", params).param("query", query(table)));
	}

	/** lm(y ~ x1 + x2 + 0) predicts 49.45 at x1 = x2 = 10; model and coefficient p-values below 1e-10. */
	@Test
	public void r1Linear() throws Exception {
		JSONArray list = run("/linear", "{\"linear\":[{\"0\":\"10\",\"1\":\"10\"}]}").getJSONObject("data")
				.getJSONArray("dataAnalysisList");
		assertEquals(5, list.size());
		assertEquals("2", list.getString(0));
		assertEquals("49.0", list.getString(1));
		assertEquals("预测结果很准确，推荐预测值。历史数据量很少，基于少量数据量得出的预测，可能与实际准确值差距很大", list.getString(2));
		assertEquals("贡献度很大，推荐该度量加入预测", list.getString(4));
	}

	/** cor(y, x1) and cor(y, x2). */
	@Test
	public void r2Correlation() throws Exception {
		assertEquals("[[\"column3SUM\",\"column1SUM\",\"0.9902192693990374\"],[\"column3SUM\",\"column2SUM\",\"0.9917058810398232\"]]",
				run("/correlation/analysis", "{\"correlation\":\"column3SUM\"}").getString("data"));
	}

	/** Two ranges per measure (x1 <= 21, x2 <= 28, y <= 121 low): 8 rows low, 4 high in each. */
	@Test
	public void r3Apriori() throws Exception {
		JSONArray data = run("/apriori/analysis", "{\"split\":\"2\",\"param_supp\":\"0.3\",\"param_conf\":\"0.8\"}")
				.getJSONArray("data");
		assertEquals("[\"range_0--> [1.0~~21.0]\",\"range_1--> [21.0~~25.0]\"]", data.getJSONArray(1).getString(0));
		JSONArray rules = data.getJSONArray(0);
		assertEquals(11, rules.size());
		assertEquals("[\"{单价=[1.0~~28.0]} => {销量=[1.0~~21.0]}\",\"0.5833333333333334\",\"0.875\",\"1.31\"]", rules.getString(0));
		assertEquals("[\"{金额..元.=[121.0~~135.0]} => {销量=[21.0~~25.0]}\",\"0.3333333333333333\",\"1.0\",\"3.0\"]", rules.getString(4));
	}

	/** kmeans, clara and fanny with k = 2 each part the rows into the a and the b rows. */
	@Test
	public void r4r5r6Clusters() throws Exception {
		for (String c : new String[] { "kmeans", "clara", "fuzzy" }) {
			JSONObject groups = run("/cluster/" + c, "{\"clusterNum\":\"2\"}").getJSONObject("data").getJSONObject("clusterData");
			TreeSet<String> parts = new TreeSet<String>();
			for (Map.Entry<String, Object> g : groups.entrySet()) {
				String names = "";
				for (Object row : (JSONArray) g.getValue()) {
					names += ((JSONArray) row).getString(0) + " ";
				}
				parts.add(names);
			}
			assertEquals(c, "[a10 a11 a12 a13 a14 a15 , b16 b17 b18 b19 b20 b21 ]", parts.toString());
		}
	}

	/** As many clusters as rows fail in R (kmeans, clara and fanny each need fewer): a failed answer. */
	@Test
	public void clusterFailure() throws Exception {
		for (String c : new String[] { "kmeans", "clara", "fuzzy" }) {
			assertFalse(c, run("/cluster/" + c, "{\"clusterNum\":\"12\"}").getBooleanValue("success"));
		}
	}

	/** A query that fails (no such table) comes back as each handler's failed answer. */
	@Test
	public void failedQuery() throws Exception {
		String bad = query(table + "x");
		assertFalse(json(post("/linear").param("params", "{}").param("query", bad)).getBooleanValue("success"));
		assertFalse(json(get("/correlation/analysis").param("params", "{}").param("query", bad)).getBooleanValue("success"));
		assertFalse(json(get("/apriori/analysis").param("params", "{}").param("query", bad)).getBooleanValue("success"));
		assertFalse(json(post("/cluster/clara").param("params", "{}").param("query", bad)).getBooleanValue("success"));
	}
}
