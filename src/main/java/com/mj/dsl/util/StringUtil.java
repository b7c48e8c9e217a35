/*
 * Shared string helpers. The class loads config.properties from the classpath once, at class load,
 * and serves it through getProperty and inviteSign. It detects a file's charset from a sample of
 * its head and infers the data type of imported cell text. It validates e-mail addresses and
 * mobile numbers, and uses MD5 to derive table names and short codes. It also cuts upload file
 * names down to a dataset name.
 */
package com.mj.dsl.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtil {

	private static Logger log = LoggerFactory.getLogger(StringUtil.class);

	private static final String CONFIG_FILE = "config.properties";

	/**
	 * Static fields initialise in declaration order, and loadProperties logs, so this line must
	 * stay below log. If the file is missing or unreadable, props is left empty and getProperty
	 * returns null.
	 */
	private static Properties props = loadProperties();

	/**
	 * 检测编码时读取的字节数
	 */
	private static final int CODE_SAMPLE_SIZE = 64 * 1024;

	/**
	 * 62 symbols, so shortUrl writes its number in base 62.
	 */
	private static final char[] SHORT_URL_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	/**
	 * At most 18 digits, so Long.parseLong in exploreDataType cannot overflow: a long holds any
	 * 18-digit number.
	 */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("^-?\\d{1,18}$");

	/**
	 * A dot is required: "1.", ".5" and "-2.50" match, while "1" is left to the integer pattern.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("^-?(\\d+\\.\\d*|\\.\\d+)$");

	// 百分数、带货币符号的数、分数（CSVReader读取时换算为小数）
	private static final Pattern DECIMAL_FORM_PATTERN = Pattern
			.compile("^(-?\\d+(\\.\\d+)?%|[¥$]-?\\d+(\\.\\d+)?|-?\\d+(\\.\\d+)?/\\d+(\\.\\d+)?)$");

	// yyyy-MM-dd, yyyy/MM/dd, yy-MM-dd, MM/dd/yy，可带时间及上午/下午后缀（DateUtil.dateAdapter）
	private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])"
			+ "|\\d{4}/(0?[1-9]|1[0-2])/(0?[1-9]|[12]\\d|3[01])"
			+ "|\\d{2}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])"
			+ "|(0?[1-9]|1[0-2])/(0?[1-9]|[12]\\d|3[01])/\\d{2})"
			+ "(\\s+([01]?\\d|2[0-3]):[0-5]?\\d(:[0-5]?\\d)?)?\\s*(AM|PM|A|P|上午|下午|上|下)?$");

	/**
	 * Takes a sign and an exponent, as in "+1.5e-3". A lone "." does not match, because digits
	 * must come before or after the dot.
	 */
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?$");

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

	private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

	private static Properties loadProperties() {
		Properties p = new Properties();
		InputStream in = StringUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			log.error(CONFIG_FILE + " not found in classpath");
			return p;
		}
		try {
			// Reads through a UTF-8 reader; Properties.load on a raw stream would read the bytes
			// as ISO-8859-1.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error("read " + CONFIG_FILE + " error: ", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return p;
	}

	/**
	 * 读取配置项，不存在时为null
	 */
	public static String getProperty(String key) {
		return props.getProperty(key);
	}

	/**
	 * null、空白串及"null"均视为空
	 */
	public static boolean isBlank(String str) {
		// Only an exact "null" counts: " null " trims to non-empty text and is not blank.
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	/**
	 * 32位小写md5
	 */
	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for (byte b : bytes) {
				// The & 0xff keeps negative bytes to two hex digits, so the 16 digest bytes always
				// give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 邀请链接 key 的签名：以设置 invite.secret 为密钥的 HMAC-SHA256，小写十六进制
	 */
	public static String inviteSign(String key) {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, getProperty("invite.secret")).hmacHex(key);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String fomateDate(Date date) {
		// Builds a new formatter on every call; SimpleDateFormat instances are not safe to share
		// across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * 文件所在的目录
	 */
	public static String getFilePath(String fileName) {
		// Either separator counts. "a\\b/c.txt" gives "a\\b", and a bare name gives "".
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (index < 0) {
			return "";
		}
		return fileName.substring(0, index);
	}

	/**
	 * 文件的字符集
	 */
	public static String codeString(String fileName) throws IOException {
		// BufferedInputStream supports mark, so this path really samples the file instead of
		// defaulting to UTF-8.
		InputStream in = new BufferedInputStream(new FileInputStream(fileName));
		try {
			return codeString(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 流的字符集：按BOM判断，否则为合法UTF-8时是UTF-8，不然是GBK。流支持mark时读后复位，否则无法检测，为UTF-8
	 */
	public static String codeString(InputStream in) throws IOException {
		if (!in.markSupported()) {
			return "UTF-8";
		}
		// The mark limit equals the sample size, so reset stays valid after reading a full sample.
		in.mark(CODE_SAMPLE_SIZE);
		byte[] head = new byte[CODE_SAMPLE_SIZE];
		int len = 0;
		try {
			int n;
			// One read may return fewer bytes than asked, so the loop keeps reading until it has
			// 64 KiB or reaches the end of the stream.
			while (len < head.length && (n = in.read(head, len, head.length - len)) != -1) {
				len += n;
			}
		} finally {
			// Runs in finally, so the caller reads from the first byte even if sampling fails.
			in.reset();
		}
		if (len >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
			return "UTF-8";
		}
		// FF FE is the little-endian mark and FE FF the big-endian one; both answer "UTF-16".
		if (len >= 2 && (((head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE)
				|| ((head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF))) {
			return "UTF-16";
		}
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// the sample may end inside a character: only malformed bytes count
		boolean endOfInput = len < head.length;
		// A buffer of len chars is enough: UTF-8 never decodes to more chars than bytes, so the
		// result cannot be an overflow.
		if (decoder.decode(ByteBuffer.wrap(head, 0, len), CharBuffer.allocate(len), endOfInput).isError()) {
			return "GBK";
		}
		return "UTF-8";
	}

	/**
	 * 数据集对应的表名
	 */
	public static String getTableCode(String name) {
		// Gives "t_" plus 32 hex digits. The same dataset name always maps to the same table.
		return "t_" + md5(name);
	}

	/**
	 * 列名：column + 序号（从0开始）
	 */
	public static String getColumnCode(String name, int index) {
		return "column" + index;
	}

	/**
	 * 推断数据类型：-1 未知（空、"null"），1 文本，2 整数（int范围内），3 小数，4 日期
	 */
	public static int exploreDataType(String value) {
		if (value == null) {
			return -1;
		}
		String str = value.trim();
		if (str.length() == 0 || "null".equals(str)) {
			return -1;
		}
		// "#@.@#" 为数字中的逗号
		String num = str.replace("#@.@#", "");
		// The comma marker is removed first, so "1#@.@#234" tests as "1234" and gives 2. Values of
		// 2147483647 or more in absolute value give 1 instead.
		if (INTEGER_PATTERN.matcher(num).matches()) {
			// 整数列建为int(11)：超出其范围的按文本（同Excel读取）
			return Math.abs(Long.parseLong(num)) < 2147483647L ? 2 : 1;
		}
		// For example, "50%", "$3" and "1/2" all give 3.
		if (DECIMAL_PATTERN.matcher(num).matches() || DECIMAL_FORM_PATTERN.matcher(num).matches()) {
			return 3;
		}
		// Tested on str, not num, so "2020/1/3 10:00" gives 4.
		if (DATE_PATTERN.matcher(str).matches()) {
			return 4;
		}
		return 1;
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * 11位手机号
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
	}

	/**
	 * 用户名类型：0 邮箱，1 手机号，2 不合法
	 */
	public static int checkUserNameType(String name) {
		// Checked first. No text matches both patterns, because a mobile number has no "@".
		if (checkEmail(name)) {
			return 0;
		}
		if (isMobileNO(name)) {
			return 1;
		}
		return 2;
	}

	/**
	 * 上传文件的名称：去掉目录、扩展名及"时间戳_temp_"前缀
	 */
	public static String getPartName(String fileName) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot, such as ".csv", whole.
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// For example, "123_temp_r.csv" becomes "123_temp_r" and then "r".
		int temp = name.indexOf("_temp_");
		if (temp >= 0) {
			name = name.substring(temp + "_temp_".length());
		}
		return name;
	}

	/**
	 * 去掉第一个匹配的后缀及其前的空白
	 */
	public static String subStringSuffix(String value, List<String> suffixList) {
		if (value == null) {
			return null;
		}
		String str = value.trim();
		// The first match wins, so the list order matters when one suffix ends with another.
		for (String suffix : suffixList) {
			if (str.endsWith(suffix)) {
				return str.substring(0, str.length() - suffix.length()).trim();
			}
		}
		return str;
	}

	/**
	 * 由字符串生成短链接码
	 */
	public static String shortUrl(String str) {
		// Twelve hex digits are 48 bits, which is always positive in a long. Written in base 62
		// with the least significant digit first, that makes at most 9 symbols. A zero value still
		// yields "0", because the loop body runs at least once.
		long value = Long.parseLong(md5(str).substring(0, 12), 16);
		StringBuffer sb = new StringBuffer();
		do {
			sb.append(SHORT_URL_CHARS[(int) (value % SHORT_URL_CHARS.length)]);
			value = value / SHORT_URL_CHARS.length;
		} while (value > 0);
		return sb.toString();
	}

	/**
	 * 去掉单引号和双引号
	 */
	public static String removeQuotes(String str) {
		return str.replace("\"", "").replace("'", "");
	}

	/**
	 * 是否为数字（含负数、小数）
	 */
	public static boolean isNumeric(String str) {
		return str != null && NUMERIC_PATTERN.matcher(str).matches();
	}

	/**
	 * 去掉首尾空白及换行、制表符（写入csv时一格不能跨行）
	 */
	public static String filterWhiteSpace(String str) {
		if (str == null) {
			return null;
		}
		// Tabs and line breaks are removed anywhere in the text, not just at the ends: "a\tb"
		// becomes "ab".
		return str.replaceAll("[\\t\\r\\n]", "").trim();
	}

	/**
	 * 是否含有中文
	 */
	public static boolean containChinese(String str) {
		// Uses find, so one such character anywhere in the text is enough.
		return str != null && CHINESE_PATTERN.matcher(str).find();
	}
}
