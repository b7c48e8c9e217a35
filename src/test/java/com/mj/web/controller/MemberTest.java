/*
 * Exercises project membership: invite, list, level change, removal, and the mailed invite path.
 * Before each test, fixture creates two users with unique emails and a project owned by the first,
 * then logs in as that owner. invite sends a single member entry with id 5, and refusals come back
 * in "data" under the key "5", so an empty "data" means the invite was accepted. level scans the
 * member list for an email. The mail test switches a static property by reflection and restores it
 * in finally. It then reads the stored .eml files to get the invite key and follows it through
 * /checkkey and /pw/reset.
 */
package com.mj.web.controller;

import static com.mj.web.controller.AccountTest.mobile;
import static com.mj.web.controller.AccountTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** M1-M4; M1 in mode 1 with the invite link of A9 and A10. */
public class MemberTest extends WebTestBase {

	@Autowired
	private UserService userService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private DataSource dataSource;

	/**
	 * Set fresh before every test, so tests never share users or projects.
	 */
	private String ownerEmail, memberEmail;

	private int owner, member, project;

	private MockHttpSession session;

	@Before
	public void fixture() {
		ownerEmail = "own" + unique() + "@example.com";
		memberEmail = "mem" + unique() + "@example.com";
		// unique and mobile come from AccountTest and keep each run's users distinct.
		owner = userService.save(ownerEmail, "x", mobile(), 0, "", "", "", ownerEmail, "", "", "");
		member = userService.save(memberEmail, "x", mobile(), 0, "", "", "", memberEmail, "", "", "");
		project = projectService.save("m" + unique(), owner, 0, 1, 0);
		session = login(owner, ownerEmail, 1);
	}

	private JSONObject invite(String email, int level) throws Exception {
		// The entry id 5 is only a label: the answer keys its per-entry message by it.
		return json(post("/member/invite").param("project_id", String.valueOf(project))
				.param("members", "[{\"id\":5,\"email\":\"" + email + "\",\"level\":" + level + "}]").session(session));
	}

	/** the member's level in the project, null when not a member */
	private Integer level(String email) throws Exception {
		// The caller's own session is used, so the answer reflects what the owner may see.
		JSONArray members = json(get("/member").param("project_id", String.valueOf(project)).session(session)).getJSONArray("data");
		for (int i = 0; i < members.size(); i++) {
			if (email.equals(members.getJSONObject(i).getString("email"))) {
				return members.getJSONObject(i).getInteger("level");
			}
		}
		return null;
	}

	@Test
	public void inviteAddsAnExistingUserInMode0() throws Exception {
		JSONObject answer = invite(memberEmail, 2);
		assertTrue(answer.getBooleanValue("success"));
		assertTrue(answer.getJSONObject("data").isEmpty());
		assertEquals(2, level(memberEmail).intValue());
		// A second invite for the same user is refused for entry 5 with its own message.
		assertEquals("已被邀请", invite(memberEmail, 3).getJSONObject("data").getString("5"));
	}

	@Test
	public void inviteRefusesSelfAndAMissingUserInMode0() throws Exception {
		assertEquals("不可邀请自己", invite(ownerEmail, 2).getJSONObject("data").getString("5"));
		String missing = "no" + unique() + "@example.com";
		assertEquals("用户未注册", invite(missing, 2).getJSONObject("data").getString("5"));
		assertNull(level(missing));
	}

	@Test
	public void membersListTheOwnerFirst() throws Exception {
		invite(memberEmail, 3);
		JSONArray members = json(get("/member").param("project_id", String.valueOf(project)).session(session)).getJSONArray("data");
		assertEquals(ownerEmail, members.getJSONObject(0).getString("email"));
		// The owner comes first in the list, at level 1.
		assertEquals(1, members.getJSONObject(0).getIntValue("level"));
		assertEquals(3, level(memberEmail).intValue());
	}

	@Test
	public void memberLevelChanges() throws Exception {
		invite(memberEmail, 2);
		assertEquals(3, json(post("/member/" + member).param("level", "3").param("project_id", String.valueOf(project)).session(session)).getIntValue("data"));
		assertEquals(3, level(memberEmail).intValue());
		// With the session's level attribute set to 3, the change to 2 is refused and the level
		// stays 3. The attribute is reset before the list is read.
		session.setAttribute("level", 3);
		assertFalse(json(post("/member/" + member).param("level", "2").param("project_id", String.valueOf(project)).session(session)).getBooleanValue("success"));
		session.setAttribute("level", 1);
		assertEquals(3, level(memberEmail).intValue());
	}

	/** M1, M3, M4 take the caller's level in the project, not the level another project left in the session. */
	@Test
	public void aReadOnlyMemberInvitesChangesAndRemovesNoOne() throws Exception {
		invite(memberEmail, 3);
		String thirdEmail = "thr" + unique() + "@example.com";
		int third = userService.save(thirdEmail, "x", mobile(), 0, "", "", "", thirdEmail, "", "", "");
		// The member joined at level 3 but logs in with a separate session.
		MockHttpSession reader = login(member, memberEmail, 1);
		assertEquals("操作失败，权限不包含此操作。", json(post("/member/invite").param("project_id", String.valueOf(project))
				.param("members", "[{\"id\":5,\"email\":\"" + thirdEmail + "\",\"level\":2}]").session(reader)).getJSONObject("data").getString("5"));
		// The owner adds the third user, so the reader's change and removal below target a real
		// member.
		invite(thirdEmail, 3);
		assertFalse(json(post("/member/" + third).param("level", "2").param("project_id", String.valueOf(project)).session(reader)).getBooleanValue("success"));
		assertFalse(json(delete("/member/" + third).param("level", "3").param("project_id", String.valueOf(project)).session(reader)).getBooleanValue("success"));
		assertEquals(3, level(thirdEmail).intValue());
	}

	@Test
	public void membersAreListedOnlyToTheProjectsUsers() throws Exception {
		// With no session the answer is the not-logged-in message.
		assertEquals("用户未登录,请前往登录界面登录.", json(get("/member").param("project_id", String.valueOf(project))).getString("errorMsg"));
		// A registered user who isn't in the project gets no data.
		assertNull(json(get("/member").param("project_id", String.valueOf(project)).session(login(member, memberEmail, 1))).get("data"));
	}

	@Test
	public void inviteRefusesAnInactiveUserInMode0() throws Exception {
		// Deactivating the user in the table is enough to refuse the invite; nothing is added.
		new JdbcTemplate(dataSource).update("UPDATE mj_user SET isActive=0 WHERE uid=?", member);
		assertEquals("用户未激活,请联系管理员.", invite(memberEmail, 2).getJSONObject("data").getString("5"));
		assertNull(level(memberEmail));
	}

	@Test
	public void memberIsRemoved() throws Exception {
		invite(memberEmail, 2);
		assertTrue(json(delete("/member/" + member).param("level", "2").param("project_id", String.valueOf(project)).session(session)).getBooleanValue("success"));
		assertNull(level(memberEmail));
		// Removal leaves the owner at the top of the list.
		assertEquals(ownerEmail, json(get("/member").param("project_id", String.valueOf(project)).session(session)).getJSONArray("data").getJSONObject(0).getString("email"));
	}

	/** M1 in mode 1 mails an invite through SMTP; A9 accepts its link and A10 makes the user and adds them. */
	@Test
	public void mailedInviteLinkSetsAPasswordAndJoins() throws Exception {
		String email = "new" + unique() + "@example.com";
		// StringUtil keeps its settings in a static Properties field named props. The test changes
		// "mode" there and restores the old value in finally, so a failed invite doesn't leave
		// mode 1 set.
		Field field = StringUtil.class.getDeclaredField("props");
		field.setAccessible(true);
		Properties props = (Properties) field.get(null);
		String mode = props.getProperty("mode");
		props.setProperty("mode", "1");
		try {
			assertTrue(invite(email, 2).getJSONObject("data").isEmpty());
		} finally {
			props.setProperty("mode", mode);
		}
		String html = null;
		// Finds the stored mail whose X-Envelope-To header names the new address. If several
		// match, the last one read wins.
		for (File eml : new File("stubs/data/mail").listFiles()) {
			if (new String(Files.readAllBytes(eml.toPath()), "UTF-8").contains("X-Envelope-To: " + email)) {
				try (InputStream in = new FileInputStream(eml)) {
					// The content is cast to String, so the mail is read as a single-part body.
					html = (String) new MimeMessage(Session.getInstance(new Properties()), in).getContent();
				}
			}
		}
		// Captures the key up to the closing single quote of the href, with web.host matched
		// literally.
		Matcher link = Pattern.compile("href='http://" + Pattern.quote(StringUtil.getProperty("web.host")) + "/checkkey\\?key=([^']+)'").matcher(html);
		assertTrue(html, link.find());
		// The key is URL-decoded before reuse, because the link carries it encoded.
		String key = URLDecoder.decode(link.group(1), "UTF-8");

		// /checkkey sends the browser to the reset page with the key in the fragment.
		assertEquals("/reset.html#/?key=" + key, mvc.perform(get("/checkkey").param("key", key)).andReturn().getResponse().getRedirectedUrl());
		MockHttpSession visitor = new MockHttpSession();
		// The check code in the visitor's session must match the "code" parameter of the reset.
		visitor.setAttribute("check_code", "AB12");
		assertEquals("两次输入密码不一致", json(post("/pw/reset").param("key", key).param("p1", "a").param("p2", "b").param("code", "AB12").session(visitor)).getString("errorMsg"));
		JSONObject reset = json(post("/pw/reset").param("key", key).param("p1", "a").param("p2", "a").param("code", "AB12").session(visitor));
		assertEquals(email, reset.getString("data"));
		// The user now exists with the password given, and at level 2 from the invite.
		assertEquals("a", userService.select(email, 0).getPassword());
		assertEquals(2, level(email).intValue());
		// A second reset with the same key fails.
		assertNotNull(json(post("/pw/reset").param("key", key).param("p1", "a").param("p2", "a").param("code", "AB12").session(visitor)).getString("errorMsg"));
	}

	@Test
	public void checkKeyWithABadEmailGoesToTheErrorPage() throws Exception {
		// A Base64 key whose first pipe-separated field is not an email goes to the error page.
		String key = java.util.Base64.getEncoder().encodeToString("no-email|2|1|1".getBytes());
		assertEquals("/error.html", mvc.perform(get("/checkkey").param("key", key)).andReturn().getResponse().getRedirectedUrl());
	}
}
