package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** A1-A5 through the started configuration: the session, the captcha and the licence gate of login. */
public class StartTest extends WebTestBase {

	@Test
	public void indexAnswersTheSessionsUser() throws Exception {
		assertNull(json(get("/")).get("data"));
		assertEquals(7, json(get("/").session(login(7, "a@b.c", 1))).getIntValue("data"));
	}

	@Test
	public void captchaIsKeptInTheSessionAndVerified() throws Exception {
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse image = mvc.perform(get("/checkcode").session(session)).andReturn().getResponse();
		assertEquals("image/jpeg", image.getContentType().split(";")[0]);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image.getContentAsByteArray())));
		String code = (String) session.getAttribute("check_code");
		assertEquals(4, code.length());

		assertTrue(json(post("/verifycode").param("code", code.toLowerCase()).session(session)).getBooleanValue("success"));
		JSONObject wrong = json(post("/verifycode").param("code", "----").session(session));
		assertFalse(wrong.getBooleanValue("success"));
		assertEquals(3, wrong.getIntValue("errorLevel"));
		assertEquals("code", wrong.getString("data"));
	}

	@Test
	public void loginStaysBehindTheLicenceCheck() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/checkcode").session(session));
		JSONObject answer = json(post("/login").param("name", "demo@localhost").param("password", "x")
				.param("code", (String) session.getAttribute("check_code")).session(session));
		assertFalse(answer.getBooleanValue("success"));
		assertEquals(5, answer.getIntValue("license"));
		assertNull(session.getAttribute("user_id"));
	}

	@Test
	public void loggedInUserModeAndLicence() throws Exception {
		JSONObject anonymous = json(get("/user/login"));
		assertFalse(anonymous.getBooleanValue("success"));
		assertEquals(5, anonymous.getIntValue("license"));

		JSONObject user = json(get("/user/login").session(login(7, "a@b.c", 1)));
		assertTrue(user.getBooleanValue("success"));
		assertEquals("a@b.c", user.getJSONObject("data").getString("email"));
		assertEquals(0, user.getIntValue("mode"));
	}
}
