package com.mj.web.controller;

import static com.mj.web.controller.AccountTest.mobile;
import static com.mj.web.controller.AccountTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.service.SharedService;
import com.mj.dsl.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** H1-H4: share a board, show it to a visitor with no session, list and unshare. */
public class SharedTest extends WebTestBase {

	@Autowired
	private UserService userService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private BoardService boardService;

	@Autowired
	private SharedService sharedService;

	private int project, board;

	private MockHttpSession session;

	@Before
	public void fixture() throws Exception {
		String email = "sh" + unique() + "@example.com";
		int owner = userService.save(email, "x", mobile(), 0, "", "", "", email, "", "", "");
		project = projectService.save("s" + unique(), owner, 0, 1, 0);
		board = boardService.selectByProjectId(project).get(0).getBoardId();
		session = login(owner, email, 1);
	}

	private String share(String name) throws Exception {
		return json(post("/board/" + board + "/shared/new").param("name", name).param("project_id", String.valueOf(project))
				.session(session)).getString("data");
	}

	@Test
	public void sharedBoardShowsItsChartsToAVisitorAndCountsViews() throws Exception {
		json(post("/board/" + board + "/chart/new").param("config", "{\"sql\":\"select 1\",\"condition\":{\"dataSourceId\":1}}")
				.param("c_type", "1").param("name", "c1").param("project_id", String.valueOf(project)).param("excel_id", "0").session(session));
		String shortUrl = share("board one");
		assertEquals(0, sharedService.selectByShortUrl(shortUrl).getPv().longValue());

		for (int view = 1; view <= 2; view++) {
			JSONObject answer = json(get("/public/" + shortUrl));
			assertTrue(answer.getBooleanValue("success"));
			assertEquals(1, answer.getJSONArray("data").size());
			assertEquals("c1", answer.getJSONArray("data").getJSONObject(0).getString("chartName"));
			assertEquals(view, sharedService.selectByShortUrl(shortUrl).getPv().longValue());
		}
		assertEquals("对象不存在", json(get("/public/none" + unique())).getString("errorMsg"));
	}

	@Test
	public void anotherUserSharesAndUnsharesNothing() throws Exception {
		String shortUrl = share("one"), email = "sh" + unique() + "@example.com";
		int other = userService.save(email, "x", mobile(), 0, "", "", "", email, "", "", "");
		long id = sharedService.selectByShortUrl(shortUrl).getId();
		assertEquals("操作失败，权限不包含此操作。", json(post("/board/" + board + "/shared/new").param("name", "x")
				.param("project_id", String.valueOf(project)).session(login(other, email, 1))).getString("errorMsg"));
		assertEquals("操作失败，权限不包含此操作。", json(delete("/board/" + id + "/unshared").session(login(other, email, 1))).getString("errorMsg"));
		assertEquals(shortUrl, sharedService.selectByShortUrl(shortUrl).getShortUrl());
	}

	@Test
	public void mySharesAreListedAndUnshared() throws Exception {
		String one = share("one"), two = share("two");
		JSONArray shares = json(get("/shared").session(session)).getJSONArray("data");
		assertEquals(2, shares.size());
		assertEquals(one, shares.getJSONObject(0).getString("shortUrl"));
		assertEquals(board, shares.getJSONObject(1).getIntValue("objectId"));

		long id = shares.getJSONObject(0).getLongValue("id");
		assertTrue(json(delete("/board/" + id + "/unshared").session(session)).getBooleanValue("success"));
		assertNull(sharedService.selectByShortUrl(one));
		assertEquals(two, json(get("/shared").session(session)).getJSONArray("data").getJSONObject(0).getString("shortUrl"));
		assertEquals("用户未登录,请前往登录界面登录.", json(get("/shared")).getString("errorMsg"));
	}
}
