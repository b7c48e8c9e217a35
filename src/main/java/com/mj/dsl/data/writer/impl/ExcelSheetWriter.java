/*
 * Fills one XSSF sheet: writeHead puts the header labels in row 0 and keeps the cells, then
 * writeRecord writes each row with each cell typed by its header's data type. writeHead must be
 * called first, since writeRecord reads the stored header.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 写入单个Excel的Sheet页
 * 
 */
public class ExcelSheetWriter {

	private XSSFSheet currentSheet;
	private Cell[] head;

	public ExcelSheetWriter(XSSFSheet sheet) {
		this.currentSheet = sheet;
	}

	/**
	 * 在第num行写入一行数据
	 * 
	 * @param row
	 * @param num
	 * @throws DataException
	 */
	public int writeRecord(Object[] row, int num) throws DataException {
		XSSFRow r = currentSheet.createRow(num);
		// Loops over the header, not the row, so each row needs at least head.length values; extra
		// values are ignored.
		for (int i = 0; i < head.length; i++) {
			XSSFCell cell = r.createCell(i);
			int type = head[i].getDataType();
			switch (type) {
			case Cell.DATATYPE_VARCHAR:
				cell.setCellType(XSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(String.valueOf(row[i]));
				break;
			case Cell.DATATYPE_INTEGER:// 整数
				cell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
				// A blank value in a numeric column is stored as its text rather than parsed,
				// because parsing an empty string would throw.
				if (StringUtil.isBlank(String.valueOf(row[i]))) {
					cell.setCellValue(String.valueOf(row[i]));
				} else {
					cell.setCellValue(Long.parseLong(String.valueOf(row[i])));
				}
				break;
			case Cell.DATATYPE_DOUBLE:
				cell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
				if (StringUtil.isBlank(String.valueOf(row[i]))) {
					cell.setCellValue(String.valueOf(row[i]));
				} else {
					cell.setCellValue(Double.parseDouble(String.valueOf(row[i])));
				}
				break;
			case Cell.DATATYPE_DATETIME:
				cell.setCellType(XSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(String.valueOf(row[i]));
				break;
			default:
				cell.setCellType(XSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(String.valueOf(row[i]));
				break;
			}
		}
		return 1;
	}

	public int writeHead(Cell[] heads) {
		head = heads;
		XSSFRow headRow = this.currentSheet.createRow(0);
		for (int i = 0; i < heads.length; i++) {
			XSSFCell xssfCell = headRow.createCell(i);
			xssfCell.setCellValue(heads[i].getValue());
			xssfCell.setCellType(XSSFCell.CELL_TYPE_STRING);
		}
		return 1;
	}

	public int writeRecord(List<Object[]> datas) throws DataException {
		// Data rows start at 1 so the header in row 0 is kept; list index i goes to sheet row i+1.
		for (int i = 0; i < datas.size(); i++)
			writeRecord(datas.get(i), i + 1);
		return datas.size();
	}

}
