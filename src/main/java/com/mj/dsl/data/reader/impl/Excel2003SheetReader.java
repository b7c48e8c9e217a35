/*
 * Turns one sheet of a binary .xls workbook, read through Apache POI's HSSF model, into a header
 * of Cell columns plus rows of plain Java values. The constructor calls readHead, which rewinds
 * the sheet's row iterator, skips blank rows and builds the columns from the first non-blank one.
 * readRecordDiff then continues on that same iterator, so each call parses the next row. parseRow
 * both reads values and, while the inherited counter is below the explore count, lets
 * updateDataType refine each column's type from the row. Those column types then decide how
 * numeric cells are shaped, for example as formatted date text or a truncated int.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;

public class Excel2003SheetReader extends AbstractDataReader {
	/**
	 * Shared by readHead and readRecordDiff; once the header is found it sits just past the header
	 * row.
	 */
	private Iterator<Row> rowIterator;
	private HSSFSheet currentSheet;
	private FormulaEvaluator evaluator;
	public Excel2003SheetReader(HSSFSheet sheet,FormulaEvaluator evaluator) throws DataException{
		this.currentSheet = sheet;
		this.rowIterator = currentSheet.rowIterator();
		this.evaluator = evaluator;
		// readHead runs while no head is set yet, so parseRow sizes the header row by its own last
		// cell and updateDataType returns at once.
		this.setHead(this.readHead());
		String name = sheet.getSheetName();
		this.setDatasetName(name);
	}
	
	@Override
	public Cell[] readHead() throws DataException{
		
		HSSFRow row = null;
		// Rewinding here means a second readHead call restarts from the first row and moves
		// readRecordDiff back to the row just after the header.
		rowIterator = currentSheet.rowIterator();
		if(!rowIterator.hasNext()){
			return null;
		}
		row = (HSSFRow) rowIterator.next();
		Object[] head = this.parseRow(row);
		while(head == null){
			if(!rowIterator.hasNext()){
				return null;
			}
			row = (HSSFRow) rowIterator.next();
			head = this.parseRow(row);
		}
		Cell[] buff = new Cell[head.length];
		
		
		
		// A blank header cell is named by its one-based position, so the third column becomes
		// "列3"; the code kept is lowercased after StringUtil.getColumnCode.
		for(int i=0;i<head.length;i++){
			String code = String.valueOf(head[i]);
			String name = code;
			if(StringUtil.isBlank(code)){
				name = "列"+(i+1);
			}
			code = StringUtil.getColumnCode(code,i);
			Cell cell = new Cell(code.toLowerCase(),name);
			// Every column starts UNKNOWN and gains a type only from rows seen during exploration.
			cell.setDataType(Cell.DATATYPE_UNKNOWN);
			buff[i] = cell;
			
		}
		return buff;
		
	}
	

	private Object[] parseRow(HSSFRow row) throws DataException{
		// a row without cells is blank
		if(row.getFirstCellNum()<0){
			return null;
		}
		int end = row.getLastCellNum();
		Cell[] head = this.getHead();
		// With a head set, every row is sized to exactly the head's width: shorter rows are padded
		// with null and cells past the last column are dropped, so head[i] stays in range below.
		if(head!=null&&end<head.length){
			end = head.length;
		}
		if(head!=null&&end>head.length){
			end = head.length;
		}
		Object[] data = new Object[end];
		// Types are updated before this row's values are read, so a numeric cell here is already
		// shaped by the type its own row just gave the column.
		if(this.getCounter()<this.getExploreCount()){
			this.updateDataType(row);
		}
		// Only missing and BLANK cells leave this true; a row made only of those returns null,
		// which readHead skips over.
		boolean allBlank = true;
		// The limit is read from the property on every row; a trimmed string longer than it, e.g.
		// 300 characters with a limit of 255, keeps its first 255.
		int maxRowLength = Integer.valueOf(StringUtil.getProperty("EXCEL_MAX_ROW_LENTH")).intValue();
		// Cells before the row's first cell index are left null.
		for(int i=row.getFirstCellNum();i<end;i++){
			HSSFCell cell = row.getCell(i);
			if(cell==null){
				int dataType = Cell.DATATYPE_UNKNOWN;
				if(head!=null&&head[i]!=null){
					dataType = head[i].getDataType();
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
				// Every error cell maps to this same fixed text, whatever its error code.
				data[i] = "#error value";
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_FORMULA:
				data[i] = this.parseFormula(cell);
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_NUMERIC:
				int dataType = 0;
				if(head!=null){
					dataType = head[i].getDataType();
				}
				// A DATETIME column gives the text from StringUtil.fomateDate, an INTEGER column
				// drops the fraction through intValue so 3.7 becomes 3, and any other type keeps
				// the Double.
				if(dataType ==  Cell.DATATYPE_DATETIME){
					Date date = cell.getDateCellValue();
					data[i] = StringUtil.fomateDate(date);
				}else if(dataType == Cell.DATATYPE_INTEGER){
					data[i] = new Double(cell.getNumericCellValue()).intValue();
				}else{
					data[i] = cell.getNumericCellValue();
				}
				allBlank = false;
				break;
				
			case HSSFCell.CELL_TYPE_STRING:
				String cellString = cell.getStringCellValue().trim();
				if(cellString!=null&&cellString.length()>maxRowLength){
					cellString = cellString.substring(0, maxRowLength);
				}
				data[i] =cellString;
				allBlank = false;
				break;
			case HSSFCell.CELL_TYPE_BLANK:
				data[i] =  "";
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
	 * evaluateFormulaCell computes the formula, caches the result in the cell and returns the
	 * result's type, which picks the getter; every result comes back as text, e.g. a numeric 5 as
	 * "5.0", an error as its numeric code, and any other type as "".
	 */
	private String parseFormula(HSSFCell cell) {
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
	
	/**
	 * Formula cells are typed DOUBLE whatever they evaluate to, and blank or missing cells
	 * UNKNOWN.
	 */
	private int getDataType(HSSFCell cell){
		if(cell==null){
			return Cell.DATATYPE_UNKNOWN;
		}
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return Cell.DATATYPE_VARCHAR;
		case HSSFCell.CELL_TYPE_ERROR:
			return Cell.DATATYPE_VARCHAR;
		case HSSFCell.CELL_TYPE_FORMULA:
			return Cell.DATATYPE_DOUBLE;
		case HSSFCell.CELL_TYPE_NUMERIC:
			// 判断当前的cell是否为Date
			if (DateUtil.isCellDateFormatted(cell)) {
				return Cell.DATATYPE_DATETIME;
			} else {
				// Double.toString keeps ".0" on whole numbers below 10^7, which is cut, so 42.0 gives
				// "42" and classifies as INTEGER. Larger ones come back in exponent form without a
				// dot, so 1.0E7 expands to "10000000" and classifies as INTEGER.
				String temp = String.valueOf(cell.getNumericCellValue());
				if(temp.endsWith(".0")){
					temp = temp.substring(0, temp.length()-2);
				}
				// For example 2.680266307E8 expands to "268026630.7", which has a dot and so
				// classifies as DOUBLE.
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
	 * Per column, VARCHAR never changes once set and an INTEGER cell does not narrow a DOUBLE
	 * column; any other result, including UNKNOWN from a missing or blank cell, replaces the
	 * column's type.
	 */
	private void updateDataType(HSSFRow row) throws DataException {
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
			head[i].setDataType(dataType);
		}
	}

	@Override
	public void close() {
	
		
	}

	@Override
	protected Object[] readRecordDiff() throws DataException {
		// Returns null both at the end of the sheet and for a blank row, since parseRow gives null
		// for those.
		if (rowIterator.hasNext()) {
			HSSFRow row = (HSSFRow) rowIterator.next();
			return this.parseRow(row);
		}
		return null;
	}

	



}
