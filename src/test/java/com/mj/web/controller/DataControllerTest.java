/*
 * Drives the upgrade and maintenance endpoints under /data against the local database server,
 * reached as root through its own JdbcTemplate. Before each test the older edition's databases are
 * loaded from upgrade-old-edition.sql and the highest mj_migrate_status id is noted. After each
 * test cleanUp removes the status rows added since then, every row owned by the user with
 * OLD_EMAIL, the old and copied databases and the files under PHP, so the tests can run in any
 * order. Metadata must be migrated before data sources are re-encoded, and the status endpoint
 * reports each finished step by type. Several tests depend on outside servers answering.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.data.DBTransfer;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.util.DsEncodeUtil;
import com.mj.dsl.util.EncodeUtil;
import com.mj.dsl.util.HttpUtil;
import com.mj.dsl.util.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * U1-U11: the upgrade jobs against the older edition's databases (upgrade-old-edition.sql) on the local
 * MariaDB, the decode API and admin stand-ins, and the older edition's files where the code looks for them.
 */
public class DataControllerTest extends WebTestBase {

	/**
	 * Directory where the controller looks for the older edition's files; tests create it or files
	 * in it, and cleanUp deletes them.
	 */
	private static final String PHP = "C:\\Windows\\mojingyun\\htdocs";

	/**
	 * E-mail of the user the older edition's data belongs to; cleanUp finds the migrated uids by
	 * it.
	 */
	private static final String OLD_EMAIL = "old-edition@upgrade.test";

	/**
	 * The URL names no database, so every statement qualifies its tables (mj_app., mojinglocal.).
	 */
	private final JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(
			"jdbc:mysql://127.0.0.1:3306/?useSSL=false&useUnicode=true&characterEncoding=UTF-8", "root", ""));

	@Autowired
	private DataSourceService dataSourceService;

	private int lastStatusId;

	@Before
	public void oldEdition() {
		new ResourceDatabasePopulator(new ClassPathResource("upgrade-old-edition.sql")).execute(db.getDataSource());
		// COALESCE turns an empty table into 0, so every status row a test adds has an id above
		// lastStatusId.
		lastStatusId = db.queryForObject("SELECT COALESCE(MAX(id), 0) FROM mj_app.mj_migrate_status", Integer.class);
	}

	@After
	public void cleanUp() {
		db.update("DELETE FROM mj_app.mj_migrate_status WHERE id > ?", lastStatusId);
		// Child rows (project_main, backup, chart_json) are deleted through subqueries on their
		// parent tables first, because those subqueries need the parent rows that the loop below
		// deletes.
		for (Integer uid : db.queryForList("SELECT uid FROM mj_app.mj_user WHERE email = ?", Integer.class, OLD_EMAIL)) {
			db.update("DELETE FROM mj_app.mj_project_main WHERE projectId IN (SELECT projectId FROM mj_app.mj_project WHERE uid = ?)", uid);
			db.update("DELETE FROM mj_app.mj_backup WHERE dataSourceId IN (SELECT dataSourceId FROM mj_app.mj_ds WHERE uid = ?)", uid);
			db.update("DELETE FROM mj_app.mj_chart_json WHERE chartId IN (SELECT chartId FROM mj_app.mj_chart WHERE uid = ?)", uid);
			for (String table : new String[] { "mj_project", "mj_excels", "mj_ds", "mj_board", "mj_chart", "mj_user" }) {
				db.update("DELETE FROM mj_app." + table + " WHERE uid = ?", uid);
			}
		}
		// a connection left open to mojinglocal holds the tables
		for (Long id : db.queryForList("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = 'mojinglocal' AND COMMAND = 'Sleep'", Long.class)) {
			db.execute("KILL " + id);
		}
		// These databases and the table come from the script or from the migration jobs, and the
		// next test's script run expects them gone.
		db.execute("DROP DATABASE IF EXISTS mojinglocal");
		db.execute("DROP DATABASE IF EXISTS excels");
		db.execute("DROP DATABASE IF EXISTS upg_ds_src");
		db.execute("DROP TABLE IF EXISTS mj_data.upg_old_sales");
		for (String name : new String[] { PHP, PHP + "\\dbPort.php", PHP + "\\secret.php" }) {
			new File(name).delete();
		}
	}

	/**
	 * Type 0 is the licence, 1 the file-database migration, 2 metadata migration and 3 the
	 * data-source update; data holds the finished step's number.
	 */
	private JSONObject status(int type) throws Exception {
		return json(get("/data/migrate/status").param("type", String.valueOf(type)));
	}

	/**
	 * The whole answer is the first message so a failure shows it; success compares data, failure
	 * compares errorMsg.
	 */
	private static void assertAnswer(JSONObject answer, boolean success, String text) {
		assertEquals(answer.toJSONString(), success, answer.getBooleanValue("success"));
		assertEquals(text, success ? answer.getString("data") : answer.getString("errorMsg"));
	}

	@Test
	public void phpCheckFindsTheOlderEditionsDirectory() throws Exception {
		assertAnswer(json(get("/data/php/check")), false, "acme PHP版未安装");
		// mkdir returns true only if it created the directory, so this also checks it was absent
		// before.
		assertTrue(new File(PHP).mkdir());
		assertAnswer(json(get("/data/php/check")), true, "acme PHP版已存在。");
	}

	@Test
	public void testConnectReadsThePortAndConnects() throws Exception {
		assertAnswer(json(get("/data/db/testconnect")), false, "acme PHP版未安装");
		// The endpoint reads the port from this file and answers with it.
		Files.write(new File(PHP + "\\dbPort.php").toPath(), "<?php $dbPort='3306';\n".getBytes());
		assertAnswer(json(get("/data/db/testconnect")), true, "3306");
	}

	@Test
	public void licenceActivationIsRefusedByTheLicenceServer() throws Exception {
		// With no secret file activation fails at once; with one, the licence server's refusal
		// comes back, and status 0 stays unset.
		assertAnswer(json(post("/data/active/license")), false, "授权码不存在。");
		Files.write(new File(PHP + "\\secret.php").toPath(), "<?php $secret='OLD-KEY-0001';\n".getBytes());
		assertAnswer(json(post("/data/active/license")), false, "请求授权失败。");
		assertFalse(status(0).getBooleanValue("success"));
	}

	@Test
	public void migrateMetaThenReencodeTheDataSources() throws Exception {
		// Updating before migrating metadata is refused with errorLevel 3, and status 2 is not
		// set.
		JSONObject early = json(post("/data/update/meta"));
		assertAnswer(early, false, "元数据未迁移。");
		assertEquals(3, early.getIntValue("errorLevel"));
		assertFalse(status(2).getBooleanValue("success"));

		assertAnswer(json(post("/data/migrate/meta").param("port", "3306")), true, "迁移元数据完成");
		assertEquals(2, status(2).getIntValue("data"));
		// A second migration does nothing and says metadata is already migrated.
		assertAnswer(json(post("/data/migrate/meta").param("port", "3306")), true, "元数据已经迁移。");

		int uid = db.queryForObject("SELECT uid FROM mj_app.mj_user WHERE email = ? AND uname = 'Old User' AND cell = '13900000007'",
				Integer.class, OLD_EMAIL);
		// Both old projects come over, each with an mj_project_main row.
		assertEquals("[old db, old sheets]", db.queryForList("SELECT projectName FROM mj_app.mj_project WHERE uid = ? AND isDel = 0 "
				+ "AND projectId IN (SELECT projectId FROM mj_app.mj_project_main) ORDER BY projectName", String.class, uid).toString());
		assertEquals("11239777183sales", db.queryForObject("SELECT e.excelSheetName FROM mj_app.mj_excels e JOIN mj_app.mj_project p "
				+ "ON p.projectId = e.projectId AND p.uid = e.uid WHERE e.uid = ? AND p.projectName = 'old sheets'", String.class, uid));
		Map<String, Object> ds = db.queryForMap("SELECT d.dataSourceId, d.ctime, d.configInfo, b.nick FROM mj_app.mj_ds d "
				+ "JOIN mj_app.mj_backup b ON b.dataSourceId = d.dataSourceId WHERE d.uid = ?", uid);
		// The config text is copied unchanged by migration.
		assertEquals("old-config 7", ds.get("configInfo"));
		assertEquals("Amount", ds.get("nick"));
		int dsId = (Integer) ds.get("dataSourceId");
		Map<String, Object> chart = db.queryForMap("SELECT c.chartName, c.remark, j.json FROM mj_app.mj_chart c JOIN mj_app.mj_board b "
				+ "ON b.boardId = c.boardId JOIN mj_app.mj_chart_json j ON j.chartId = c.chartId WHERE c.uid = ? AND b.boardName = 'old board'", uid);
		assertEquals("old chart", chart.get("chartName"));
		assertEquals("", chart.get("remark"));
		JSONObject query = JSON.parseArray((String) chart.get("json")).getJSONObject(0);
		// The migrated chart's query points at the data source's new id.
		assertEquals(dsId, query.getIntValue("dataSourceId"));
		assertEquals(3, query.getIntValue("cType"));

		// the older edition's config of this row, as it encoded it (key from ctime and id), then the old uid
		String plain = "old db,0,localhost,3307,reader,secret,sales,30";
		String old = DsEncodeUtil.dencode(plain, 0, DsEncodeUtil.makeKey(String.valueOf(ds.get("ctime")), dsId));
		// Stored with " 7" appended, the same shape as the migrated "old-config 7".
		db.update("UPDATE mj_app.mj_ds SET configInfo = ? WHERE dataSourceId = ?", old + " 7", dsId);
		// a data source saved by this edition is left as it is
		String mine = EncodeUtil.encode(new DsInfoDto());
		// uid -12 marks this row so the finally block can remove it.
		db.update("INSERT INTO mj_app.mj_ds (configInfo, ctime, dbType, isDel, uid) VALUES (?, 1400000000, 0, 0, -12)", mine);
		try {
			// a decode API that can't be reached updates nothing, and says so
			Properties props = (Properties) ReflectionTestUtils.getField(StringUtil.class, "props");
			String decodeHost = props.getProperty("decode.host");
			// Port 9 on loopback is expected to refuse the request; the finally restores the host
			// so the next call reaches the real decode API.
			props.setProperty("decode.host", "127.0.0.1:9");
			try {
				assertAnswer(json(post("/data/update/meta")), false, "请求解码失败。");
			} finally {
				props.setProperty("decode.host", decodeHost);
			}
			// The failed update leaves status 3 unset.
			assertFalse(status(3).getBooleanValue("success"));
			assertAnswer(json(post("/data/update/meta")), true, "升级数据完成。");
			assertEquals(mine, db.queryForObject("SELECT configInfo FROM mj_app.mj_ds WHERE uid = -12", String.class));
		} finally {
			db.update("DELETE FROM mj_app.mj_ds WHERE uid = -12 AND configInfo = ?", mine);
		}
		DsInfoDto info = dataSourceService.getDsInfoDto(dsId);
		// The plain text "old db,0,localhost,3307,reader,secret,sales,30" decodes field by field
		// into name, host, port, user, password, database and cache duration; its second field is
		// not checked.
		assertEquals("old db|localhost|3307|reader|secret|sales|30", info.getDataSourceName() + "|" + info.getHost() + "|"
				+ info.getPort() + "|" + info.getDbUser() + "|" + info.getDbPassword() + "|" + info.getDbName() + "|" + info.getCashDuration());
		assertEquals(3, status(3).getIntValue("data"));
		// Running the update again says the data sources are already updated.
		assertAnswer(json(post("/data/update/meta")), true, "数据源已经更新。");
	}

	@Test
	public void migrateMetaCopiesEachDataSourcesBackups() throws Exception {
		// A second old data source (id 32) with its own backup row (42) is added before migration.
		db.update("INSERT INTO mojinglocal.mj_ds VALUES (32, 12, 'other-config', 1400000250, 0, 1, 1, NULL)");
		db.update("INSERT INTO mojinglocal.mj_backup VALUES (42, 32, 'city', 0, 0, 'City', 1, 'sales', 'Sales', 1, 1)");
		assertAnswer(json(post("/data/migrate/meta").param("port", "3306")), true, "迁移元数据完成");
		int uid = db.queryForObject("SELECT uid FROM mj_app.mj_user WHERE email = ?", Integer.class, OLD_EMAIL);
		// Each data source keeps only its own backup; ordering by nick puts Amount before City.
		assertEquals("[old-config 7|Amount, other-config 7|City]", db.queryForList("SELECT CONCAT(d.configInfo, '|', b.nick) "
				+ "FROM mj_app.mj_ds d JOIN mj_app.mj_backup b ON b.dataSourceId = d.dataSourceId WHERE d.uid = ? ORDER BY b.nick",
				String.class, uid).toString());
		// The chart keeps pointing at the new id of the data source it used, not at the one added
		// above.
		int dsId = db.queryForObject("SELECT dataSourceId FROM mj_app.mj_ds WHERE uid = ? AND configInfo = 'old-config 7'", Integer.class, uid);
		String chart = db.queryForObject("SELECT j.json FROM mj_app.mj_chart c JOIN mj_app.mj_chart_json j ON j.chartId = c.chartId "
				+ "WHERE c.uid = ?", String.class, uid);
		assertEquals(dsId, JSON.parseArray(chart).getJSONObject(0).getIntValue("dataSourceId"));
	}

	@Test
	public void migrateExcelsCopiesTheTablesIntoTheDataDatabase() throws Exception {
		assertAnswer(json(post("/data/migrate/excels").param("port", "3306")), true, "迁移excels库完成");
		// The file-database migration copies the old table's rows into mj_data.
		assertEquals("[{column0=bj, column1=10}, {column0=sh, column1=20}]",
				db.queryForList("SELECT column0, column1 FROM mj_data.upg_old_sales ORDER BY column0").toString());
		assertEquals(1, status(1).getIntValue("data"));
		// A second run says the copy is already done.
		assertAnswer(json(post("/data/migrate/excels").param("port", "3306")), true, "excels库已经迁移。");
	}

	@Test
	public void useJdbcTemplateBatchesThroughTheGivenTemplate() throws Exception {
		List<Integer> batches = new ArrayList<>();
		DBTransfer transfer = new DBTransfer();
		// The stub records each batch's size and writes nothing.
		transfer.setJdbcTemplate(new JdbcTemplate() {
			@Override
			public int[] batchUpdate(String sql, List<Object[]> args) {
				batches.add(args.size());
				return new int[args.size()];
			}
		});
		transfer.useJdbcTemplate();
		// The transfer sends 100000 rows in 21 batches.
		assertEquals(21, batches.size());
		assertEquals(100000, batches.stream().mapToInt(Integer::intValue).sum());
	}

	@Test
	public void dsReencodeWritesTheAppsConfigs() throws Exception {
		String key = "<access_key>";
		String marker = "upg-rencode-" + System.nanoTime();
		// A wrong key is refused before anything is read.
		assertAnswer(json(get("/data/ds/rencode").param("key", "wrong").param("src_ip", "127.0.0.1").param("dist_ip", "127.0.0.1")
				.param("scr_db", "upg_ds_src").param("dist_db", "mj_app")), false, "key错误");
		// Marker row in the target database; its id is reused for the source row so the job can
		// pair them.
		db.update("INSERT INTO mj_app.mj_ds (configInfo, ctime, dbType, isDel, isSuccess, uid) VALUES (?, 1400000000, 0, 0, 1, -11)", marker);
		int dsId = db.queryForObject("SELECT dataSourceId FROM mj_app.mj_ds WHERE configInfo = ?", Integer.class, marker);
		try {
			db.update("INSERT INTO upg_ds_src.mj_ds VALUES (?, 'src db,0,localhost,3306,root,,mj_data,0', 1400000000, 7)", dsId);
			assertAnswer(json(get("/data/ds/rencode").param("key", key).param("src_ip", "127.0.0.1").param("dist_ip", "127.0.0.1")
					.param("scr_db", "upg_ds_src").param("dist_db", "mj_app")), true, "success");
			DsInfoDto info = dataSourceService.getDsInfoDto(dsId);
			assertEquals("src db|127.0.0.1|3306|root||mj_data", info.getDataSourceName() + "|" + info.getHost() + "|"
					+ info.getPort() + "|" + info.getDbUser() + "|" + info.getDbPassword() + "|" + info.getDbName());
		} finally {
			db.update("DELETE FROM mj_app.mj_ds WHERE dataSourceId = ?", dsId);
		}
	}

	@Test
	public void netpingReachesTheAdminServer() throws Exception {
		// Succeeds only while the admin server answers.
		assertAnswer(json(get("/data/netping")), true, "网络可用。");
	}

	@Test
	public void boardRefreshSyncsTheUserToTheAdminServer() throws Exception {
		// The endpoint answers in plain text; the user it synced is then read back from the admin
		// server to compare the mobile number.
		assertEquals("成功", mvc.perform(get("/data/board/refresh")).andReturn().getResponse().getContentAsString());
		String user = HttpUtil.httpGetRequest("http://127.0.0.1:8091/mojing-admin-6/admin/user?name=user@mail.example&type=0", null);
		assertEquals("15800000000", JSON.parseObject(user).getJSONObject("data").getString("mobile"));
	}

	@Test
	public void testJobDropsTheBackslashesOfChartJson3217() throws Exception {
		// Skips the test when row 3217 already exists, so existing data is not touched.
		Assume.assumeTrue(db.queryForObject("SELECT COUNT(*) FROM mj_app.mj_chart_json WHERE id = 3217", Integer.class) == 0);
		assertAnswer(json(get("/data/test")), false, "图表不存在。");
		// The Java literal stores {\"a\":1}; the job must strip the backslashes to leave {"a":1}.
		db.update("INSERT INTO mj_app.mj_chart_json (id, chartId, config) VALUES (3217, -3217, ?)", "{\\\"a\\\":1}");
		try {
			assertAnswer(json(get("/data/test")), true, "success");
			assertEquals("{\"a\":1}", db.queryForObject("SELECT config FROM mj_app.mj_chart_json WHERE id = 3217", String.class));
		} finally {
			// Deletes only the row this test inserted, marked by chartId -3217.
			db.update("DELETE FROM mj_app.mj_chart_json WHERE id = 3217 AND chartId = -3217");
		}
	}
}
