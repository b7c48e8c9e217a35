/*
 * Exercises CSVReader and ExcelReader on files written into a per-test temporary folder. It covers
 * per-column type inference, truncation of long text, dropping of all-empty columns from the
 * preview, and header detection in xls and xlsx. It also covers formula rows, rejection of a zip
 * without workbook parts, and reading after close.
 */
package com.mj.dsl.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mj.dsl.data.reader.impl.CSVReader;
import com.mj.dsl.data.reader.impl.ExcelReader;
import com.mj.dsl.exception.DataException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the file readers rest on: column types, empty columns, the header row. */
public class ReaderRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String csv(String text) throws Exception {
		// The nanoTime prefix keeps file names distinct. The "_temp_" part is dropped from the
		// dataset name, leaving "r".
		File f = tmp.newFile(System.nanoTime() + "_temp_r.csv");
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	/**
	 * Joins the type codes with spaces, for example "1 2 3 4 1 -1 1".
	 */
	private static String types(Cell[] head) {
		StringBuilder sb = new StringBuilder();
		for (Cell c : head) {
			sb.append(c.getDataType()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void typesAreDetectedPerColumn() throws Exception {
		// text stays text, 2 after 3 stays 3, blank cells keep the type, a column of blanks stays unknown,
		// integers beyond int(11) are text
		DataReader r = new CSVReader(csv("t,i,d,day,mixed,none,phone\n"
				+ "a,1,1,2020-01-02,1,,13800138000\n"
				+ "b,,2.5,2020/1/3 10:00,x,,1\n"
				+ "c,3,50%,,2,,\n"));
		r.exploreDataType();
		// Column i holds 1, blank, 3 and gives 2; column d holds 1, 2.5, 50% and gives 3; "mixed"
		// has x and gives 1. Column "none" has only blanks and gives -1. Column "phone" is beyond
		// int range and gives 1.
		assertEquals("1 2 3 4 1 -1 1", types(r.getHead()));
		assertEquals("r", r.getDatasetName());
		// the sampled rows are replayed, percentages as fractions
		assertArrayEquals(new Object[] { "a", "1", "1", "2020-01-02", "1", null, "13800138000" }, r.readRecord());
		r.readRecord();
		// The third row's "50%" comes back as 0.5.
		assertEquals(0.5, r.readRecord()[2]);
		assertEquals(null, r.readRecord());
	}

	@Test
	public void textIsCutToTheWidthOfTheStoredColumn() throws Exception {
		char[] text = new char[300];
		Arrays.fill(text, '字');
		// 300 characters are cut to 256.
		assertEquals(256, ((String) new CSVReader(csv("t\n" + new String(text) + "\n")).readRecord()[0]).length());
	}

	@Test
	public void columnsEmptyInEveryRowAreRemovedFromThePreview() throws Exception {
		DataReader r = new CSVReader(csv("a,gap,b,c\nx, ,,1\ny,,2,\n"));
		CellSet set = r.preview().get(0);
		// Column "gap" holds only a space and an empty cell, so index 1 is removed and the head
		// keeps a, b, c.
		assertEquals(Arrays.asList(1), r.getRemoveIndexList());
		assertEquals("a b c", set.getHead()[0].getValue() + " " + set.getHead()[1].getValue() + " " + set.getHead()[2].getValue());
		assertArrayEquals(new Object[] { "x", null, "1" }, set.getData().get(0));
		assertArrayEquals(new Object[] { "y", "2", null }, set.getData().get(1));
	}

	@Test
	public void theHeaderIsTheFirstRowWithAValue() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("lead");
		// Row 0 has a cell without a value and row 1 has no cells, so neither is the header.
		sheet.createRow(0).createCell(3);
		sheet.createRow(1).setHeightInPoints(30);
		HSSFRow row = sheet.createRow(2);
		row.createCell(1).setCellValue("a");
		row.createCell(2).setCellValue("b");
		row = sheet.createRow(3);
		row.createCell(1).setCellValue(5);
		sheet.createRow(4).setHeightInPoints(30);
		wb.createSheet("blank").createRow(0).createCell(0);
		File xls = tmp.newFile("h.xls");
		FileOutputStream out = new FileOutputStream(xls);
		wb.write(out);
		out.close();
		wb.close();

		DataReader[] sheets = new ExcelReader(xls.getPath()).getReader();
		assertEquals(1, sheets.length);
		Cell[] head = sheets[0].getHead();
		// Column 0 has no header text and is named 列1.
		assertEquals("列1 a b", head[0].getValue() + " " + head[1].getValue() + " " + head[2].getValue());
		// The whole number 5 is returned as an Integer. Row 4 has no cells and gives no record.
		assertArrayEquals(new Object[] { null, 5, null }, sheets[0].readRecord());
		assertEquals(null, sheets[0].readRecord());

		// Leading blank lines are skipped before the header.
		DataReader r = new CSVReader(csv("\n\nk,v\n1,2\n"));
		assertEquals("k", r.getHead()[0].getValue());
		assertArrayEquals(new Object[] { "1", "2" }, r.readRecord());
	}

	private File book(Workbook wb, String name) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		wb.close();
		return f;
	}

	@Test
	public void xlsxHeaderAfterBlankAndCellLessRowsAndFormulaRows() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("lead");
		sheet.createRow(0).createCell(0);
		sheet.createRow(1).setHeightInPoints(30);
		XSSFRow row = sheet.createRow(2);
		row.createCell(0).setCellValue("a");
		row.createCell(1).setCellValue("b");
		row.createCell(2).setCellValue("c");
		sheet.createRow(3).createCell(1).setCellFormula("1+1");
		sheet.createRow(4).setHeightInPoints(30);
		wb.createSheet("blank").createRow(0).createCell(0);
		File xlsx = book(wb, "h.xlsx");
		// A fixed timestamp, compared after close.
		assertTrue(xlsx.setLastModified(1000000000000L));

		ExcelReader reader = new ExcelReader(xlsx.getPath());
		DataReader[] sheets = reader.getReader();
		assertEquals(1, sheets.length);
		Cell[] head = sheets[0].getHead();
		assertEquals("a b c", head[0].getValue() + " " + head[1].getValue() + " " + head[2].getValue());
		// The formula row is kept, and its cell is read as the text "2.0".
		assertArrayEquals(new Object[] { null, "2.0", null }, sheets[0].readRecord());
		assertEquals(null, sheets[0].readRecord());
		reader.close();
		// reading leaves the file as it was
		assertEquals(1000000000000L, xlsx.lastModified());
	}

	@Test
	public void xlsWholeNumbersAreIntegersAndFormulaRowsAreKept() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("s");
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue("n");
		row.createCell(1).setCellValue("f");
		sheet.createRow(1).createCell(0).setCellValue(42);
		sheet.createRow(2).createCell(1).setCellFormula("1+1");
		// an upper-case extension is a workbook too
		DataReader s = new ExcelReader(book(wb, "N.XLS").getPath()).getReader()[0];
		// 42 is stored as an Integer, and the column type is integer.
		assertArrayEquals(new Object[] { 42, null }, s.readRecord());
		assertEquals(Cell.DATATYPE_INTEGER, s.getHead()[0].getDataType());
		assertArrayEquals(new Object[] { null, "2.0" }, s.readRecord());
	}

	@Test
	public void aZipThatIsNoWorkbookIsAFormatError() throws Exception {
		File zip = tmp.newFile("z.xlsx");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("a.txt"));
		out.write(1);
		out.close();
		try {
			// A zip without workbook parts must fail in the constructor with DataException.
			new ExcelReader(zip.getPath());
			fail("read a zip without workbook parts");
		} catch (DataException e) {
		}
	}

	@Test
	public void closingACsvReaderClosesItsFile() throws Exception {
		DataReader r = new CSVReader(csv("k\n1\n"));
		r.close();
		try {
			// Reading after close must throw DataException.
			r.readRecord();
			fail("read after close");
		} catch (DataException e) {
		}
	}
}
