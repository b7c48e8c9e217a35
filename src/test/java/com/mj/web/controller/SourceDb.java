package com.mj.web.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A database on the local MariaDB for a MySQL data source (tables sales and staff), and the P4 request. */
final class SourceDb {

	static final JdbcTemplate ROOT = new JdbcTemplate(new DriverManagerDataSource(
			"jdbc:mysql://127.0.0.1:3306/?useSSL=false&useUnicode=true&characterEncoding=UTF-8", "root", ""));

	static String create() {
		String db = "mjt_src_" + Long.toString(System.nanoTime(), 36);
		ROOT.execute("CREATE DATABASE IF NOT EXISTS " + db + " DEFAULT CHARSET utf8");
		ROOT.execute("CREATE TABLE " + db + ".sales (id INT PRIMARY KEY, city VARCHAR(20), amount INT, sold DATE)");
		ROOT.execute("CREATE TABLE " + db + ".staff (id INT, name VARCHAR(20))");
		addSale(db, 1, "bj", 10);
		addSale(db, 2, "sh", 20);
		addSale(db, 3, "bj", 5);
		return db;
	}

	static void addSale(String db, int id, String city, int amount) {
		ROOT.update("INSERT INTO " + db + ".sales VALUES (?, ?, ?, '2020-01-02')", id, city, amount);
	}

	static void drop(String db) {
		ROOT.execute("DROP DATABASE IF EXISTS " + db);
	}

	static MockHttpServletRequestBuilder connect(String db, String projectName, int platform, int port) {
		return post("/project/data_source/connect").param("ds_name", "源" + db).param("project_name", projectName)
				.param("db_name", db).param("host", "127.0.0.1").param("username", "root").param("password", "")
				.param("platform", String.valueOf(platform)).param("port", String.valueOf(port)).param("delay", "0");
	}
}
