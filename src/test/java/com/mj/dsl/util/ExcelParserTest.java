/*
 * Builds a workbook in memory with an empty sheet and a data sheet, writes it to a temporary file,
 * and converts it to CSV with ExcelParser. It then reads the CSV back through ExcelCsvReader,
 * checking header names, detected column types, record values, the end of data and the refusal to
 * read after close.
 */
package com.mj.dsl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.data.reader.impl.ExcelCsvReader;
import com.mj.dsl.exception.DataException;

/**
 * An .xlsx upload goes to CSV through ExcelParser and is read back by ExcelCsvReader.
 */
public class ExcelParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sheetsBecomeCsvThatReadsBack() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// An empty sheet must produce no CSV, which the size check of 1 below relies on.
		wb.createSheet("empty");
		XSSFSheet sheet = wb.createSheet("sales");
		XSSFRow head = sheet.createRow(0);
		head.createCell(0).setCellValue("city");
		head.createCell(1).setCellValue("count");
		head.createCell(2).setCellValue("price");
		XSSFRow row = sheet.createRow(1);
		// The comma and quotes in this cell must survive the CSV quoting.
		row.createCell(0).setCellValue("北京, \"东\"");
		XSSFCellStyle thousands = wb.createCellStyle();
		// The #,##0 format would show 1,234, but the CSV is expected to hold the raw 1234.
		thousands.setDataFormat(wb.createDataFormat().getFormat("#,##0"));
		row.createCell(1).setCellValue(1234);
		row.getCell(1).setCellStyle(thousands);
		row.createCell(2).setCellValue(12.5);
		row = sheet.createRow(2);
		row.createCell(0).setCellValue("上海");
		row.createCell(2).setCellValue(7.25);
		// The nanoTime prefix keeps this run's file names distinct, which the cleanup in finally
		// relies on.
		File xlsx = new File(tmp.getRoot(), System.nanoTime() + "_temp_book.xlsx");
		FileOutputStream out = new FileOutputStream(xlsx);
		wb.write(out);
		out.close();
		wb.close();

		OPCPackage pkg = OPCPackage.open(xlsx.getPath(), PackageAccess.READ);
		List<String> csvList = new ExcelParser(pkg, new ExcelsUtil(xlsx), -1).process();
		// The package can be closed once process() has returned the CSV paths.
		pkg.close();
		try {
			assertEquals(1, csvList.size());
			assertTrue(csvList.get(0).endsWith(xlsx.getName() + "_sales.csv"));

			DataReader reader = new ExcelCsvReader(csvList).getReader()[0];
			// exploreDataType runs before getHead, whose cells then carry the detected types.
			reader.exploreDataType();
			Cell[] cells = reader.getHead();
			assertEquals(3, cells.length);
			String[] names = new String[3];
			int[] types = new int[3];
			for (int i = 0; i < 3; i++) {
				names[i] = cells[i].getValue();
				types[i] = cells[i].getDataType();
			}
			assertArrayEquals(new String[] { "city", "count", "price" }, names);
			assertArrayEquals(new int[] { Cell.DATATYPE_VARCHAR, Cell.DATATYPE_INTEGER,
					Cell.DATATYPE_DOUBLE }, types);
			assertArrayEquals(new Object[] { "北京, \"东\"", "1234", "12.5" }, reader.readRecord());
			// A row without a count cell reads as null in that column.
			assertArrayEquals(new Object[] { "上海", null, "7.25" }, reader.readRecord());
			assertNull(reader.readRecord());

			ExcelCsvReader closed = new ExcelCsvReader(csvList);
			closed.close();
			try {
				closed.getReader()[0].readRecord();
				fail("read after close");
			} catch (DataException e) {
			}
		} finally {
			// Deletes every file in the CSV's own directory whose name starts with the workbook's
			// file name.
			for (File f : new File(csvList.get(0)).getParentFile().listFiles()) {
				if (f.getName().startsWith(xlsx.getName())) {
					f.delete();
				}
			}
		}
	}
}
