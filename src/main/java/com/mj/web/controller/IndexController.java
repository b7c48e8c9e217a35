/*
 * Spring MVC controller for the account entry points: captcha images, login, SMS-verified
 * registration, account creation from a signed invitation key, logout, login status, public shared
 * boards and the user list. Session attributes carry the state between calls: checkCodeGt stores
 * "check_code", which login, verifyCode, register, sendMobileCode and passwordReset compare
 * against; sendMobileCode stores "mobile_code", "sms_mobile" and "sms_check_code", which register
 * reads. Login stores "name" and "user_id", which index, loginedUser and usersGet read. A client
 * must therefore load /checkcode before the form posts, and call /sms before /register. Login also
 * saves its license check result in the JVM-wide system property "license", which loginedUser
 * reuses.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.ChartDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.dto.SharedObjectDto;
import com.mj.dsl.dto.UserDto;
import com.mj.dsl.jpa.dao.ProjectDAO;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.service.SharedService;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.HttpUtil;
import com.mj.dsl.util.LicenseUtil;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.SystemInfoUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class IndexController {
    /**
     * Shared by every request, and used both for plain log lines and as the logger handed to the
     * HttpUtil admin-server calls.
     */
    private static Logger log = LoggerFactory.getLogger(IndexController.class);

    @Autowired
    private UserService userService;

    /**
     * Spring resolves this injected session to the current request's session. Some methods instead
     * call request.getSession(true) or take a session parameter, and those locals shadow this
     * field.
     */
    @Autowired
    private HttpSession session;

    @Autowired
    private BoardService boardService;
    @Autowired
    private SharedService sharedService;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectDAO projectDAO;

    /**
     * 获取当前会话中的用户ID
     * @return
     */
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Integer> index() {
        // The result is always marked successful; a caller that is not logged in gets data null
        // rather than an error.
        Integer userId = null;
        if (session.getAttribute("user_id") != null) {
            userId = (Integer) session.getAttribute("user_id");
        }
        AjaxResult<Integer> results = new AjaxResult<>();
        results.setSuccess(true);
        results.setData(userId);
        return results;
    }

    /**
     * 登录
     * @param name  用户名
     * @param password  密码
     * @param checkCode 验证码
     * @param request
     * @return
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> login(
            @RequestParam("name") String name,
            @RequestParam("password") String password,
            @RequestParam("code") String checkCode,
            HttpServletRequest request) {
        AjaxResult<String> results = new AjaxResult<>();
        try {
            //校验License并记录结果
            LicenseUtil license = new LicenseUtil();
            // Codes 1 to 5 each reject the login with their own message. Any other value lets the
            // login continue.
            int flag = license.licenseCheck();
            // Stored before the code is inspected, so even a failed check is recorded for
            // loginedUser. The property is shared by all sessions in the JVM.
            System.setProperty("license", String.valueOf(flag));
            if (flag == 2) {
                return AjaxResult.newErrorResult("许可证错误.");
            } else if (flag == 1) {
                return AjaxResult.newErrorResult("许可证已过期.");
            } else if (flag == 3) {
                return AjaxResult.newErrorResult("系统时间错误.");
            } else if (flag == 4) {
                return AjaxResult.newErrorResult("许可证失效.");
            } else if (flag == 5) {
                // Built by hand instead of with newErrorResult so that the client also receives
                // license code 5 and error level 4.
                results.setErrorMsg("未授权许可证.");
                results.setLicense(5);
                results.setErrorLevel(4);
                results.setSuccess(false);
                return results;
            }
            // The user with id 1 acts as an installation marker. While its isDel is 1 and the
            // network test fails, no one can log in, because the first login may need the remote
            // admin server.
            UserDto firstUser = userService.select(1);
            if(firstUser.getIsDel() == 1 && !SystemInfoUtil.networkConnTest()){
                return AjaxResult.newWarnResult("首次安装的新用户，登录魔镜账户请保持网络畅通");
            }

            String rightCode = (String) session.getAttribute("check_code");
            // 验证码只可用于一次登录
            session.removeAttribute("check_code");
            // The code is removed before the comparison, so a wrong guess also uses it up and the
            // client must load a new image. With no code in the session, rightCode is null and
            // equalsIgnoreCase returns false. Data "code" tells the client which field failed.
            if (!checkCode.equalsIgnoreCase(rightCode)) {
                results = AjaxResult.newWarnResult("验证码输入不正确,请重填.");
                results.setData("code");
                return results;
            }
            int userType = StringUtil.checkUserNameType(name);
            if (userType == Constants.USER_NAME_TYPE_INVALID) {
                return AjaxResult.newWarnResult("用户名格式不正确,请输入手机号码或者邮箱.");
            }
            UserDto user = userService.select(name, userType);
            int userId = 0;
            // An unknown local name is looked up on the remote admin server and imported. That
            // path needs network access, so it is refused up front when the connectivity test
            // fails.
            if (user == null) {
                if(!SystemInfoUtil.networkConnTest()){
                    return AjaxResult.newWarnResult("尊敬的用户，账户密码在云端已修改或您的新账户在本地未添加请将服务器联网操作确认登录添加");
                }
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("type", String.valueOf(userType));
                String data = HttpUtil.getRequestAdmin(
                        Constants.ADMIN_SERVER_URL + "/admin/user",
                        params,
                        getClass(),
                        this.session,
                        log);
                if (data == null) {
                    return AjaxResult.newWarnResult("用户不存在.");
                }
                JSONObject obj = JSONObject.parseObject(data);
                String email = obj.getString("email");
                String mobile = obj.getString("mobile");
                String uname = obj.getString("name");
                String pw = obj.getString("password");

                // The client must send md5 of the stored remote password followed by the captcha
                // text it typed. For example, remote password "abc" and typed code "k3p7" require
                // md5("abck3p7"). The typed casing counts here, even though the captcha comparison
                // above ignores case.
                String tpw = StringUtil.md5(pw + checkCode);
                if (!tpw.equals(password)) {
                    return AjaxResult.newWarnResult("密码不正确.");
                }
                UserDto userDto = null;
                // The remote account's other identifier is checked locally. When logging in by
                // email, that is its mobile number; otherwise it is its email. If another local
                // user already owns that identifier, the login is refused instead of creating a
                // second local row for the same person.
                if (userType == Constants.USER_NAME_TYPE_EMAIL) {
                    userDto = userService.select(mobile, Constants.USER_NAME_TYPE_MOBILE);
                } else {
                    userDto = userService.select(email, Constants.USER_NAME_TYPE_EMAIL);
                }
                if (userDto != null) {
                    return AjaxResult.newWarnResult("用户不存在.");
                }
                // The remote password value is stored as-is, with type 0 and empty profile fields.
                // The returned id becomes the session's user_id.
                userId = userService.save(
                        email,
                        pw,
                        mobile,
                        Integer.valueOf(0),
                        "",
                        "",
                        "",
                        uname,
                        "",
                        "",
                        "");
                UserDto newUser = new UserDto();
                newUser.setEmail(email);
                newUser.setCell(mobile);
                newUser.setUname(uname);
                newUser.setPassword(pw);
                newUser.setUid(userId);
                // The boolean result is not checked here, because the password was already
                // verified against the remote record above.
                userService.login(newUser, password, checkCode, request.getRemoteHost(), request);
                // Clears the marker on user 1 after the first imported account, so later logins
                // skip the network requirement at the top.
                if(firstUser.getIsDel() == 1){
                    userService.updateIsDel(1, 0);
                }
            } else {
                // The password is checked before the active flag, so a wrong password never
                // reveals whether the account is active.
                boolean isSuccess = userService.login(user, password, checkCode, request.getRemoteHost(), request);
                if (!isSuccess) {
                    return AjaxResult.newWarnResult("密码不正确.");
                }
                if (user.getIsActive() == Constants.USER_STATUS_INACTIVE) {
                    return AjaxResult.newWarnResult("用户未激活,请联系管理员.");
                }
                userId = user.getUid();
            }
            // Creates the session if the request has none. "name" holds whatever the user typed,
            // either an email or a mobile number. "login_id" is always 0 on this path.
            HttpSession session = request.getSession(true);
            session.setAttribute("name", name);
            session.setAttribute("user_id", userId);
            session.setAttribute("login_id", 0);
            session.setAttribute("prodVersion", StringUtil.getProperty("version"));

            results.setSuccess(true);
            results.setData(String.valueOf(userId));
            return results;

        } catch (Exception e) {
            // Any failure in the steps above, including the remote call or JSON parsing, ends up
            // here as a generic system error.
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 生成验证码
     * @param request
     * @param response
     */
    @RequestMapping(value = "/checkcode", method = RequestMethod.GET)
    @ResponseBody
    public void checkCodeGt(HttpServletRequest request, HttpServletResponse response) {

        try {

            // 禁止缓存这张图片
            response.setHeader("Pragma", "No-cache");
            // Each GET replaces the session code. A cached image would show characters that no
            // longer match what the session holds.
            response.setHeader("Cache-Control", "No-cache");
            response.setDateHeader("Expires", 0);

            // 设置格式为JPG
            response.setContentType("image/jpeg");
            // 86 by 46 pixels, enough for four glyphs of size 25 placed 15 pixels apart.
            int width = 86, height = 46;
            BufferedImage image = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_RGB);

            Graphics g = image.getGraphics();
            Random random = new SecureRandom();
            // Font
            String[] fontStyles = { "Arial", "Verdana", "Tahoma" };
            // Picks one of the three font names at random, bold or plain with equal chance, to
            // vary the glyph shapes.
            Font mfont = new Font(fontStyles[random.nextInt(3)],
                    random.nextBoolean() ? Font.BOLD : Font.PLAIN, 25);
            // 填充背景
            g.fillRect(0, 0, width, height);
            g.setFont(mfont);
            // Set after the fill, so this color applies only to the characters.
            g.setColor(new Color(58, 95, 255));

            String sRand = "";
            String ctmp = "";
            int itmp = 0;
            // Draws exactly four characters. Each one is an uppercase letter or a digit 1 to 9
            // with equal chance, so a result might be "7KP2".
            for (int i = 0; i < 4; i++) {
                switch (random.nextInt(2)) {
                    case 1:
                        // 大写字母，用P代替O避免与数字混淆
                        itmp = random.nextInt(26) + 65;
                        if (itmp == 79) {
                            itmp = 80;
                        }
                        ctmp = String.valueOf((char) itmp);
                        break;
                    default:
                        // 数字1-9
                        itmp = random.nextInt(9) + 49;
                        ctmp = String.valueOf((char) itmp);
                        break;
                }
                sRand += ctmp;
                Graphics2D g2d = (Graphics2D) g;
                // A new transform is built on every pass and installed with setTransform, which
                // replaces the old one, so rotations do not build up across characters. Each
                // character is rotated by the same fixed angle, in radians, around the point
                // (15*i+8, 7).
                AffineTransform trans = new AffineTransform();
                trans.rotate(0.6105555555555556,
                        15 * i + 8, 7);
                // nextFloat is in [0,1), so the raw scale falls in [0.8,1.8). Values above 1 are
                // capped, so about 80% of characters draw at full size and the rest shrink to
                // between 0.8 and 1.0.
                float scaleSize = random.nextFloat() + 0.8f;
                if (scaleSize > 1f) {
                    scaleSize = 1f;
                }
                trans.scale(scaleSize, scaleSize);
                g2d.setTransform(trans);
                // Baseline x positions for the four characters are 22, 37, 52 and 67.
                g.drawString(ctmp, 15 * i + 22, 25);
            }
            HttpSession session = request.getSession(true);
            // The code keeps the case it was drawn with; every consumer compares it ignoring case.
            session.setAttribute("check_code", sRand);
            g.dispose();
            // Only I/O failures are caught. If writing fails, the session already holds the new
            // code, but the client never sees the image.
            ImageIO.write(image, "JPEG", response.getOutputStream());
        } catch (IOException ioe) {
            log.error("异常错误：", ioe);
        }

    }

    /**
     * 校验验证码
     * @param code  验证码
     * @return
     */
    @RequestMapping(value = "/verifycode", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> verifyCode(
            @RequestParam("code") String code){
        AjaxResult<String> result = new AjaxResult<>();
        try {
            // Unlike login, this check leaves "check_code" in the session, so the same code can
            // still be submitted to the form it guards.
            String rightCode = (String) session.getAttribute("check_code");
            if(code.equalsIgnoreCase(rightCode)){
                result.setSuccess(true);
                result.setData(null);
                return result;
            }else{
                result = AjaxResult.newWarnResult("验证码输入不正确,请重填.");
                result.setData("code");
                return result;
            }
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 退出
     * @param session
     * @return
     */
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> logout(HttpSession session) {
        AjaxResult<String> results = new AjaxResult<>();
        // Invalidating the session drops user_id, the captcha and the SMS codes together; the next
        // request needs a new session and a new captcha.
        session.invalidate();
        results.setSuccess(true);
        results.setData(null);
        return results;
    }

    /**
     * 判断当前用户是否登录
     * @return
     */
    @RequestMapping(value = "/user/login", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Object> loginedUser(HttpSession session) {

        AjaxResult<Object> results = new AjaxResult<>();

        // Read on every call. The mode is returned whether or not the caller is logged in.
        int mode = Integer.parseInt(StringUtil.getProperty("mode"));
        String email = (String) session.getAttribute("name");
        Integer userId = (Integer) session.getAttribute("user_id");

        //License
        String license = System.getProperty("license");

        // The property is empty until some login has run in this JVM. In that case the check runs
        // here, but its result is not saved, so it repeats on every call until a login stores it.
        if(StringUtil.isBlank(license)){
            LicenseUtil licenseUtil = new LicenseUtil();
            int flag = licenseUtil.licenseCheck();
            license = String.valueOf(flag);
        }

        log.info("/user/login: license value=" + license);
        // Logged in means both "name" and "user_id" are present. Despite its key "email", the
        // value may be a mobile number, because login stores whatever name was typed.
        if (!StringUtil.isBlank(email) && userId != null) {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("user_id", userId);
            results.setSuccess(true);
            results.setData(data);
        } else {
            results.setSuccess(false);
        }
        results.setMode(mode);
        results.setLicense(Integer.valueOf(license));
        return results;
    }

    /**
     * 注册
     * @param email 邮箱
     * @param password  密码
     * @param mobile    手机号
     * @param role  角色
     * @param fullName  姓名
     * @param company   公司
     * @param industry  行业
     * @param checkCode 验证码
     * @param type  类型
     * @param mobileCode    手机验证码
     * @param request
     * @return
     */
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> register(
            @RequestParam("email") String email,
            @RequestParam("password") String password,
            @RequestParam("mobile") String mobile,
            @RequestParam("role") String role,
            @RequestParam("fullname") String fullName,
            @RequestParam("company") String company,
            @RequestParam("industry") String industry,
            @RequestParam("code") String checkCode,
            @RequestParam("type") Integer type,
            @RequestParam("mobile_code") String mobileCode,
            HttpServletRequest request) {
        AjaxResult<String> results = new AjaxResult<>();
        try {
            //校验验证码
            String rightCode = (String) session.getAttribute("check_code");
            String mobileRCode = (String) session.getAttribute("mobile_code");
            // The captcha is compared but not removed here. Both the captcha and the SMS code must
            // match, and a missing session value (null) always fails.
            if (!checkCode.equalsIgnoreCase(rightCode)) {
                return AjaxResult.newWarnResult("验证码输入不正确,请重填.");
            }
            if (!StringUtil.checkEmail(email)) {
                return AjaxResult.newWarnResult("邮箱格式不正确.");
            }
            if (!StringUtil.isMobileNO(mobile)) {
                return AjaxResult.newWarnResult("手机号码格式不正确.");
            }
            if (!mobileCode.equalsIgnoreCase(mobileRCode)) {
                return AjaxResult.newWarnResult("手机验证码错误.");
            }

            if (userService.exists(email, Constants.USER_NAME_TYPE_EMAIL)) {
                return AjaxResult.newWarnResult("邮箱已被注册.");
            } else if (userService.exists(mobile, Constants.USER_NAME_TYPE_MOBILE)) {
                return AjaxResult.newWarnResult("手机已被注册.");
            } else if (!mobile.equals(session.getAttribute("sms_mobile"))) {
                // 手机验证码须是发给这个号码的
                return AjaxResult.newWarnResult("手机验证码错误.");
            } else {
                String ipAddr = request.getRemoteAddr();
                // Stored with the type, role and profile fields from the form, and the caller's
                // remote address as the registration IP.
                userService.save(
                        email,
                        password,
                        mobile,
                        type,
                        company,
                        industry,
                        ipAddr,
                        fullName,
                        null,
                        null,
                        role);
            }
            results.setSuccess(true);
            results.setData(email);
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
        // Reached only after a successful local save, because every failure above returns early.
        // The sync to the admin server runs outside the try, so its result is ignored and its
        // exceptions are not turned into an AjaxResult.
        Map<String, String> params = new HashMap<>();
        params.put("name", email);
        params.put("password", password);
        params.put("mobile", mobile);
        params.put("from_type", String.valueOf(3));
        HttpUtil.postRequestAdmin(
                Constants.ADMIN_SERVER_URL + "/user/sync",
                params,
                getClass(),
                this.session,
                log);
        return results;
    }

    /**
     * 发送验证码
     * @param request
     * @param mobile    手机号码
     * @param checkCode 验证码
     * @return
     */
    @RequestMapping(value = "/sms", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> sendMobileCode(HttpServletRequest request,
        @RequestParam("mobile") String mobile,
        @RequestParam("code") String checkCode) {
        AjaxResult<String> result = new AjaxResult<>();
        try {

            // Read through the injected field, while the codes below are written through
            // request.getSession(true).
            String rightCode = (String) this.session.getAttribute("check_code");
            if (!checkCode.equalsIgnoreCase(rightCode)) {
                return AjaxResult.newWarnResult("验证码输入不正确,请重填.");
            }
            if (!StringUtil.isMobileNO(mobile)) {
                return AjaxResult.newWarnResult("手机号码格式不正确.");
            }
            if(userService.exists(mobile, Constants.USER_NAME_TYPE_MOBILE)){
                return AjaxResult.newWarnResult("手机已被注册.");
            }
            // 一个验证码只可发送一次短信
            if (checkCode.equalsIgnoreCase((String) this.session.getAttribute("sms_check_code"))) {
                return AjaxResult.newWarnResult("验证码输入不正确,请重填.");
            }
            // Gateway host comes from the "sms.host" property; the action is fixed to send.
            String SMSGETEWAY = "http://" + StringUtil.getProperty("sms.host") + "/sms.aspx?action=send";
            Random random = new SecureRandom();
            int itmp = 0;
            StringBuffer sb = new StringBuffer();
            // Six independent digits from 0 to 9, so leading zeros are possible, for example
            // "042917".
            for (int i = 0; i < 6; i++) {
                itmp = random.nextInt(10);
                sb.append(itmp);
            }
            String mobileCode = sb.toString();
            // The code is saved before the gateway call. A failed send still replaces any earlier
            // code, number and captcha marker.
            HttpSession session = request.getSession(true);
            session.setAttribute("mobile_code", mobileCode);
            session.setAttribute("sms_mobile", mobile);
            session.setAttribute("sms_check_code", rightCode);
            String content = "您的验证码是：" + mobileCode + "。请在3分钟之内填写。" +
                    "客服QQ10000000。如需帮助请联系客服。【魔镜】";

            Map<String, String> params = new HashMap<>();
            params.put("userid", "YOUR_SMS_USER_ID");
            params.put("account", "YOUR_SMS_ACCOUNT");
            params.put("password", "YOUR_SMS_PASSWORD");
            params.put("mobile", mobile);
            params.put("content", content);
            params.put("sendTime", "");
            params.put("extno", "");

            log.info("SMS_GETEWAY=" + SMSGETEWAY
                    + "mobile = " + mobile);

            String res = HttpUtil.httpPostRequest(SMSGETEWAY, params);

            // Only a blank response counts as failure; any non-blank body is reported as sent,
            // without being parsed.
            if(StringUtil.isBlank(res)){
                log.error("手机短信验证码错误：SMS_GETEWAY=" + SMSGETEWAY + "mobile = " + mobile);
                return AjaxResult.newErrorResult("手机验证码无法发送.");
            }

            result.setSuccess(true);
            result.setData(mobile + "短信发送成功");
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 密码重置
     * @param key   key值
     * @param one   密码
     * @param two   确认密码
     * @param checkCode 验证码
     * @param request
     * @return
     */
    @RequestMapping(value = "/pw/reset", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> passwordReset(
            @RequestParam("key") String key,
            @RequestParam("p1") String one,
            @RequestParam("p2") String two,
            @RequestParam("code") String checkCode,
            HttpServletRequest request){
        AjaxResult<String> result = new AjaxResult<>();
        try{

            //校验验证码
            String rightCode = (String) session.getAttribute("check_code");
            // The captcha is checked first and is not removed here, then the two password fields
            // must be identical.
            if(!checkCode.equalsIgnoreCase(rightCode)){
                return AjaxResult.newWarnResult("验证码输入不正确,请重填.");
            }
            if(!one.equals(two)){
                return AjaxResult.newWarnResult("两次输入密码不一致");
            }

            // key格式: 邮箱|权限级别|项目ID|邀请人ID|签名（邀请时以 invite.secret 对前四项所做的 HMAC）
            String keyMing = new String(Base64.decodeBase64(key));
            String [] splits = keyMing.split("\\|");
            if(splits.length != 5 || !splits[4].equals(StringUtil.inviteSign(keyMing.substring(0, keyMing.lastIndexOf('|'))))){
                return AjaxResult.newWarnResult("key值内容错误。");
            }
            String email = splits[0];
            UserDto user = userService.select(email, Constants.USER_NAME_TYPE_EMAIL);
            // Despite the endpoint name, this only creates new accounts: an email that already
            // exists locally is refused.
            if(user != null){
                return AjaxResult.newWarnResult(MessageUtil.getMessage("用户[#1]不可重置密码", email));
            }

            String level = splits[1];
            String projectId = splits[2];
            String invitedUserId = splits[3];
            // The invitation is valid only while the inviting user still has the named project. A
            // non-numeric id or level throws, and the catch reports it as a system error.
            ProjectDto project = projectService.selectByProjectIdAndUid(Integer.parseInt(projectId), Integer.parseInt(invitedUserId));
            if(project == null){
                return AjaxResult.newWarnResult(
                        MessageUtil.getMessage("被邀请项目[#1]不存在",
                                String.valueOf(projectId)));
            }

            String ipAddr = request.getRemoteAddr();
            // Creates the invitee with type 1, using the email as the display name and the
            // caller's address as the IP.
            int sendeeId = userService.save(
                    email,
                    one,
                    "",
                    Integer.valueOf(1),
                    "",
                    "",
                    ipAddr,
                    email,
                    "",
                    "",
                    "");
            // The inviter's project record is given the level from the key and the new user's id,
            // then passed to save, which grants the invitee access.
            project.setLevel(Integer.parseInt(level));
            project.setUid(sendeeId);
            projectService.save(project);
            result.setSuccess(true);
            result.setData(email);
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
        return result;
    }

    /**
     * 判断密码重置的key是否有误
     * @param key
     */
    @RequestMapping(value = "/checkkey", method = RequestMethod.GET)
    @ResponseBody
    public void checkKey(
            @RequestParam("key") String key,
            HttpServletRequest request,
            HttpServletResponse response)throws IOException {
        String redirect = "";

        // Only the email part of the key is used here, to choose where to send the browser. The
        // key itself is passed on unchanged to the reset page, where passwordReset checks its
        // signature.
        String keyMing = new String(Base64.decodeBase64(key));
        String [] splits = keyMing.split("\\|");
        if(splits.length == 0){
            redirect = "/error.html";
        }
        String email = splits[0];
        // An email that fails the format check goes to the error page. A valid email with no
        // account goes to the reset page; one with an account goes to sign-in.
        if(!StringUtil.checkEmail(email)){
            redirect = "/error.html";
        }else{
            UserDto user = userService.select(email, Constants.USER_NAME_TYPE_EMAIL);
            if(user == null){
                redirect = "/reset.html#/?key=" + key;
            }else{
                redirect = "/signin.html";
            }
        }
        response.sendRedirect(redirect);

    }

    /**
     * 获取分享链接对应看板的所有图表
     * @param shortUrl  唯一短链接地址
     * @return
     */
    @RequestMapping(value = "/public/{short_url}", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<ChartDto>> sharedBoradGet(
            @PathVariable("short_url") String shortUrl) {
        AjaxResult<List<ChartDto>> results = new AjaxResult<>();
        try {
            // Needs no login; the short URL alone grants read access to the shared board.
            SharedObjectDto sharedDto = sharedService.selectByShortUrl(shortUrl);
            if (sharedDto == null) {
                return AjaxResult.newWarnResult("对象不存在");
            }
            // The shared object's id is used directly as the board id.
            int boardId = sharedDto.getObjectId().intValue();
            List<ChartDto> charts = boardService.selectCharts(boardId);
            // The view counter is increased only after the charts load, so a failed load does not
            // count as a view.
            sharedService.increasePv(sharedDto);
            results.setSuccess(true);
            results.setData(charts);
            return results;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 获取所有人员
     * @return
     */
    @RequestMapping(value = "/user", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<JSONObject>> usersGet(){
        AjaxResult<List<JSONObject>> result = new AjaxResult<>();
        try{
            // Any logged-in session may list all users. The check looks only for the presence of
            // "user_id".
            if (session.getAttribute("user_id") == null) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            List<JSONObject> users = userService.selectAll();
            result.setSuccess(true);
            result.setData(users);
            return result;
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), this.session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }
}
