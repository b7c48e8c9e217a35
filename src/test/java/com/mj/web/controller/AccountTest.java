/*
 * Drives the account endpoints through WebTestBase's mvc client and login helper, together with
 * UserService and the admin server's HTTP API. It covers the per-request log line, login for a
 * user known only to the admin server, logout, SMS codes, registration, captcha refusal, the user
 * list and licence activation. Captcha and SMS state live in a MockHttpSession that each request
 * carries, seeded by the helpers below. Emails and numbers are random so that repeated runs
 * against the same stores do not collide.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.dto.UserDto;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.HttpUtil;
import com.mj.dsl.util.LicenseUtil;
import com.mj.dsl.util.StringUtil;
import com.mj.web.incpt.UserActionsAnalysisInterceptor;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** S2, A4 behind the licence check, A6-A8, A11, A12 and the rules they rest on. */
public class AccountTest extends WebTestBase {

	private static final Logger log = LoggerFactory.getLogger(AccountTest.class);

	@Autowired
	private UserService userService;

	/**
	 * Gives eight hex characters from a random UUID, used to make email addresses unique.
	 */
	static String unique() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	static String mobile() {
		// "13" plus nine zero-padded digits gives an 11-digit number; for example, 42 becomes
		// 13000000042.
		return "13" + String.format("%09d", new Random().nextInt(1000000000));
	}

	private MockHttpSession captcha() {
		MockHttpSession session = new MockHttpSession();
		// Requests send ab12 against this AB12 and still pass, so the captcha comparison ignores
		// case.
		session.setAttribute("check_code", "AB12");
		return session;
	}

	/**
	 * Asks the admin server for a user by name, with type 0 for an email and 1 for a mobile
	 * number. Tests expect null for an unknown name.
	 */
	private JSONObject adminUser(String name, int type) {
		Map<String, String> params = new HashMap<>();
		params.put("name", name);
		params.put("type", String.valueOf(type));
		return JSON.parseObject(HttpUtil.getRequestAdmin(Constants.ADMIN_SERVER_URL + "/admin/user", params, getClass(), null, log));
	}

	private MockHttpServletRequestBuilder register(String email, String mobile, MockHttpSession session) {
		// Uses 123456 as the SMS code, which tests seed into the session when registration should
		// pass.
		return register(email, mobile, "123456", session);
	}

	private MockHttpServletRequestBuilder register(String email, String mobile, String mobileCode, MockHttpSession session) {
		// The password is sent as the MD5 of "pw", which is the value the admin server is later
		// expected to hold.
		return post("/register").param("email", email).param("password", StringUtil.md5("pw")).param("mobile", mobile)
				.param("role", "r").param("fullname", "F").param("company", "C").param("industry", "I")
				.param("code", "ab12").param("type", "1").param("mobile_code", mobileCode).session(session);
	}

	@Test
	public void eachRequestWritesOneTabSeparatedLine() throws Exception {
		// Stored so that the licence field of the log line can be compared with it.
		System.setProperty("license", String.valueOf(new LicenseUtil().licenseCheck()));
		StringWriter out = new StringWriter();
		// The layout %m%n keeps only the message, one line per event, so the tab-separated fields
		// can be split directly.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		org.apache.log4j.Logger.getLogger(UserActionsAnalysisInterceptor.class).addAppender(appender);
		try {
			mvc.perform(get("/user/login").param("x", "1").session(login(7, "s2@example.com", 1)));
		} finally {
			// Removing the appender keeps later tests from writing into this buffer.
			org.apache.log4j.Logger.getLogger(UserActionsAnalysisInterceptor.class).removeAppender(appender);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(1, lines.length);
		// Field 0 is method and path, 8 the session's email, 9 its user id, 11 the licence, and 12
		// the parameters as JSON arrays of values.
		String[] f = lines[0].split("\t");
		assertEquals("GET:/user/login", f[0]);
		assertEquals("s2@example.com", f[8]);
		assertEquals("7", f[9]);
		assertEquals(System.getProperty("license"), f[11]);
		assertEquals("{\"x\":[\"1\"]}", f[12]);
	}

	/** S2 for an agent with no parentheses: the line keeps the cookie names and no password. */
	@Test
	public void theLineKeepsNoCookieValueOrPassword() throws Exception {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		org.apache.log4j.Logger.getLogger(UserActionsAnalysisInterceptor.class).addAppender(appender);
		try {
			// Even without a session, the answer still carries a license key.
			assertTrue(json(get("/user/login").param("password", "s3cret").header("Cookie", "JSESSIONID=abc123; lang=zh")
					.header("user-agent", "MobileSafari/604.1 CFNetwork/978.0.7 Darwin/18.7.0")).containsKey("license"));
		} finally {
			org.apache.log4j.Logger.getLogger(UserActionsAnalysisInterceptor.class).removeAppender(appender);
		}
		String[] f = out.toString().split("\n")[0].split("\t");
		assertEquals("Safari", f[6]);
		// Cookie values are dropped and the names are joined with "; ", and the password parameter
		// is masked as ***.
		assertEquals("JSESSIONID; lang", f[7]);
		assertEquals("{\"password\":[\"***\"]}", f[12]);
	}

	/** A4 past the licence check: a user the admin server got through /user/sync is fetched, saved and logged in. */
	@Test
	public void loginFetchesSavesAndLogsInAUserOnlyTheAdminServerKnows() throws Exception {
		String email = "a4" + unique() + "@example.com", mobile = mobile(), pw = StringUtil.md5("secret");
		Map<String, String> sync = new HashMap<>();
		sync.put("name", email);
		sync.put("password", pw);
		sync.put("mobile", mobile);
		sync.put("from_type", "3");
		// The user exists only on the admin server: it is found there by email and by mobile, but
		// not yet in the local table.
		assertNotNull(HttpUtil.postRequestAdmin(Constants.ADMIN_SERVER_URL + "/user/sync", sync, getClass(), null, log));
		assertNull(adminUser("no" + email, 0));

		JSONObject remote = adminUser(email, 0);
		assertEquals(remote, adminUser(mobile, 1));
		assertNull(userService.select(email, 0));
		int uid = userService.save(remote.getString("email"), remote.getString("password"), remote.getString("mobile"), 0,
				"", "", "", remote.getString("name"), "", "", "");
		UserDto user = userService.select(mobile, 1);
		assertEquals(uid, user.getUid().intValue());
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The bare hash is refused. Login expects the MD5 of the stored hash followed by the
		// captcha, here md5(pw + "AB12"), and sets login_id only on success.
		assertFalse(userService.login(user, pw, "AB12", "127.0.0.1", request));
		assertNull(request.getSession().getAttribute("login_id"));
		assertTrue(userService.login(user, StringUtil.md5(pw + "AB12"), "AB12", "127.0.0.1", request));
		assertNotNull(request.getSession().getAttribute("login_id"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		MockHttpSession session = login(7, "a@b.c", 1);
		assertTrue(json(post("/logout").session(session)).getBooleanValue("success"));
		// Logout invalidates the session itself, not only its attributes.
		assertTrue(session.isInvalid());
	}

	@Test
	public void smsSendsASixDigitCodeThroughTheGateway() throws Exception {
		MockHttpSession session = captcha();
		String mobile = mobile();
		JSONObject answer = json(post("/sms").param("mobile", mobile).param("code", "ab12").session(session));
		assertTrue(answer.getBooleanValue("success"));
		String code = (String) session.getAttribute("mobile_code");
		// The code kept in the session is six digits, and it must appear with the number in the
		// gateway's log file.
		assertTrue(code.matches("\\d{6}"));
		List<String> sent = Files.readAllLines(Paths.get("stubs/data/sms.log"));
		assertTrue(sent.stream().anyMatch(l -> l.contains(mobile) && l.contains(code)));

		// This second send gets the number-format message rather than a captcha one.
		assertEquals("手机号码格式不正确.", json(post("/sms").param("mobile", "1234").param("code", "AB12").session(session)).getString("errorMsg"));
	}

	/** A7 then A8: one SMS per captcha, and its code registers only the number it went to. */
	@Test
	public void smsCodeTakesOneCaptchaAndRegistersItsNumber() throws Exception {
		MockHttpSession session = captcha();
		String email = "a7" + unique() + "@example.com", mobile = mobile();
		assertTrue(json(post("/sms").param("mobile", mobile).param("code", "AB12").session(session)).getBooleanValue("success"));
		// The captcha is spent by the first send, so sending to a second number gets the captcha
		// error.
		assertEquals("验证码输入不正确,请重填.", json(post("/sms").param("mobile", mobile()).param("code", "AB12").session(session)).getString("errorMsg"));
		String code = (String) session.getAttribute("mobile_code");
		// The code only registers the number it was sent to.
		assertEquals("手机验证码错误.", json(register(email, mobile(), code, session)).getString("errorMsg"));
		assertTrue(json(register(email, mobile, code, session)).getBooleanValue("success"));
	}

	@Test
	public void registerSavesTheUserAndSyncsItToTheAdminServer() throws Exception {
		MockHttpSession session = captcha();
		session.setAttribute("mobile_code", "123456");
		String email = "a8" + unique() + "@example.com", mobile = mobile();
		// Seeds the number the code belongs to, along with the code itself, so that registration
		// accepts it.
		session.setAttribute("sms_mobile", mobile);
		JSONObject answer = json(register(email, mobile, session));
		assertTrue(answer.getBooleanValue("success"));
		// The answer's data is the registered email, and the user is saved locally and on the
		// admin server with the hashed password as sent.
		assertEquals(email, answer.getString("data"));
		assertEquals(mobile, userService.select(email, 0).getCell());
		assertEquals(StringUtil.md5("pw"), adminUser(email, 0).getString("password"));

		// Reusing the email or the mobile number is refused, each with its own message.
		assertEquals("邮箱已被注册.", json(register(email, mobile(), session)).getString("errorMsg"));
		assertEquals("手机已被注册.", json(register("b" + email, mobile, session)).getString("errorMsg"));
	}

	@Test
	public void registerRefusesBadNamesAndAWrongMobileCode() throws Exception {
		MockHttpSession session = captcha();
		// The session code differs from the 123456 the helper sends, so an otherwise well-formed
		// request still fails on the SMS code.
		session.setAttribute("mobile_code", "654321");
		String email = "a8" + unique() + "@example.com";
		assertEquals("邮箱格式不正确.", json(register("a8" + unique(), mobile(), session)).getString("errorMsg"));
		// A twelve-digit number starting with 2 fails the format check.
		assertEquals("手机号码格式不正确.", json(register(email, "2" + mobile(), session)).getString("errorMsg"));
		assertEquals("手机验证码错误.", json(register(email, mobile(), session)).getString("errorMsg"));
		assertNull(userService.select(email, 0));
	}

	@Test
	public void captchaMismatchIsRefused() throws Exception {
		MockHttpSession session = captcha();
		session.setAttribute("mobile_code", "123456");
		String email = "cm" + unique() + "@example.com";
		// Each endpoint answers a wrong captcha with the same message and errorLevel 3.
		for (MockHttpServletRequestBuilder request : new MockHttpServletRequestBuilder[] {
				post("/sms").param("mobile", mobile()).param("code", "AB13"),
				register(email, mobile(), session).param("code", "AB13"),
				post("/pw/reset").param("key", "a2V5").param("p1", "x").param("p2", "x").param("code", "AB13") }) {
			JSONObject answer = json(request.session(session));
			assertEquals("验证码输入不正确,请重填.", answer.getString("errorMsg"));
			assertEquals(3, answer.getIntValue("errorLevel"));
		}
		// A refused request leaves the session's SMS code and the user table untouched.
		assertEquals("123456", session.getAttribute("mobile_code"));
		assertNull(userService.select(email, 0));
	}

	@Test
	public void usersListsTheEmails() throws Exception {
		String email = "a11" + unique() + "@example.com";
		userService.save(email, "x", mobile(), 0, "", "", "", email, "", "", "");
		JSONObject answer = json(get("/user").session(login(7, "a@b.c", 1)));
		// Each entry holds only the email, so matching the whole object works; demo@localhost is
		// not listed.
		assertTrue(answer.getJSONArray("data").contains(JSON.parseObject("{\"email\":\"" + email + "\"}")));
		assertFalse(answer.getJSONArray("data").contains(JSON.parseObject("{\"email\":\"demo@localhost\"}")));
		// Without a session, the list is refused with the not-logged-in message.
		assertEquals("用户未登录,请前往登录界面登录.", json(get("/user")).getString("errorMsg"));
	}

	@Test
	public void savingANewUserAnswersItsId() throws Exception {
		UserDto user = new UserDto();
		user.setEmail("dto" + unique() + "@example.com");
		// save(UserDto) answers the generated id, the same one that select finds by email.
		int uid = userService.save(user);
		assertEquals(uid, userService.select(user.getEmail(), 0).getUid().intValue());
	}

	/** A12: the licence server refuses the key; the licence stays as it was. */
	@Test
	public void licenceActivationIsRefused() throws Exception {
		// Sets licence state 5 before the refused activation, so that any change would show.
		System.setProperty("license", "5");
		JSONObject refused = json(post("/admin/upload/license").param("key", "ABCDEFGHIJKLM"));
		assertFalse(refused.getBooleanValue("success"));
		assertEquals(3, refused.getIntValue("errorLevel"));
		assertEquals("授权码无效", refused.getString("errorMsg"));
		// A refusal neither sets the property to 0 nor changes what licenseCheck reads.
		assertNotEquals("0", System.getProperty("license"));
		assertEquals(5, new LicenseUtil().licenseCheck().intValue());

		// A three-letter key gets the format error message.
		assertEquals("授权码格式错误。", json(post("/admin/upload/license").param("key", "ABC")).getString("errorMsg"));
	}
}
