/*
 * Stand-in for the SMS gateway that IndexController's /sms handler posts to (sms.host in
 * config.properties, path /sms.aspx?action=send). Run: java stubs/SmsGateway.java [port] [file]
 * (defaults 8092 and stubs/data/sms.log). JDK classes only; listens on 127.0.0.1.
 *
 * It sends nothing: each message it is asked to send (form fields userid, account, password,
 * mobile, content, sendTime, extno) is appended to the file as one line
 * "time<TAB>mobile<TAB>content", and it answers a non-empty success report, which is all the
 * caller checks.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

	private static Path file;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		file = Paths.get(args.length > 1 ? args[1] : "stubs/data/sms.log");
		if (file.getParent() != null) {
			Files.createDirectories(file.getParent());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms.aspx", SmsGateway::send);
		server.start();
		System.out.println("SMS gateway stand-in on 127.0.0.1:" + port + ", messages in " + file.toAbsolutePath());
	}

	private static void send(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String answer;
		if ("send".equals(p.get("action")) && p.get("mobile") != null && p.get("content") != null) {
			String line = LocalDateTime.now() + "\t" + p.get("mobile") + "\t"
					+ p.get("content").replace('\n', ' ').replace('\r', ' ') + "\n";
			synchronized (SmsGateway.class) {
				Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
			System.out.print("sms: " + line);
			answer = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>Success</returnstatus>"
					+ "<message>ok</message><successCounts>1</successCounts></returnsms>";
		} else {
			answer = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>Failed</returnstatus>"
					+ "<message>action, mobile and content are needed</message><successCounts>0</successCounts></returnsms>";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e);
			String v = e < 0 ? "" : kv.substring(e + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}
}
