/*
 * Builds one tab-separated log line for each incoming request and writes it at info level before
 * the handler runs, so a request is recorded whatever its outcome. The line holds the method and
 * URI, the client address and host, the referer, a rough operating system, engine and browser
 * taken from the User-Agent, and the cookie names. It then adds the session's user fields, the
 * license status that Log4jInit stores as a system property, and the request parameters as JSON
 * with secret values masked. Missing values print as the text "null".
 */
package com.mj.web.incpt;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class UserActionsAnalysisInterceptor extends HandlerInterceptorAdapter{
	private static Logger log = LoggerFactory.getLogger(UserActionsAnalysisInterceptor.class);
	
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
        ModelAndView modelAndView) throws Exception
    {
        super.postHandle(request, response, handler, modelAndView);
    }

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		// Logging happens here, ahead of the handler; the adapter's default preHandle returns
		// true, so the request always proceeds.
		log.info(this.generateUserInfo(request));
		return super.preHandle(request, response, handler);
	}
	
	/**
	 * Fields come in a fixed order, each followed by a tab: method:URI, IP, host, referer, OS,
	 * engine, browser, cookie names, email, user id, version, license and parameters.
	 */
	private String generateUserInfo(HttpServletRequest request){
		StringBuffer sb=new StringBuffer();
		String URI = request.getRequestURI();
		sb.append(request.getMethod()).append(":");
		sb.append(URI).append('\t');
		// The proxy header takes priority over the socket address and is logged as sent, so it may
		// hold a comma-separated chain of addresses.
		String remoteIp = request.getHeader("x-forwarded-for");
		if(remoteIp==null){
			remoteIp=request.getRemoteAddr();
		}
		sb.append(remoteIp).append('\t');
		String remoteHost = request.getRemoteHost();
		sb.append(remoteHost).append('\t');
		String agent = request.getHeader("user-agent");
		// A missing agent is blanked so the indexOf tests below can run; such a request matches no
		// branch, leaving OS and engine null and browser empty. The agent text itself is never
		// appended.
		if(agent==null){
			agent="";
		}
		String refer = request.getHeader("Referer");//从哪个页面过来的
		sb.append(refer).append('\t');
		StringTokenizer st = null;
		String useros=null;
		String engine = null;
		String browser="";
        //得到用户的操作系统
        if (agent.indexOf("MSIE") != -1) {
            // IE agents are split on ';', keeping the second and third semicolon-separated pieces
            // (null where the agent has fewer).
            st = new StringTokenizer(agent, ";");
            // The first token is discarded without a check; one always exists because the agent
            // contains "MSIE", which holds no delimiter.
            st.nextToken();
            useros = st.hasMoreTokens() ? st.nextToken() : null;
            engine = st.hasMoreTokens() ? st.nextToken() : null;
            browser = "IE";
        } else if (agent.indexOf("Chrome") != -1) {
            // Splitting on both parentheses makes the second token the text inside the first
            // "(...)" and the third the text after it (null where the agent has fewer).
            st = new StringTokenizer(agent, "()");
            // Chrome is tested before Safari, so an agent that names both is reported as Chrome.
            st.nextToken();
            useros = st.hasMoreTokens() ? st.nextToken() : null;
            engine = st.hasMoreTokens() ? st.nextToken() : null;
            browser = "Chrome";
        } else if (agent.indexOf("Firefox") != -1) {
            st = new StringTokenizer(agent, "()");
            st.nextToken();
            useros = st.hasMoreTokens() ? st.nextToken() : null;
            engine = st.hasMoreTokens() ? st.nextToken() : null;
            browser = "Firefox";
        } else if (agent.indexOf("Safari")!=-1) {
            // Reached only when the agent names none of MSIE, Chrome or Firefox.
            st = new StringTokenizer(agent, "()");
            st.nextToken();
            useros = st.hasMoreTokens() ? st.nextToken() : null;
            engine = st.hasMoreTokens() ? st.nextToken() : null;
            browser = "Safari";
        }

        sb.append(useros).append('\t');
        sb.append(engine).append('\t');
        sb.append(browser).append('\t');
        String cookie = request.getHeader("Cookie");
        // Only the cookies' names are logged; their values (the session id) are not.
        sb.append(cookie == null ? null : cookie.replaceAll("=[^;]*", "")).append('\t');
        // Passing false avoids creating a session just to log; with no session all four fields
        // stay null. String.valueOf turns an absent attribute into "null" as well.
        HttpSession session = request.getSession(false);
        String email=null;
        String userId=null;
        String version=null;
        String licenseCode=null;
        if(session!=null){
        	email = String.valueOf(session.getAttribute("name"));
        	userId = String.valueOf(session.getAttribute("user_id"));
        	version = String.valueOf(session.getAttribute("prodVersion"));
        	// The license status does not depend on the session, but it is only read when a
        	// session exists.
        	licenseCode = String.valueOf(System.getProperty("license"));
		}
        sb.append(email).append('\t');
        sb.append(userId).append('\t');
        sb.append(version).append('\t');
        sb.append(licenseCode).append('\t');
        
        // Each parameter is serialized as an array, since a name can repeat; the values of passwords,
        // keys and SMS codes are replaced by "***".
        Map<String, String[]> paramMap = new LinkedHashMap<String, String[]>(request.getParameterMap());
        // The copy is needed because the Servlet API returns an unmodifiable parameter map; only
        // names already present are overwritten, so no key is added.
        for (String secret : new String[] { "password", "p1", "p2", "key", "mobile_code" }) {
            if (paramMap.containsKey(secret)) {
                paramMap.put(secret, new String[] { "***" });
            }
        }
        // For example, ?a=1&a=2&password=x logs {"a":["1","2"],"password":["***"]}.
        String params = JSONObject.toJSONString(paramMap);
        sb.append(params).append("\t");
		return sb.toString();
	}
	 /**
     * Get the MAC address based on the IP address
     *
     * @return Is a string MAC address
     */
    public  String getMACAddress(String ip) {
        String line = "";
        String macAddress = "";
        if(ip==null||ip.equals("")){
            return null;
        }
        final String MAC_ADDRESS_PREFIX = "MAC";
        try {
            Process p = Runtime.getRuntime().exec("netstat -a " + ip);

            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Reads at most 99 lines of the command's output. On the first line where "MAC" occurs
            // past index 1, it takes everything from two characters after that line's first '='.
            for (int i = 1; i < 100; i++) {
                line = input.readLine();
                if (line != null) {

                    //If you can find the MAC address
                    if (line.indexOf(MAC_ADDRESS_PREFIX) > 1) {

                        macAddress = line.substring(
                                line.indexOf("=") + 2, line.length());
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace(System.out);
        }

        // An empty result becomes null, so callers get null both for no match and for a blank ip.
        if (macAddress == null || macAddress.equals("")) {
            macAddress = null;
        }
        return macAddress;
    }
    
    private String getRemoteIP(HttpServletRequest request) {
    	if (request.getHeader("x-forwarded-for") == null) {
    		return request.getRemoteAddr();
    	}
    	return request.getHeader("x-forwarded-for");
    	}
    
    
    /**
     * Runs the parenthesis split used by the Chrome, Firefox and Safari branches on a fixed agent
     * and prints the OS token and the trimmed engine token.
     */
    public static void main(String args[]) {
    	String agent = "";
        String useros = "";
        String engine = "";
        StringTokenizer st = null;
    	// This agent splits into "Mozilla/5.0 ", "X11; Ubuntu; Linux x86_64; rv:36.0" and "
    	// Gecko/20100101 Firefox/36.0", so the engine is printed without its leading space.
    	agent="Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:36.0) Gecko/20100101 Firefox/36.0";
        if(agent!=null){
        	st = new StringTokenizer(agent, "()");
            st.nextToken();
            useros = st.nextToken();
            engine = st.nextToken();
        }
    	System.out.println(useros);
    	System.out.println(engine.trim());
	}


}
