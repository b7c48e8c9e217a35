/*
 * Activates a client license through one POST endpoint. It checks network reachability, requires a
 * 13-character key, reads an encoded host code and posts these with the OS user to a central admin
 * server. A successful JSON reply is turned into a local license and sets the "license" system
 * property. Otherwise the reply's fields are returned with error level 3. Exceptions inside the
 * method are caught and returned as an error AjaxResult.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.ExecutorService;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.LicenseUtil;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.SystemInfoUtil;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin")
public class AdminController {

    private static Logger log = LoggerFactory.getLogger(AdminController.class);

    /**
     * Injected session, used here only so MessageUtil can record stack traces.
     */
    @Autowired
    private HttpSession session;

    @Autowired
    private BoardService boardService;

    @Autowired
    private UserService userService;

    @Autowired
    private ExecutorService executorService;

    /**
     * 设置client的license
     * @param key 授权码
     */
    @RequestMapping(value = "/upload/license", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> uploadLicense(@RequestParam(value = "key") String key) {
        AjaxResult<String> results = new AjaxResult<String>();
        try {
            // Runs before any other check, so an offline host gets a warning rather than an error.
            if(!SystemInfoUtil.networkConnTest()) {
                return AjaxResult.newWarnResult("首次安装的新用户，登录魔镜账户请保持网络畅通");
            }

            // A key of any length other than 13, for example 12 characters, is rejected before
            // host lookup or any network call.
            if(key.length() != 13) {
                return AjaxResult.newErrorResult("授权码格式错误。");
            }

            // The same instance that yields the host code later receives the server's answer in
            // generateLicense.
            LicenseUtil licenseUtil = new LicenseUtil();
            String licenseCode = licenseUtil.getLicenseEncodedCode();
            if (StringUtil.isBlank(licenseCode)) {
                return AjaxResult.newErrorResult("无法获取主机信息");
            }

            HttpClient httpclient = new HttpClient();
            PostMethod method = new PostMethod(Constants.ADMIN_SERVER_URL + "/admin/check/license");
            method.addParameter("key", key);
            method.addParameter("license_code", licenseCode);
            method.addParameter("pc_user", SystemInfoUtil.getSystemUser());
            // The type flag is always sent as "0" from this endpoint.
            method.addParameter("type", String.valueOf(0));
            String respStr = null;
            try {
                httpclient.executeMethod(method);
                respStr = method.getResponseBodyAsString();
            } catch (HttpException e) {
                log.error("请求中心错误", e);
                MessageUtil.printStackTrace(e, getClass(), session);
                return AjaxResult.newErrorResult("请求中心错误");
            } catch (IOException e) {
                log.error("请求中心网络错误", e);
                MessageUtil.printStackTrace(e, getClass(), session);
                return AjaxResult.newErrorResult("请求中心网络错误");
            }

            // This substring test screens out empty or unrelated bodies before parsing, but it
            // does not prove the JSON has a "success" key.
            if (StringUtil.isBlank(respStr) || !respStr.contains("success")) {
                return AjaxResult.newErrorResult("授权网络错误");
            }
            JSONObject resultJson = JSONObject.parseObject(respStr);
            // If "success" is absent, unboxing the null Boolean throws, and the outer catch
            // returns the generic system error.
            boolean isSuccess = resultJson.getBoolean("success");
            String data = resultJson.getString("data");
            if (isSuccess) {
                // The data string is parsed only on success and is expected to carry "expire" and
                // "licenseCode".
                JSONObject dataJson = JSONObject.parseObject(data);
                String expire = dataJson.getString("expire");
                String licenseCodeMi = dataJson.getString("licenseCode");

                licenseUtil.generateLicense(expire, licenseCodeMi);

                // Set only after generateLicense returns without throwing.
                System.setProperty("license", String.valueOf(0));
            } else {
                results.setErrorLevel(3);
            }
            // The raw data string is passed back in both branches.
            results.setData(data);
            results.setSuccess(isSuccess);
            results.setErrorMsg(resultJson.getString("errorMsg"));
            results.setLoginStatus(resultJson.getIntValue("loginStatus"));
            return results;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }
}
