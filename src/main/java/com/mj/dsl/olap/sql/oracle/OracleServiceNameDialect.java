package com.mj.dsl.olap.sql.oracle;

/**
 * Oracle reached by service name (platform 21) instead of SID: db is the service name.
 */
public class OracleServiceNameDialect extends OracleDialect {

	@Override
	public String getURL(String ip, String db, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:oracle:thin:@//").append(ip).append(":").append(port)
				.append("/").append(db);
		return sb.toString();
	}

	@Override
	public String getURL(String ip, String db, String user, String password,
			int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:oracle:thin:").append(user).append("/").append(password)
				.append("@//").append(ip).append(":").append(port)
				.append("/").append(db);
		return sb.toString();
	}
}
