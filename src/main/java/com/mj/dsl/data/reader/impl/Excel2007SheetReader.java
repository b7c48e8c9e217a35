/*
 * Turns one sheet of an .xlsx workbook, read through POI's XSSF model, into a header of Cell
 * columns and rows of Java values. The constructor's readHead rewinds, skips blank rows and names
 * columns from the first non-blank row, and readRecordDiff keeps reading from that iterator. While
 * the inherited counter is below the explore count, parseRow first refines column types from the
 * row through updateDataType. Numeric types are judged from the raw stored text of each cell. A
 * numeric cell found to be date-formatted promotes its column to DATETIME as rows are read, and
 * blank cells yield null rather than empty text.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Excel2007SheetReader extends AbstractDataReader{
	private XSSFSheet currentSheet;
	private Iterator<Row> rowIterator;
	private FormulaEvaluator evaluator;
	
	public Excel2007SheetReader(XSSFSheet sheet, FormulaEvaluator evaluator) throws DataException{
		this.currentSheet = sheet;
		this.rowIterator = currentSheet.rowIterator();
		this.evaluator = evaluator;
		// The head is still null during this call, so parseRow sizes the header by its last cell,
		// skips type exploration and keeps strings as text.
		this.setHead(this.readHead());
		String name = sheet.getSheetName();
		this.setDatasetName(name);
	}
	@Override
	public void close() {
	
		
	}

	@Override
	protected Object[] readRecordDiff() throws DataException {
		// Returns null at the end of the sheet and also for a blank row.
		if (rowIterator.hasNext()) {
			XSSFRow row = (XSSFRow) rowIterator.next();
			return this.parseRow(row);
		}
		return null;
	}
	@Override
	public Cell[] readHead() throws DataException {
	
		XSSFRow row = null;
		// Rewinding lets a second readHead call restart at the first row, and leaves the iterator
		// just past the header for readRecordDiff.
		rowIterator = currentSheet.rowIterator();
		if(!rowIterator.hasNext()){
			return null;
		}
		row = (XSSFRow) rowIterator.next();
		Object[] head= this.parseRow(row);
		while(head==null){
			if(!rowIterator.hasNext()){
				return null;
			}
			row = (XSSFRow) rowIterator.next();
			head = this.parseRow(row);
		}
		Cell[] buff = new Cell[head.length];
		
		// A blank header cell gets its one-based position, e.g. the second column becomes "列2";
		// codes are lowercased after StringUtil.getColumnCode.
		for(int i=0;i<head.length;i++){
			String code = String.valueOf(head[i]);
			String name = code;
			if(StringUtil.isBlank(code)){
				name = "列"+(i+1);
			}
			code = StringUtil.getColumnCode(code,i);
			Cell cell = new Cell(code.toLowerCase(),name);
			// Columns start UNKNOWN and only take a type from rows seen during exploration.
			cell.setDataType(Cell.DATATYPE_UNKNOWN);
			buff[i] = cell;
			
		}
		return buff;
	}
	
	private int getDataType(XSSFCell cell){
		if(cell==null){
			return Cell.DATATYPE_UNKNOWN;
		}
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return Cell.DATATYPE_VARCHAR;
		case HSSFCell.CELL_TYPE_ERROR:
			return Cell.DATATYPE_VARCHAR;
		case HSSFCell.CELL_TYPE_FORMULA:
			// Formula cells are typed DOUBLE whatever their result.
			return Cell.DATATYPE_DOUBLE;
		case HSSFCell.CELL_TYPE_NUMERIC:
			// 判断当前的cell是否为Date
			if (DateUtil.isCellDateFormatted(cell)) {
				return Cell.DATATYPE_DATETIME;
			} else {
				// getRawValue is the number as stored in the file: "42" classifies INTEGER and
				// "42.5" DOUBLE, while a stored "2.680266307E8" expands to "268026630.7" and so is
				// DOUBLE.
				String temp = cell.getRawValue();
				if(temp.indexOf("E")>0){//readDouble = 2.680266307E8
					BigDecimal bd = new BigDecimal(temp);
					temp = bd.toPlainString();
				}
				if(temp.indexOf(".")>-1){
					return Cell.DATATYPE_DOUBLE;
				}else{
					// values at or beyond the int range are kept as text
					if(Long.parseLong(temp)>=Integer.MAX_VALUE){
						return Cell.DATATYPE_VARCHAR;
					}else{
						return Cell.DATATYPE_INTEGER;
					}
				}
			}
		case HSSFCell.CELL_TYPE_STRING:
			return Cell.DATATYPE_VARCHAR;
		case HSSFCell.CELL_TYPE_BLANK:
			return Cell.DATATYPE_UNKNOWN;
		default:
			return Cell.DATATYPE_VARCHAR;
		}
	
	
		
	}
	
	/**
	 * VARCHAR columns stay VARCHAR and an INTEGER cell never narrows a DOUBLE column; unlike the
	 * HSSF reader, an UNKNOWN result from a missing or blank cell leaves the column's type as it
	 * was, and every other result replaces it.
	 */
	private void updateDataType(XSSFRow row) throws DataException {
		Cell[] head = this.getHead();
		if(head==null){
			return;
		}
		for(int i=0;i<head.length;i++){
			if(head[i].getDataType()==Cell.DATATYPE_VARCHAR){
				continue;
			}
			
			int dataType = this.getDataType(row.getCell(i));
			
			if(dataType==Cell.DATATYPE_INTEGER&&head[i].getDataType()==Cell.DATATYPE_DOUBLE){
				continue;
			}
			if(dataType==Cell.DATATYPE_UNKNOWN){
				continue;
			}
			head[i].setDataType(dataType);
		}
	}
	private Object[] parseRow(XSSFRow row) throws DataException{
		// a row without cells is blank
		if(row.getFirstCellNum()<0){
			return null;
		}
		int end = row.getLastCellNum();
		Cell[] head = this.getHead();
		// When a head exists each row is sized to its width, padding short rows with null and
		// dropping cells beyond it, so head[i] stays in range.
		if(head!=null&&end<head.length){
			end = head.length;
		}
		if(head!=null&&end>head.length){
			end = head.length;
		}
		Object[] data = new Object[end];
		// Updating first means this row's numeric cells are already shaped by the type the same
		// row gave its column.
		if(this.getCounter()<this.getExploreCount()){
			this.updateDataType(row);
		}
		// Only missing and BLANK cells leave this true; an all-blank row returns null and readHead
		// skips it.
		boolean allBlank = true;
		// Read from the property on each row; a longer trimmed string keeps only that many leading
		// characters.
		int maxRowLength = Integer.valueOf(StringUtil.getProperty("EXCEL_MAX_ROW_LENTH")).intValue();
		for(int i=row.getFirstCellNum();i<end;i++){
			XSSFCell cell = row.getCell(i);
			int dataType = Cell.DATATYPE_UNKNOWN;
			if(cell==null){
				if(head!=null&&head[i]!=null){
					dataType = head[i].getDataType();
				}else{
					dataType = Cell.DATATYPE_VARCHAR;
				}
				data[i] = null;
				continue;
			}
			int cellType = cell.getCellType();
			switch (cellType) {
			case HSSFCell.CELL_TYPE_BOOLEAN:
				// 判断当前的cell是否为Boolean
				data[i] = cell.getBooleanCellValue();
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_ERROR:
				// Keeps POI's text form of the error, such as "#DIV/0!".
				data[i] = cell.getErrorCellString();
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_FORMULA:
				data[i] = this.parseFormula(cell);
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_NUMERIC:
				dataType = 0;
				if(head!=null){
					dataType = head[i].getDataType();
				}
				// A DATETIME column yields StringUtil.fomateDate text; otherwise the number is
				// first read as a truncated int for an INTEGER column, or as a Double.
				if(dataType ==  Cell.DATATYPE_DATETIME){
					Date date = cell.getDateCellValue();
					
					data[i] = StringUtil.fomateDate(date);
				}else if(dataType == Cell.DATATYPE_INTEGER){
					data[i] = new Double(cell.getNumericCellValue()).intValue();
					// When com.mj.dsl.util.DateUtil reports the cell as date-formatted, the column
					// switches to DATETIME so later rows go straight to the date branch, and this
					// value is replaced by date text; the inner break leaves the switch after
					// marking the row non-blank.
					boolean isDate = com.mj.dsl.util.DateUtil.isCellDateFormatted(cell);
					if(isDate){
						if(head!=null){
							head[i].setDataType(Cell.DATATYPE_DATETIME);
						}
						Date date = cell.getDateCellValue();
						data[i] = StringUtil.fomateDate(date);
						
						allBlank = false;
						break;
					}
				}else{
					data[i] = cell.getNumericCellValue();
					boolean isDate = com.mj.dsl.util.DateUtil.isCellDateFormatted(cell);
					if(isDate){
						if(head!=null){
							head[i].setDataType(Cell.DATATYPE_DATETIME);
						}
						Date date = cell.getDateCellValue();
						data[i] = StringUtil.fomateDate(date);
						
						allBlank = false;
						break;
					}
					
				}
				allBlank = false;
				break;
				
			case HSSFCell.CELL_TYPE_STRING:
				String cellString = cell.getStringCellValue().trim();
				if(cellString!=null&&cellString.length()>maxRowLength){
					cellString = cellString.substring(0, maxRowLength);
				}
				dataType = Cell.DATATYPE_VARCHAR;
				if(head!=null){
					dataType = head[i].getDataType();
				}
				
				// A string in a column whose head type is 0 is stored as null; while the header is
				// read there is no head, so the VARCHAR default keeps header names as text.
				if(dataType == 0){
					data[i] = null;
				}else{
					data[i] =cellString;
				}
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_BLANK:
				// Unlike other cell types, this leaves the row counted as blank.
				data[i] =  null;
				break;
			default:
				data[i] =  "";
				allBlank = false;
				break;
			}
	
		}
		if(allBlank){
			return null;
		}
		
		return data;
	}

	/**
	 * evaluateFormulaCell computes and caches the result and returns its type, which picks the
	 * getter; every result comes back as text, e.g. numeric 5 as "5.0", an error as its numeric
	 * code, and other types as "".
	 */
	private String parseFormula(XSSFCell cell) {
		String value = "";
		switch (evaluator.evaluateFormulaCell(cell)) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			value = cell.getBooleanCellValue()?"true":"false";
			break;
		case HSSFCell.CELL_TYPE_ERROR:
			value = String.valueOf(cell.getErrorCellValue());
			break;
		case HSSFCell.CELL_TYPE_FORMULA:
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			value = String.valueOf(cell.getNumericCellValue());
			break;
		case HSSFCell.CELL_TYPE_STRING:
			value = cell.getStringCellValue();
			break;
		case HSSFCell.CELL_TYPE_BLANK:
		default:
			break;
		}
		return value;
	}

	
	


}
