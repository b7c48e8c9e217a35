/*
 * Reports facts about this host and JVM. It tests whether the admin server's host and port accept
 * a TCP connection within three seconds. It derives a licence code from the host name and hardware
 * addresses, and reports the time, the system user and memory use.
 */
package com.mj.dsl.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机信息
 */
public class SystemInfoUtil {

	private static Logger log = LoggerFactory.getLogger(SystemInfoUtil.class);

	private static final int CONNECT_TIMEOUT = 3000;

	/**
	 * 管理中心（Constants.ADMIN_SERVER_URL）能否连通
	 */
	public static boolean networkConnTest() {
		Socket socket = new Socket();
		try {
			URL url = new URL(Constants.ADMIN_SERVER_URL);
			// A URL with no port uses its scheme's default port: 80 for http, 443 for https.
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
			return true;
		} catch (Exception e) {
			log.info("admin server unreachable: " + e.getMessage());
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 本机授权码：主机名与网卡地址的md5，取不到主机信息时为null
	 */
	public static String getLicenseCode() {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(InetAddress.getLocalHost().getHostName());
			List<String> macs = new ArrayList<String>();
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.getHardwareAddress();
				// Loopback and virtual interfaces, and any interface without a hardware address,
				// do not count toward the code.
				if (ni.isLoopback() || ni.isVirtual() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuffer m = new StringBuffer();
				for (byte b : mac) {
					m.append(String.format("%02X", b));
				}
				macs.add(m.toString());
			}
			// Sorting makes the code independent of the order in which the system lists
			// interfaces.
			Collections.sort(macs);
			for (String mac : macs) {
				sb.append("-").append(mac);
			}
			// 32 upper-case hex digits. The same host name and address set always give the same
			// code.
			return StringUtil.md5(sb.toString()).toUpperCase();
		} catch (Exception e) {
			log.error("get license code error: ", e);
			return null;
		}
	}

	/**
	 * 当前秒级时间
	 */
	public static String getTime() {
		return String.valueOf(TimeUtil.getTimeStamp());
	}

	/**
	 * 运行本服务的系统用户
	 */
	public static String getSystemUser() {
		return System.getProperty("user.name");
	}

	/**
	 * 记录并返回jvm内存使用情况（MB）
	 */
	public static String getMemery() {
		Runtime rt = Runtime.getRuntime();
		// The divisions are integer divisions, so, for example, 1.9 MB shows as 1MB.
		long mb = 1024 * 1024;
		String memery = "total=" + rt.totalMemory() / mb + "MB, free=" + rt.freeMemory() / mb
				+ "MB, max=" + rt.maxMemory() / mb + "MB";
		log.info("memery: " + memery);
		return memery;
	}
}
