/*
 * Writes a list of CellSets to one .xlsx file, with one sheet per name given to the constructor.
 * The constructor creates the directory and the empty sheets; writeExcel fills each sheet and then
 * writes the whole workbook to the file in one step.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.CellSet;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 写入到Excel文件<br>
 * 每个sheet名对应一个Sheet页
 * 
 */
public class ExcelWriter {
	private List<ExcelSheetWriter> writers;
	private Workbook wb;

	private File file;

	public ExcelWriter(String filePath, List<String> sheetNames)
			throws IOException, DataException {

		File file = new File(StringUtil.getFilePath(filePath));
		// The directory comes from StringUtil.getFilePath(filePath); only it is created here, and
		// the file itself is created by writeExcel.
		if (!file.exists()) {
			file.mkdirs();
		}
		this.file = new File(filePath);
		writers = new ArrayList<ExcelSheetWriter>();
		wb = new XSSFWorkbook();
		for (String sheetName : sheetNames) {
			ExcelSheetWriter writer = null;
			Sheet sheet = wb.createSheet(sheetName);
			writer = new ExcelSheetWriter((XSSFSheet) sheet);
			writers.add(writer);
		}
	}

	public void writeExcel(List<CellSet> css) throws DataException {
		// Sheets and CellSets are paired by index, so css needs at least as many entries as there
		// are sheet names.
		for (int i = 0; i < writers.size(); i++) {
			writers.get(i).writeHead(css.get(i).getHead());
			writers.get(i).writeRecord(css.get(i).getData());
		}
		FileOutputStream out = null;

		try {
			// An IOException while opening or writing is thrown as DataException; one while
			// closing is only printed.
			out = new FileOutputStream(this.file);
			wb.write(out);
		} catch (IOException e) {
			throw new DataException(e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					System.out.println(e.toString());
				}
			}
		}
	}

}
