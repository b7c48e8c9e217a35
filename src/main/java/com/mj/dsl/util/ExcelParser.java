package com.mj.dsl.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Turns each sheet of an .xlsx into a CSV file through ExcelsUtil, reading the sheets as SAX
 * events so large files are never held in memory. Cells are written as Excel shows them; a
 * double quote is written as "@#.#@" and a comma as "#@.@#", which CSVReader turns back.
 */
public class ExcelParser {

	private OPCPackage xlsxPackage;

	private ExcelsUtil output;

	/**
	 * Rows shorter than this are padded with empty cells; -1 pads nothing.
	 */
	private int minColumns;

	public ExcelParser(OPCPackage pkg, ExcelsUtil output, int minColumns) {
		this.xlsxPackage = pkg;
		this.output = output;
		this.minColumns = minColumns;
	}

	/**
	 * Writes every sheet and returns the paths of the CSV files that got any text, sorted by
	 * name.
	 */
	public List<String> process() throws IOException, OpenXML4JException, SAXException,
			ParserConfigurationException {
		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(xlsxPackage);
		XSSFReader xssfReader = new XSSFReader(xlsxPackage);
		StylesTable styles = xssfReader.getStylesTable();
		XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
		List<String> csvList = new ArrayList<String>();
		while (sheets.hasNext()) {
			InputStream stream = sheets.next();
			String path = output.init(sheets.getSheetName());
			try {
				XMLReader parser = SAXHelper.newXMLReader();
				parser.setContentHandler(new XSSFSheetXMLHandler(styles, strings,
						new SheetToCsv(), new DataFormatter(), false));
				parser.parse(new InputSource(stream));
			} finally {
				stream.close();
				output.close();
			}
			if (!output.isEmpty()) {
				csvList.add(path);
			}
		}
		// by name, the order ExcelsUtil.fetchCSVList finds them in at save time
		Collections.sort(csvList);
		return csvList;
	}

	private class SheetToCsv implements SheetContentsHandler {

		/**
		 * Column of the last cell written in this row, -1 before the first.
		 */
		private int currentCol = -1;

		@Override
		public void startRow(int rowNum) {
			currentCol = -1;
		}

		@Override
		public void endRow(int rowNum) {
			// a row with no values writes no line
			if (currentCol < 0 && minColumns <= 0) {
				return;
			}
			while (currentCol < minColumns - 1) {
				nextCell();
			}
			output.println();
		}

		@Override
		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			int col = currentCol + 1;
			if (cellReference != null) {
				col = new CellReference(cellReference).getCol();
			}
			// cells missing before this one are written empty, so the columns stay in place
			while (currentCol < col - 1) {
				nextCell();
			}
			nextCell();
			if (formattedValue != null) {
				output.print(formattedValue.replace("\"", "@#.#@").replace(",", "#@.@#"));
			}
		}

		@Override
		public void headerFooter(String text, boolean isHeader, String tagName) {
		}

		private void nextCell() {
			if (currentCol >= 0) {
				output.print(',');
			}
			currentCol++;
		}
	}
}
