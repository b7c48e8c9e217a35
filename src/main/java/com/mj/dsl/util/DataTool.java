/*
 * Re-encodes stored data-source settings. dsConfigUpdate reads every mj_ds row from a source MySQL
 * database and splits each comma-separated config_info into connection fields. It encodes those
 * fields with EncodeUtil and writes the result into configInfo for the same dataSourceId in a
 * target database. encodeDs encodes a single setting built from its parameters, and validateShuzi
 * checks for a positive integer without leading zeros.
 */
package com.mj.dsl.util;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.olap.sql.SqlExecutor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class DataTool {
	
	/**
	 * 对数据源的登陆信息进行加密
	 * @param srcIp 源数据库服务器的ip（地址）
	 * @param srcDbName 源数据库名
	 * @param distIp 目标数据库服务器的ip（地址）
	 * @param distDbName 目的数据库名
	 * @throws ExecuteSqlException 
	 * @throws NumberFormatException 
	 * @throws IOException 
	 */
	public static boolean dsConfigUpdate(String srcIp, String srcDbName, String distIp, String distDbName) throws ExecuteSqlException, NumberFormatException, IOException {
		// Both connections use MySQL on port 3306 with the jdbc.username and jdbc.password
		// properties; only the host and the database name differ.
		DsInfoDto dsInfoDto = new DsInfoDto();
		dsInfoDto.setDbName(srcDbName);
		dsInfoDto.setDbType(Platform.mysql.getPlatform());
		dsInfoDto.setDbUser(StringUtil.getProperty("jdbc.username"));
		dsInfoDto.setDbPassword(StringUtil.getProperty("jdbc.password"));
		dsInfoDto.setHost(srcIp);
		dsInfoDto.setPort(3306);
		SqlExecutor sqlExecutor = new SqlExecutor(dsInfoDto);
		String sql = "select dataSourceId,config_info,ctime,uid from mj_ds";
		List<Map<String, Object>> datas = sqlExecutor.execute(sql, 0);
		
		DsInfoDto ds = new DsInfoDto();

		ds.setDbName(distDbName);
		ds.setDbType(Platform.mysql.getPlatform());
		ds.setDbUser(StringUtil.getProperty("jdbc.username"));
		ds.setDbPassword(StringUtil.getProperty("jdbc.password"));
		ds.setHost(distIp);
		ds.setPort(3306);
		SqlExecutor executor = new SqlExecutor(ds);
		
		for (Map<String, Object> data : datas) {
			
			int dsId = Integer.parseInt(String.valueOf(data.get("dataSourceId")));
			String config = String.valueOf(data.get("config_info"));
			
			if (StringUtil.isBlank(config)) {
				continue;
			}
			
			String.valueOf(data.get("ctime"));
			// The results are discarded, but a non-integer uid still throws NumberFormatException
			// and stops the whole update.
			Integer.parseInt(String.valueOf(data.get("uid")));
			if (config.startsWith("\\,")) {
				config = " " + config;
			}
			// String.split drops trailing empty strings, so a trailing comma gets a space appended
			// to keep the last field. For example, "n,x,h,3306,u,p,db," gives eight parts, with
			// sps[7] a single space.
			if (config.endsWith(",")) {
				config = config + " ";
			}
			// Field positions are 0 name, 2 host, 3 port, 4 user, 5 password, 6 database and 7 the
			// value passed to setCashDuration; index 1 is not read. Fewer than eight parts throws
			// ArrayIndexOutOfBoundsException.
			String[] sps = config.split("\\,");
			
			DsInfoDto info = new DsInfoDto();

			info.setDataSourceName(Base64.encodeBase64String(sps[0].getBytes()));
			info.setDbName(sps[6]);
			
			//localhost 替换为固定的数据库地址
			if (sps[2].equals("localhost")) {
				info.setHost(StringUtil.getProperty("local.db.host"));
			} else {
				info.setHost(sps[2]);
			}
			
			info.setDbPassword(sps[5]);
			info.setDbType(Platform.mysql.getPlatform());			
			// A port is used only if it matches validateShuzi and has at most ten digits;
			// otherwise 0 is stored. A ten-digit value above Integer.MAX_VALUE, such as
			// 9999999999, still makes parseInt throw.
			if (!StringUtil.isBlank(sps[3]) && DataTool.validateShuzi(sps[3]) && sps[3].length() <= 10) {
				info.setPort(Integer.parseInt(sps[3]));
			} else {
				info.setPort(0);
			}
			info.setDbUser(sps[4]);
			info.setCashDuration(sps[7]);
				
			String mi = null;
			// If encoding fails, the update stops with the error and this row keeps its stored
			// configInfo.
			try {
				mi = EncodeUtil.encode(info);
			} catch (Exception e) {
				throw new IOException("encode data source " + dsId + " failed", e);
			}
			// Single quotes in the encoded text are doubled so it stays one SQL string literal.
			// dsId is an int and goes in unquoted.
			String updateSql = "update mj_ds SET configInfo='" + String.valueOf(mi).replace("'", "''") + "' where dataSourceId=" + dsId;
			executor.update(updateSql);
		}
		return true;
	}
	
	/*
	 * 数字的正则表达式
	 */
	public static boolean validateShuzi(String str) {
		// matches() requires the whole string to fit the pattern: "3306" passes, while "0", "0123"
		// and the empty string fail.
		Pattern pattern=Pattern.compile("[1-9][0-9]*");
		Matcher match=pattern.matcher(str);
		if (!match.matches()) {
			return false;
		}
		return true;
	}
	
	/**
	 * 对提交的数据源登陆方式进行加密
	 * @return 加密后的配置，加密失败时为null
	 */
	public String encodeDs(String dbName, int port, String password, int platform, String username, String delay, String host) {
		DsInfoDto ds = new DsInfoDto();
		ds.setDbName(dbName);
		ds.setHost(host);
		ds.setDbPassword(password);
		ds.setDbType(platform);
		ds.setPort(port);
		ds.setDbUser(username);
		ds.setCashDuration(delay);
		String config = null;
		try {
			config = EncodeUtil.encode(ds);
		} catch (Exception e) {
		}
		return config;
	}
	
	public static void main(String[] args) {
		try {
			DataTool.dsConfigUpdate("192.168.1.186", "test", "192.168.1.186", "mojing5test");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ExecuteSqlException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
