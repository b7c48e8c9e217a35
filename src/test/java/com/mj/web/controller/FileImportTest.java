/*
 * Drives the file-import endpoints through MockMvc with a logged-in session and checks the results
 * in the database over JDBC. upload builds a multipart body by hand and preview unwraps the parsed
 * answer. save posts that preview's column-drop list back. saveTwoSheetBook chains these to give a
 * project id, which the listing and deleting tests query. Spreadsheets are generated in memory
 * with Apache POI, and stored tables are read back from information_schema and the mj_data schema.
 * JUnit creates a new instance for each test, so the session field, and any user_id change made to
 * it, is fresh in every test.
 */
package com.mj.web.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.WebTestBase;
import com.mj.dsl.data.reader.impl.CSVReader;
import com.mj.dsl.jpa.dao.DependDAO;
import com.mj.dsl.jpa.domain.DependDO;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** F1-F4: multipart previews of .csv/.txt/.xls/.xlsx, storing them in mj_data, listing and deleting sheets. */
public class FileImportTest extends WebTestBase {

	/**
	 * Header plus two rows. The "empty" column is blank in one row and a single space in the
	 * other, and the preview still drops it (index 1), so space-only cells count as empty. The
	 * other columns hold text, an integer, a decimal and a date, which f2 expects stored as
	 * varchar, int, double and datetime. The non-ASCII city names make the UTF-8 and GBK byte
	 * forms differ.
	 */
	private static final String CSV = "name,empty,qty,price,day\n北京,,3,1.5,2020-01-02\n上海, ,4,2,2020-02-03\n";

	// a two-sheet book whose sheets are named against alphabetical order, with empty columns in different places
	private static final Object[][] ZETA = { { "a", null, "n" }, { "x\"y,z", null, 1 } };
	/**
	 * Row 0 is the header row. ZETA leaves column 1 empty and ALPHA column 2, so each sheet drops
	 * a different index. "x\"y,z" checks that a quote and a comma survive the trip through CSV.
	 */
	private static final Object[][] ALPHA = { { "k", "v", null, "w" }, { "p", 2.5, null, 7 } };

	/**
	 * Used to read the metadata tables, information_schema and the mj_data tables the imports
	 * create.
	 */
	@Autowired
	private DataSource appDb;
	@Autowired
	private DependDAO dependDAO;
	@Autowired
	private DataSourceService dataSourceService;

	private final MockHttpSession session = login(1, "files@test", 1);

	/**
	 * Writes one part named "file" with the raw bytes, then the closing delimiter "--XyZ--". The
	 * Content-Type header must name the same boundary. It returns the whole answer, failed or not,
	 * so refusals can be checked.
	 */
	private JSONObject upload(String url, String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The blank line (CRLF CRLF) ends the part headers; the bytes that follow are the file
		// content.
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return json(post(url).session(session).content(body.toByteArray()).contentType("multipart/form-data; boundary=XyZ"));
	}

	/** The parsed preview, or fails with the answer. */
	private JSONObject preview(String url, String fileName, byte[] content) throws Exception {
		JSONObject answer = upload(url, fileName, content);
		assertTrue(answer.toString(), answer.getBooleanValue("success"));
		// "data" holds a JSON string, so it is parsed a second time.
		return JSON.parseObject(answer.getString("data"));
	}

	/**
	 * Writes each Object[][] as a sheet named names[s], so names needs an entry per sheet. Numbers
	 * become numeric cells through doubleValue, strings become text cells, and null creates no
	 * cell at all. ZETA's first row therefore has cells only at 0 and 2. The workbook is closed
	 * after writing and must not be reused.
	 */
	private static byte[] book(Workbook wb, String[] names, Object[][]... sheets) throws Exception {
		for (int s = 0; s < sheets.length; s++) {
			Sheet sheet = wb.createSheet(names[s]);
			for (int r = 0; r < sheets[s].length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < sheets[s][r].length; c++) {
					Object v = sheets[s][r][c];
					if (v instanceof Number) {
						row.createCell(c).setCellValue(((Number) v).doubleValue());
					} else if (v != null) {
						row.createCell(c).setCellValue((String) v);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	/**
	 * Joins one field of every head entry with spaces, and trim drops the trailing one; for
	 * example "name qty price day".
	 */
	private static String heads(JSONObject set, String field) {
		StringBuilder sb = new StringBuilder();
		for (Object h : set.getJSONArray("head")) {
			sb.append(((JSONObject) h).getString(field)).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Sends the preview's removeIndexList unchanged, so the stored tables drop the columns the
	 * preview dropped. The nanoTime suffix keeps each project name unique. Callers pass -1 and
	 * read the new project id from "data".
	 */
	private JSONObject save(JSONObject preview, String fileName, int projectId) throws Exception {
		return json(post("/ds/file/save2db").session(session).param("file_name", fileName)
				.param("project_name", "files" + System.nanoTime()).param("project_id", String.valueOf(projectId))
				.param("remove_index_list", preview.getString("removeIndexList")));
	}

	/**
	 * The book lists zeta before alpha, so any later name order comes from the server.
	 */
	private int saveTwoSheetBook() throws Exception {
		JSONObject p = preview("/ds/file/preview", "two.xlsx", book(new XSSFWorkbook(), new String[] { "zeta", "alpha" }, ZETA, ALPHA));
		JSONObject saved = save(p, p.getString("filename"), -1);
		assertTrue(saved.toString(), saved.getBooleanValue("success"));
		return saved.getIntValue("data");
	}

	/**
	 * "data" is null when the session may not see the project (f3 and f3f4).
	 */
	private JSONArray sheets(int projectId) throws Exception {
		return json(get("/ds/file").param("project_id", String.valueOf(projectId)).session(session)).getJSONArray("data");
	}

	@Test
	public void f1PreviewsEachFileType() throws Exception {
		// Each case is {file_type, file name, encoding}. The GBK upload yields the same headers
		// and rows as the UTF-8 ones, so type 0 decodes GBK.
		for (String[] c : new String[][] { { "3", "a.csv", "UTF-8" }, { "0", "g.csv", "GBK" }, { "2", "t.txt", "UTF-8" } }) {
			JSONObject p = preview("/ds/file/preview2?file_type=" + c[0], c[1], CSV.getBytes(c[2]));
			JSONObject set = p.getJSONArray("data").getJSONObject(0);
			assertEquals("name qty price day", heads(set, "value"));
			// Keys keep the original column index: "empty" was index 1, so there is no column1.
			assertEquals("column0 column2 column3 column4", heads(set, "key"));
			// Text uploads report -1 for every column. The .xls case below reports 1 for the text
			// column and 2 for the numeric one.
			assertEquals("-1 -1 -1 -1", heads(set, "dataType"));
			// Values stay as written: "2" is not turned into "2.0".
			assertEquals("[[\"北京\",\"3\",\"1.5\",\"2020-01-02\"],[\"上海\",\"4\",\"2\",\"2020-02-03\"]]", set.getString("data"));
			assertEquals("[[1]]", p.getString("removeIndexList"));
			// One count for the set: two data rows, without the header.
			assertEquals("[2]", p.getString("rowNumList"));
			// The server keeps the upload under temp/import as <digits>_temp_<original name>.
			assertTrue(p.getString("filename").matches(".*/temp/import/\\d+_temp_" + c[1]));
		}

		JSONObject p = preview("/ds/file/preview2?file_type=1", "b.xls", book(new HSSFWorkbook(), new String[] { "zeta" }, ZETA));
		JSONObject set = p.getJSONArray("data").getJSONObject(0);
		assertEquals("zeta", set.getString("desc"));
		assertEquals("a n", heads(set, "value"));
		assertEquals("1 2", heads(set, "dataType"));
		// Through preview2 the numeric cell comes back as the number 1, not "1".
		assertEquals("[[\"x\\\"y,z\",1]]", set.getString("data"));
		assertEquals("[[1]]", p.getString("removeIndexList"));

		// .xlsx sheets go through CSV files and come back in name order
		p = preview("/ds/file/preview", "c.xlsx", book(new XSSFWorkbook(), new String[] { "zeta", "alpha" }, ZETA, ALPHA));
		JSONArray sets = p.getJSONArray("data");
		assertEquals("c.xlsx_alpha", sets.getJSONObject(0).getString("desc"));
		assertEquals("k v w", heads(sets.getJSONObject(0), "value"));
		assertEquals("[[\"p\",\"2.5\",\"7\"]]", sets.getJSONObject(0).getString("data"));
		assertEquals("c.xlsx_zeta", sets.getJSONObject(1).getString("desc"));
		assertEquals("[[\"x\\\"y,z\",\"1\"]]", sets.getJSONObject(1).getString("data"));
		assertEquals("[[2],[1]]", p.getString("removeIndexList"));

		// neither preview keeps the uploaded .xlsx open
		for (String url : new String[] { "/ds/file/preview", "/ds/file/preview2?file_type=1" }) {
			// The path checked is the temp file the server stored.
			assertFalse(url, isOpen(preview(url, "d.xlsx", book(new XSSFWorkbook(), new String[] { "zeta" }, ZETA)).getString("filename")));
		}

		// A one-byte body is enough: the refusal message names the xlsx extension and asks for a
		// CSV file.
		JSONObject refused = upload("/ds/file/preview2?file_type=3", "c.xlsx", new byte[1]);
		assertFalse(refused.getBooleanValue("success"));
		assertEquals("不支持该文件类型:[xlsx],请上传CSV类型的文件,并且带有扩展名.", refused.getString("errorMsg"));
	}

	/** Whether this process holds the file open. */
	private static boolean isOpen(String path) throws Exception {
		// Each entry of /proc/self/fd is a symlink to an open file, and comparing canonical paths
		// makes equal files match. This relies on a Linux-style /proc.
		String target = new File(path).getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(target)) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	@Test
	public void f2StoresPreviewedFilesAsTables() throws Exception {
		// The JDBC checks below read the tables the save wrote.
		JdbcTemplate jdbc = new JdbcTemplate(appDb);
		JSONObject p = preview("/ds/file/preview2?file_type=0", "g.csv", CSV.getBytes("GBK"));
		JSONObject saved = save(p, p.getString("filename"), -1);
		assertTrue(saved.toString(), saved.getBooleanValue("success"));
		int projectId = saved.getIntValue("data");
		// These rows show the project is marked as a file import (isExcel 1) and got one live
		// board.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select isExcel from mj_project where projectId=?", Integer.class, projectId));
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from mj_board where projectId=? and isDel=0", Integer.class, projectId));
		// The screen name is the file name without extension ("g"), and colNameArr holds only the
		// kept headers, joined by commas.
		assertEquals("g|name,qty,price,day", jdbc.queryForObject("select concat(excelScreenName,'|',colNameArr) from mj_excels where projectId=?", String.class, projectId));
		// The generated table name is read back, not predicted.
		String table = jdbc.queryForObject("select excelSheetName from mj_excels where projectId=?", String.class, projectId);
		assertEquals("[column0 varchar, column2 int, column3 double, column4 datetime]", columns(table).toString());
		// The dates are stored at midnight, and price "2" comes back as 2.0 from the double
		// column.
		assertEquals("[北京|3|1.5|2020-01-02 00:00:00.0, 上海|4|2.0|2020-02-03 00:00:00.0]", dataRows(table).toString());

		// Q1 reads the stored sheet back from the file store
		String position = "\"position\":[\"mj_data\",\"" + table + "\",";
		// A query on the stored table with source -1: column0 as dimension, column2 as a summed
		// measure.
		String q = "[{\"dataSourceId\":-1,\"D\":[{" + position + "\"column0\"],\"config\":{\"dimensionscolumn\":\"column0\"}}],"
				+ "\"M\":[{" + position + "\"column2\"],\"config\":{\"measurescolumn\":\"column2\",\"measurestype\":\"sum\"}}]}]";
		JSONObject result = json(post("/query/execute").param("params", q).param("c_type", "1").session(session));
		assertTrue(result.toString(), result.getBooleanValue("success"));
		// The sums per city are 3 and 4. Adding both rows gives 7 whatever order the rows come in.
		assertEquals(7, result.getJSONObject("data").getJSONArray("data").getJSONArray(0).getIntValue(1)
				+ result.getJSONObject("data").getJSONArray("data").getJSONArray(1).getIntValue(1));

		// the sheets of a two-sheet book each lose their own empty column
		projectId = saveTwoSheetBook();
		// Ordering by id gives the insert order: alpha, then zeta, the same name order as the
		// preview.
		List<String> stored = jdbc.queryForList("select concat(excelScreenName,'|',colNameArr,'|',excelSheetName) from mj_excels where projectId=? order by id", String.class, projectId);
		assertEquals(2, stored.size());
		assertTrue(stored.get(0).startsWith("two.xlsx_alpha|k,v,w|"));
		assertTrue(stored.get(1).startsWith("two.xlsx_zeta|a,n|"));
		// Field 2 of the concatenation is the table name. Alpha keeps indexes 0, 1 and 3, typed
		// from "k", 2.5 and 7.
		assertEquals("[column0 varchar, column1 double, column3 int]", columns(stored.get(0).split("\\|")[2]).toString());
		assertEquals("[p|2.5|7]", dataRows(stored.get(0).split("\\|")[2]).toString());
		assertEquals("[x\"y,z|1]", dataRows(stored.get(1).split("\\|")[2]).toString());

		// The file name is replaced by "../1_temp_g.csv", a path climbing out of the import
		// folder, and the save answers with the not-found message.
		assertEquals("文件不存在", save(p, p.getString("filename").replaceAll("[^/]*$", "../1_temp_g.csv"), -1).getString("errorMsg"));
	}

	private List<String> columns(String table) {
		// ordinal_position gives declaration order. Each entry is "<column> <type>".
		return new JdbcTemplate(appDb).queryForList("select concat(column_name,' ',data_type) from information_schema.columns"
				+ " where table_schema='mj_data' and table_name=? order by ordinal_position", String.class, table);
	}

	/**
	 * Joins each row's values with "|", with null printed as "null". Spring's column maps keep
	 * column order. The row order is whatever the database returns.
	 */
	private List<String> dataRows(String table) {
		List<String> rows = new ArrayList<String>();
		// The table name is concatenated into the SQL and comes from mj_excels.
		for (java.util.Map<String, Object> row : new JdbcTemplate(appDb).queryForList("select * from mj_data." + table)) {
			StringBuilder sb = new StringBuilder();
			for (Object v : row.values()) {
				sb.append(sb.length() > 0 ? "|" : "").append(v);
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void f3ListsStoredSheets() throws Exception {
		int projectId = saveTwoSheetBook();
		JSONArray list = sheets(projectId);
		assertEquals(2, list.size());
		// Sheets are listed by name, not in book order.
		assertEquals("two.xlsx_alpha", list.getJSONObject(0).getString("name"));
		assertEquals("two.xlsx_zeta", list.getJSONObject(1).getString("name"));
		// A project the user doesn't have gives null data, not an empty list.
		assertNull(sheets(Integer.MAX_VALUE));
	}

	@Test
	public void f4DeletesASheetUnlessAChartDependsOnIt() throws Exception {
		int projectId = saveTwoSheetBook();
		JSONArray list = sheets(projectId);
		int used = list.getJSONObject(0).getIntValue("excel_id");
		int free = list.getJSONObject(1).getIntValue("excel_id");
		// Registers a dependency row whose dependId is the first sheet's excel id in this project.
		// The second sheet has none.
		DependDO depend = new DependDO();
		depend.setDependId(used);
		depend.setDependType(30);
		depend.setObjectId(Integer.MAX_VALUE);
		depend.setType(20);
		depend.setProjectId(projectId);
		dependDAO.save(depend);

		JSONObject refused = json(delete("/ds/file/" + used).param("project_id", String.valueOf(projectId)).session(session));
		assertEquals("无法删除excel，存在依赖图表", refused.getString("errorMsg"));
		JSONObject deleted = json(delete("/ds/file/" + free).param("project_id", String.valueOf(projectId)).session(session));
		assertTrue(deleted.getBooleanValue("success"));
		list = sheets(projectId);
		assertEquals(1, list.size());
		// Only the sheet with the dependency remains.
		assertEquals(used, list.getJSONObject(0).getIntValue("excel_id"));
	}

	@Test
	public void f3f4OnlyInTheUsersOwnProject() throws Exception {
		// Changing user_id between saves makes each project belong to a different user within one
		// session.
		session.setAttribute("user_id", 2000000001);
		int mine = saveTwoSheetBook();
		int excelId = sheets(mine).getJSONObject(0).getIntValue("excel_id");
		session.setAttribute("user_id", 2000000002);
		int theirs = saveTwoSheetBook();
		// another user neither lists nor deletes the sheets, through their project id or through their own
		assertNull(sheets(mine));
		// The other user's attempts use both their project id and their own, each with the first
		// user's excel id, and both fail.
		assertFalse(json(delete("/ds/file/" + excelId).param("project_id", String.valueOf(mine)).session(session)).getBooleanValue("success"));
		assertFalse(json(delete("/ds/file/" + excelId).param("project_id", String.valueOf(theirs)).session(session)).getBooleanValue("success"));
		session.setAttribute("user_id", 2000000001);
		// Back as the owner, both sheets are still there.
		assertEquals(2, sheets(mine).size());
	}

	/** A sheet whose columns are all removed is stored without column names. */
	@Test
	public void f2SheetWithAllColumnsRemoved() throws Exception {
		JSONObject p = preview("/ds/file/preview2?file_type=3", "all.csv", "a,b\n1,2\n".getBytes("UTF-8"));
		// Sends [[0,1]] instead of the preview's list, so both columns of the single sheet are
		// dropped.
		JSONObject saved = json(post("/ds/file/save2db").session(session).param("file_name", p.getString("filename"))
				.param("project_name", "files" + System.nanoTime()).param("project_id", "-1").param("remove_index_list", "[[0,1]]"));
		assertTrue(saved.toString(), saved.getBooleanValue("success"));
		assertEquals("", new JdbcTemplate(appDb).queryForObject("select colNameArr from mj_excels where projectId=?", String.class,
				saved.getIntValue("data")));
	}

	/** A column drop the data database refuses is logged; the sheet stays stored. */
	@Test
	public void failedColumnDropKeepsTheSheet() throws Exception {
		// The name follows the <digits>_temp_ pattern that uploads are stored under, and the file
		// is removed when the JVM exits.
		File csv = File.createTempFile(System.nanoTime() + "_temp_drop", ".csv");
		csv.deleteOnExit();
		FileOutputStream out = new FileOutputStream(csv);
		out.write("a,b\n1,2\n".getBytes("UTF-8"));
		out.close();
		CSVReader reader = new CSVReader(csv.getPath());
		// Changes the first head's key so that dropping column 0 is refused by the data database.
		// Both values, 1 and 2, are still stored.
		reader.getHead()[0].setKey("no such");
		List<List<Integer>> remove = new ArrayList<List<Integer>>();
		remove.add(Arrays.asList(0));
		// The service is called directly so the reader's altered head reaches the transfer. The
		// returned value is the project id.
		int projectId = dataSourceService.transferAndSaveObject(reader, Platform.mysql.getWriter(dataSourceService.getExcelDs()),
				-1, "files" + System.nanoTime(), 1, "drop.csv", 0, remove);
		String table = new JdbcTemplate(appDb).queryForObject("select excelSheetName from mj_excels where projectId=?", String.class, projectId);
		assertEquals("[1|2]", dataRows(table).toString());
	}
}
