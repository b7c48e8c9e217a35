/*
 * Drives the project and data-source endpoints through MockMvc and checks what they leave in the
 * mj_project, mj_board, mj_ds and mj_backup tables through a JdbcTemplate on the application's own
 * DataSource. One source database is created for the whole class and connected as a project on
 * first use; its id and name are shared by every test, and the tests that change that row put it
 * back. Members are added by inserting extra mj_project rows with the same projectId and another
 * uid.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.dto.DataSourceDto;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ProjectService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** P1-P6 over a MySQL data source on the local MariaDB. */
public class ProjectTest extends WebTestBase {

	/**
	 * A random uid from 700000 to 799999 keeps these rows apart from other users' rows and from
	 * earlier runs; NAME is derived from it so project names are unique per run too.
	 */
	private static final int UID = 700000 + new Random().nextInt(100000);
	private static final String NAME = "pt" + UID;
	/**
	 * Static because JUnit makes a new instance for each test; the source database and its project
	 * must outlive them.
	 */
	private static String db;
	private static int projectId;

	@Autowired
	private DataSource dataSource;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private DataSourceService dataSourceService;
	@Autowired
	private PlatformTransactionManager txManager;
	private JdbcTemplate app;
	private MockHttpSession owner;

	@Before
	public void connectOnce() throws Exception {
		app = new JdbcTemplate(dataSource);
		owner = login(UID, "o@t.t", 1);
		// Only the first test to run creates the database and connects it; later tests reuse
		// projectId.
		if (db == null) {
			db = SourceDb.create();
			projectId = json(SourceDb.connect(db, NAME, 0, 3306).session(owner)).getIntValue("data");
		}
	}

	@AfterClass
	public static void dropSource() {
		SourceDb.drop(db);
	}

	/**
	 * Also used to read a single int column, as with dataSourceId or isDate, not only to count
	 * rows.
	 */
	private int count(String sql, Object... args) {
		return app.queryForObject(sql, Integer.class, args);
	}

	@Test
	public void connectMysqlCreatesProjectBoardSourceAndColumns() throws Exception {
		assertEquals(1, count("SELECT COUNT(*) FROM mj_project WHERE projectId=? AND uid=? AND `level`=1 AND isExcel=0 AND projectName=?", projectId, UID, NAME));
		assertEquals(1, count("SELECT COUNT(*) FROM mj_board WHERE projectId=? AND isDel=0", projectId));
		assertEquals(1, owner.getAttribute("level"));
		int dsId = count("SELECT dataSourceId FROM mj_ds WHERE projectId=? AND isDel=0 AND dbType=0", projectId);
		// Six columns of the source database are expected to be recorded for the data source.
		assertEquals(6, count("SELECT COUNT(*) FROM mj_backup WHERE dataSourceId=?", dsId));
		assertEquals(1, count("SELECT isDate FROM mj_backup WHERE dataSourceId=? AND `table`='sales' AND `column`='sold'", dsId));
	}

	@Test
	public void connectNeedsALogin() throws Exception {
		// No session is attached, so the request is refused before any project row is written.
		assertEquals("用户未登录,请前往登录界面登录.", json(SourceDb.connect(db, NAME + "a", 0, 3306)).getString("errorMsg"));
		assertEquals(0, count("SELECT COUNT(*) FROM mj_project WHERE projectName=?", NAME + "a"));
	}

	@Test
	public void connectOtherPlatformsAnswersTheConnectionFailure() throws Exception {
		List<Callable<JSONObject>> calls = new ArrayList<>();
		// Port 1 is meant to refuse the connection, so each platform reaches its failure path;
		// each call gets its own session because the calls run at once.
		for (int platform : new int[] { 2, 21, 3, 4, 5 }) {
			calls.add(() -> json(SourceDb.connect(db, NAME + "x" + platform, platform, 1).session(login(UID, "o@t.t", 1))));
		}
		// invokeAll returns the futures in the order of calls, so index 0 is platform 2.
		List<Future<JSONObject>> answers = Executors.newFixedThreadPool(calls.size()).invokeAll(calls);
		for (int i = 0; i < answers.size(); i++) {
			JSONObject r = answers.get(i).get();
			assertFalse(r.getBooleanValue("success"));
			// Oracle (2) is tried a second time as 21
			assertEquals(i == 0 ? 2 : 1, r.getString("errorMsg").split("connect db faild:", -1).length - 1);
		}
		// A failed connection must not leave a project behind.
		assertEquals(0, count("SELECT COUNT(*) FROM mj_project WHERE uid=? AND projectName LIKE ?", UID, NAME + "x%"));
	}

	@Test
	public void listOpenAndCheckName() throws Exception {
		JSONObject list = json(get("/project").session(owner));
		assertTrue(list.getJSONArray("data").toJSONString().contains("\"projectName\":\"" + NAME + "\""));
		// The session claims level 3, but opening the project must reset it to the level stored
		// for this user.
		MockHttpSession s = login(UID, "o@t.t", 3);
		assertEquals(1, json(get("/project/" + projectId).session(s)).getJSONObject("data").getIntValue("level"));
		assertEquals(1, s.getAttribute("level"));
		assertEquals(4, json(get("/project/-7").session(s)).getIntValue("errorLevel"));
		assertTrue(json(post("/project").param("project_name", NAME + "new").session(owner)).getBooleanValue("success"));
		// Creating a project with the name already taken answers errorLevel 3.
		assertEquals(3, json(post("/project").param("project_name", NAME).session(owner)).getIntValue("errorLevel"));
	}

	@Test
	public void renameRefusesTakenNameAndReadOnlyMember() throws Exception {
		JSONObject r = json(post("/project/rename").param("project_id", "" + projectId).param("name", NAME + "r").session(owner));
		assertTrue(r.getBooleanValue("success"));
		assertEquals(NAME + "r", json(get("/project/" + projectId).session(owner)).getJSONObject("data").getString("projectName"));
		// Renaming to the name the project already has counts as taken and answers errorLevel 3.
		r = json(post("/project/rename").param("project_id", "" + projectId).param("name", NAME + "r").session(owner));
		assertEquals(3, r.getIntValue("errorLevel"));
		// A member row with level 3 under the same projectId; its rename must be refused.
		app.update("INSERT INTO mj_project (projectId, uid, projectName, ctime, isDel, isExcel, `level`, loginId) VALUES (?,?,?,0,0,0,3,0)",
				projectId, UID + 1, NAME + "m");
		r = json(post("/project/rename").param("project_id", "" + projectId).param("name", NAME + "m2").session(login(UID + 1, "m@t.t", 1)));
		assertEquals("操作失败，权限不包含此操作。", r.getString("errorMsg"));
		// Restores the shared name, since listOpenAndCheckName expects NAME to exist and to be
		// taken.
		app.update("UPDATE mj_project SET projectName=? WHERE projectId=? AND uid=?", NAME, projectId, UID);
	}

	@Test
	public void memberLeavesThenOwnerDeletes() throws Exception {
		int id = json(SourceDb.connect(db, NAME + "d", 0, 3306).session(owner)).getIntValue("data");
		int dsId = count("SELECT dataSourceId FROM mj_ds WHERE projectId=? AND isDel=0", id);
		app.update("INSERT INTO mj_project (projectId, uid, projectName, ctime, isDel, isExcel, `level`, loginId) VALUES (?,?,?,0,0,0,2,0)",
				id, UID + 2, NAME + "d");
		assertTrue(json(delete("/project/" + id).session(login(UID + 2, "m@t.t", 2))).getBooleanValue("success"));
		// Leaving removes only the member's row; the owner's row stays.
		assertEquals(1, count("SELECT COUNT(*) FROM mj_project WHERE projectId=?", id));
		assertEquals(id, json(delete("/project/" + id).session(owner)).getIntValue("data"));
		assertEquals(0, count("SELECT COUNT(*) FROM mj_project WHERE projectId=?", id));
		assertEquals(0, count("SELECT COUNT(*) FROM mj_board WHERE projectId=? AND isDel=0", id));
		// The data source is flagged deleted rather than removed, while its backup rows are
		// deleted.
		assertEquals(1, count("SELECT isDel FROM mj_ds WHERE dataSourceId=?", dsId));
		assertEquals(0, count("SELECT COUNT(*) FROM mj_backup WHERE dataSourceId=?", dsId));
		// A second delete finds no project and answers errorLevel 4.
		assertEquals(4, json(delete("/project/" + id).session(owner)).getIntValue("errorLevel"));
	}

	/** A project created while another creation has not yet committed gets its own id. */
	@Test
	public void concurrentCreationsGetTheirOwnIds() throws Exception {
		List<Integer> ids = new Vector<>();
		// This save runs on its own thread, outside the transaction opened below.
		Thread other = new Thread(() -> ids.add(projectService.save(NAME + "c2", UID, 1, 1, 0)));
		new TransactionTemplate(txManager).execute(status -> {
			ids.add(projectService.save(NAME + "c1", UID, 1, 1, 0));
			other.start();
			try {
				// Keeps the first creation uncommitted while the other thread saves, so both
				// creations overlap.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
		other.join();
		// Two distinct ids mean both saves ran and neither reused the other's id.
		assertEquals(2, new HashSet<>(ids).size());
	}

	@Test
	public void savingANewDataSourceAnswersItsId() throws Exception {
		DataSourceDto ds = new DataSourceDto();
		ds.setUid(UID);
		ds.setIsDel(1);
		int id = dataSourceService.save(ds);
		assertEquals(UID, count("SELECT uid FROM mj_ds WHERE dataSourceId=?", id));
		app.update("DELETE FROM mj_ds WHERE dataSourceId=?", id);
	}
}
