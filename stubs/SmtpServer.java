/*
 * Stand-in for the SMTP server MailUtil sends through (smtp.host in config.properties; MailUtil
 * sets no port, so JavaMail uses 25, plain, with mail.smtp.auth=true and MyAuthenticator).
 * Run: java stubs/SmtpServer.java [port] [mailDir]   (defaults 25 and stubs/data/mail).
 * JDK classes only; listens on 127.0.0.1.
 *
 * It speaks enough SMTP for JavaMail: EHLO/HELO, AUTH LOGIN and AUTH PLAIN (any non-empty user
 * and password are taken), MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT. MAIL before AUTH is
 * refused with 530. Nothing is delivered: each message is kept as one .eml file in mailDir, its
 * text as received, after three lines X-Auth-User, X-Envelope-From and X-Envelope-To.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each accepted connection runs on its own thread. session() keeps that connection's state across
 * commands: the authenticated user, the sender and the recipients. On each DATA it writes the
 * message to a file whose name is made unique by the shared counter.
 */
public class SmtpServer {

	private static final AtomicInteger COUNT = new AtomicInteger();

	private static Path mailDir;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 25;
		mailDir = Paths.get(args.length > 1 ? args[1] : "stubs/data/mail");
		Files.createDirectories(mailDir);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SMTP stand-in on 127.0.0.1:" + port + ", mail in " + mailDir.toAbsolutePath());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> {
				try (Socket c = s) {
					session(new BufferedInputStream(c.getInputStream()), c.getOutputStream());
				} catch (IOException e) {
					System.out.println("session ended: " + e);
				}
			}).start();
		}
	}

	private static void session(InputStream in, OutputStream out) throws IOException {
		reply(out, "220 localhost ESMTP stand-in");
		String user = null;
		String from = null;
		List<String> to = new ArrayList<>();
		String line;
		while ((line = readLine(in)) != null) {
			String cmd = line.toUpperCase();
			if (cmd.startsWith("EHLO")) {
				reply(out, "250-localhost\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 OK");
			} else if (cmd.startsWith("HELO")) {
				reply(out, "250 localhost");
			} else if (cmd.startsWith("AUTH PLAIN")) {
				String resp = line.length() > 11 ? line.substring(11).trim() : null;
				if (resp == null || resp.isEmpty()) {
					reply(out, "334 ");
					resp = readLine(in);
				}
				String[] f = b64(resp).split("\0", -1);
				// The first field, the authorization identity, is ignored here; real servers
				// reject it unless it is empty or allowed for the user.
				user = f.length == 3 && !f[1].isEmpty() && !f[2].isEmpty() ? f[1] : null;
				reply(out, user != null ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication failed");
			} else if (cmd.startsWith("AUTH LOGIN")) {
				String u = line.length() > 11 ? line.substring(11).trim() : "";
				if (u.isEmpty()) {
					reply(out, "334 VXNlcm5hbWU6");
					u = readLine(in);
				}
				reply(out, "334 UGFzc3dvcmQ6");
				String p = readLine(in);
				u = b64(u);
				user = !u.isEmpty() && !b64(p).isEmpty() ? u : null;
				reply(out, user != null ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication failed");
			} else if (cmd.startsWith("AUTH")) {
				reply(out, "504 5.5.4 Unrecognized authentication type");
			} else if (cmd.startsWith("MAIL FROM:")) {
				if (user == null) {
					reply(out, "530 5.7.0 Authentication required");
					continue;
				}
				from = address(line.substring(10));
				to.clear();
				reply(out, "250 OK");
			} else if (cmd.startsWith("RCPT TO:")) {
				if (from == null) {
					reply(out, "503 5.5.1 MAIL first");
					continue;
				}
				// Any recipient address is accepted with 250, in any number, where a real server
				// may refuse unknown mailboxes with a 5xx reply.
				to.add(address(line.substring(8)));
				reply(out, "250 OK");
			} else if (cmd.equals("DATA")) {
				if (to.isEmpty()) {
					reply(out, "503 5.5.1 RCPT first");
					continue;
				}
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
				ByteArrayOutputStream msg = new ByteArrayOutputStream();
				String head = "X-Auth-User: " + user + "\r\nX-Envelope-From: " + from + "\r\nX-Envelope-To: "
						+ String.join(", ", to) + "\r\n";
				msg.write(head.getBytes(StandardCharsets.UTF_8));
				while ((line = readLine(in)) != null && !line.equals(".")) {
					msg.write((line.startsWith(".") ? line.substring(1) : line).getBytes(StandardCharsets.ISO_8859_1));
					msg.write('\r');
					msg.write('\n');
				}
				Path file = mailDir.resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".eml");
				Files.write(file, msg.toByteArray());
				System.out.println("mail from " + from + " to " + to + " kept in " + file);
				from = null;
				to.clear();
				reply(out, "250 OK queued");
			} else if (cmd.equals("RSET")) {
				from = null;
				to.clear();
				reply(out, "250 OK");
			} else if (cmd.equals("NOOP")) {
				reply(out, "250 OK");
			} else if (cmd.equals("QUIT")) {
				reply(out, "221 Bye");
				return;
			} else {
				reply(out, "502 5.5.2 Command not recognized");
			}
		}
	}

	private static String address(String s) {
		s = s.trim();
		int a = s.indexOf('<');
		int b = s.indexOf('>');
		return a >= 0 && b > a ? s.substring(a + 1, b) : s.split(" ")[0];
	}

	private static String b64(String s) {
		try {
			return new String(Base64.getDecoder().decode(s == null ? "" : s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** one line without its CRLF, bytes kept as ISO-8859-1 chars; null at end of stream */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			b.write(c);
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void reply(OutputStream out, String s) throws IOException {
		out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
