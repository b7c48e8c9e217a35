/*
 * Sends HTTP GET, POST and DELETE requests with Commons HttpClient and returns the response body
 * as text. The three plain helpers turn a parameter map into a query string or form fields and
 * hand the method to httpRequest, which returns null on protocol or I/O failure. postRequestAdmin
 * and getRequestAdmin do their own request, log it and report failures through MessageUtil. They
 * then unwrap a JSON reply with success, data, msg and errorMsg keys and return the data, the msg
 * or null. Each call creates its own client and releases its connection before returning.
 */
package com.mj.dsl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;

public class HttpUtil {

    public static String httpDeleteRequest(String url, Map<String, String> params) {
        // A null map sends no query string; otherwise each entry becomes one query pair, in the
        // map's iteration order.
        DeleteMethod method = new DeleteMethod(url);
        if (params != null) {
            int paramsNum = params.size();
            NameValuePair[] nameValuePairs = new NameValuePair[paramsNum];
            int i = 0;
            for (Map.Entry<String, String> param : params.entrySet()) {
                nameValuePairs[i++] = new NameValuePair(param.getKey(), param.getValue());
            }
            method.setQueryString(nameValuePairs);
        }
        return httpRequest(method);
    }

    public static String httpPostRequest(String url, Map<String, String> params) {
        PostMethod method = new PostMethod(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // POST sends every entry as a form body field, not in the URL.
                method.addParameter(param.getKey(), param.getValue());
            }
        }
        return httpRequest(method);
    }

    public static String httpGetRequest(String url, Map<String, String> params) {
        GetMethod method = new GetMethod(url);
        if (params != null) {
            int paramsNum = params.size();
            NameValuePair[] nameValuePairs = new NameValuePair[paramsNum];
            int i = 0;
            for (Map.Entry<String, String> param : params.entrySet()) {
                nameValuePairs[i++] = new NameValuePair(param.getKey(), param.getValue());
            }
            method.setQueryString(nameValuePairs);
        }
        return httpRequest(method);
    }

    public static String httpRequest(HttpMethod method) {
        HttpClient httpclient = new HttpClient();
        // Connect and read timeouts are both 4000 ms; a timeout ends as an IOException and a null
        // result.
        httpclient.setConnectionTimeout(4000);
        httpclient.setTimeout(4000);
        // Request content is marked as UTF-8.
        method.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
        String respStr = null;
        try {
            // The status code is not checked, so the body of an error response is returned like
            // any other.
            httpclient.executeMethod(method);
            respStr = method.getResponseBodyAsString();
        } catch (HttpException e) {
            // 发生致命的异常，可能是协议不对或者返回的内容有问题
        } catch (IOException e) {
            // 发生网络异常
        } finally {
            // The connection is released on both success and failure; after a caught exception
            // respStr is still null.
            method.releaseConnection();
        }
        return respStr;
    }

    /**
     * 请求
     */
    public static String postRequestAdmin(String url, Map<String, String> params, Class clazz, HttpSession session, Logger log) {
        // params must be non-null here, since the loop below iterates it without a check.
        log.info("post request url:" + url + " params:" + JSONObject.toJSONString(params));

        // 1. 创建HttpClient客户端
        HttpClient httpclient = new HttpClient();
        // 设置连接超时（三秒）
        httpclient.setConnectionTimeout(3000);
        // 设置响应超时（三秒）
        httpclient.setTimeout(3000);
        // 2. 创建请求方法的实例，并且制定请求URL
        PostMethod method = new PostMethod(url);
        // 设置请求字符集
        method.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
        // 设置参数
        for (Map.Entry<String, String> kv : params.entrySet()) {
            method.addParameter(kv.getKey(), kv.getValue());
        }

        String respStr = null;
        try {
            // 3. 使用HttpClient执行请求方法
            httpclient.executeMethod(method);
            // 4. 读取内容
            respStr = method.getResponseBodyAsString();
        } catch (HttpException e) {
            log.error("请求中心错误", e);
            // The exception is also passed to MessageUtil.printStackTrace with the caller's class
            // and session; respStr stays null, so the check below returns null.
            MessageUtil.printStackTrace(e, clazz, session);
        } catch (IOException e) {
            log.error("请求中心网络错误", e);
            MessageUtil.printStackTrace(e, clazz, session);
        } finally {
            method.releaseConnection();
        }
        // Rejects a blank body, a body without the word success, or an HTML page such as a login
        // screen, by returning null.
        if (StringUtil.isBlank(respStr) || !respStr.contains("success") || respStr.contains("<!DOCTYPE")) {
            log.error("post request " + url + " error:" + respStr);
            return null;
        }
        JSONObject resultJson = JSONObject.parseObject(respStr);
        boolean isSuccess = resultJson.getBoolean("success");
        String data = null;
        // When success is true, data is returned if present and msg otherwise; when false,
        // errorMsg or msg is logged and null is returned.
        if (isSuccess) {
            if (resultJson.containsKey("data"))
                data = resultJson.getString("data");
            else {
                return resultJson.getString("msg");
            }
        } else {
            if (resultJson.containsKey("errorMsg")) {
                log.error("post rquest " + url + " error:" + resultJson.getString("errorMsg"));
            } else {
                log.error("post rquest " + url + " error:" + resultJson.getString("msg"));
            }
        }
        return data;
    }

    /**
     * 请求
     */
    public static String getRequestAdmin(String url, Map<String, String> params,
                                         Class clazz, HttpSession session, Logger log) {
        // Same flow as postRequestAdmin, but params may be null and are sent as a query string.
        log.info("get request url:" + url + " params:" + JSONObject.toJSONString(params));

        // 1. 创建HttpClient客户端
        HttpClient httpclient = new HttpClient();
        // 设置连接超时（三秒）
        httpclient.setConnectionTimeout(3000);
        // 设置响应超时（三秒）
        httpclient.setTimeout(3000);
        // 2. 创建请求方法的实例，并且制定请求URL
        GetMethod method = new GetMethod(url);
        // 设置参数
        if (params != null) {
            int paramsNum = params.size();
            NameValuePair[] nameValuePairs = new NameValuePair[paramsNum];
            int i = 0;
            for (Map.Entry<String, String> param : params.entrySet()) {
                nameValuePairs[i++] = new NameValuePair(param.getKey(), param.getValue());
            }
            method.setQueryString(nameValuePairs);
        }
        // 设置请求字符集
        method.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");

        String respStr = null;
        try {
            // 3. 使用HttpClient执行请求方法
            httpclient.executeMethod(method);
            // 4. 读取内容
            respStr = method.getResponseBodyAsString();
        } catch (HttpException e) {
            log.error("请求中心错误", e);
            MessageUtil.printStackTrace(e, clazz, session);
        } catch (IOException e) {
            log.error("请求中心网络错误", e);
            MessageUtil.printStackTrace(e, clazz, session);
        } finally {
            method.releaseConnection();
        }
        // The same checks as the POST variant apply, so an HTML page or a reply without success
        // yields null.
        if (StringUtil.isBlank(respStr) || !respStr.contains("success") || respStr.contains("<!DOCTYPE")) {
            log.error("get request " + url + " error:" + respStr);
            return null;
        }
        JSONObject resultJson = JSONObject.parseObject(respStr);
        boolean isSuccess = resultJson.getBoolean("success");
        String data = null;
        // When success is true, data is returned if present and msg otherwise; when false,
        // errorMsg or msg is logged and null is returned.
        if (isSuccess) {
            if (resultJson.containsKey("data"))
                data = resultJson.getString("data");
            else {
                return resultJson.getString("msg");
            }
        } else {
            if (resultJson.containsKey("errorMsg")) {
                log.error("get rquest " + url + " error:" + resultJson.getString("errorMsg"));
            } else {
                log.error("get rquest " + url + " error:" + resultJson.getString("msg"));
            }
        }
        return data;
    }

    public static void main(String[] args) {
        // Builds one data-source record from a config string split on a space into configInfo and
        // uid, then posts the list as a JSON array parameter.
        List<JSONObject> dsjson = new ArrayList<JSONObject>();
        String config = "";
        JSONObject json = new JSONObject();
        json.put("dataSourceId", 1);
        json.put("ctime", 1438765558);
        String[] sps = config.split(" ");
        json.put("uid", sps[1]);
        json.put("configInfo", sps[0]);
        dsjson.add(json);
        Map<String, String> params = new HashMap<>();
        params.put("", JSONArray.toJSONString(dsjson));
        postRequestAdmin("", params, null, null, null);
    }
}
