/*
 * Opens an Excel workbook file with Apache POI and builds one sheet reader per sheet, keeping only
 * sheets that are not empty. Names ending in "xls" go to the HSSF sheet reader, and every other
 * file is opened as an .xlsx package for the XSSF sheet reader, with one formula evaluator shared
 * across all sheets. Callers reach the data mostly through getReader and preview, while
 * readRecordDiff and getHead fall back to the first kept sheet. The workbook stays open until
 * close.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.ArrayListUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelReader extends AbstractDataReader {
	private static Logger log = LoggerFactory.getLogger(ExcelReader.class);
	private List<DataReader> readers = new ArrayList<DataReader>();
	private Workbook wb;

	public ExcelReader(String file) throws IOException,DataException{
		boolean is2007 = false;
		// Names ending in "xls", in any case, open as HSSF. Everything else goes through OPCPackage.
		if(file.trim().toLowerCase().endsWith("xls")){
			wb = new HSSFWorkbook(new FileInputStream(file));
		}else{
			// Opening and closing a stream first makes a missing or unreadable file fail with
			// FileInputStream's IOException before the package is opened.
			InputStream is = new FileInputStream(file);
			is.close();
			OPCPackage pkg = null;
			try {
				pkg = OPCPackage.open(file, PackageAccess.READ);
			} catch (InvalidFormatException e) {
				// A file that is not a valid OOXML package surfaces as a DataException carrying
				// POI's message.
				throw new DataException(e.getMessage());
			}
			wb = new XSSFWorkbook(pkg);
			is2007 = true;
		}
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		int sheetSize = wb.getNumberOfSheets();
		for (int i = 0; i < sheetSize; i++) {
			Sheet currentSheet = wb.getSheetAt(i);
			DataReader reader = null;
			if(is2007){
				// Constructing the sheet reader already reads that sheet's header, which decides
				// whether it counts as empty.
				reader= new Excel2007SheetReader((XSSFSheet)currentSheet,evaluator);
				// getLastRowNum is zero-based, so a sheet with rows 0 to 9 adds 9. A count is
				// added for every sheet, empty or not, so entries follow sheet positions even when
				// readers is shorter.
				int rowNum = ((XSSFSheet)currentSheet).getLastRowNum();
				this.getRowNumList().add(rowNum);
			}else{
				reader= new Excel2003SheetReader((HSSFSheet)currentSheet,evaluator);
				int rowNum = ((HSSFSheet)currentSheet).getLastRowNum();
				this.getRowNumList().add(rowNum);
			}
			if(!reader.isEmpty()){
				readers.add(reader);
			}
			
		}
	}


	@Override
	public List<CellSet> preview() throws DataException {
		List<CellSet>sets = new ArrayList<CellSet>();
		Iterator<DataReader> readerIterator = readers.iterator();
		while(readerIterator.hasNext()){
			DataReader reader = readerIterator.next();
			List<CellSet> set = reader.preview();
			if(ArrayListUtil.isBlank(set)){
				continue;
			}
			sets.addAll(set);
		}
		
		
		return sets;
	}


	@Override
	protected Object[] readRecordDiff() throws DataException {
		if (ArrayListUtil.isBlank(readers)) {
			return null;
		}
		// Only the first kept sheet is read here; other sheets are reached through getReader.
		DataReader reader = readers.get(0);
		return reader.readRecord();
	}


	@Override
	public DataReader[] getReader() throws DataException {
		if (ArrayListUtil.isBlank(readers)) {
			return null;
		}
		DataReader[] readerArray = new DataReader[readers.size()];
		int i = 0;
		for(DataReader reader:readers){
			readerArray[i++] = reader;
		}
		return readerArray;
	}


	@Override
	public String getDatasetName() {
		// Always throws; each sheet reader carries its own sheet name as its dataset name.
		throw new RuntimeException("Don't Support This Method in ExcelDatarReader.");
	}


	@Override
	public Cell[] getHead() throws DataException {
		if(ArrayListUtil.isBlank(readers)){
			return null;
		}
		return readers.get(0).getHead();
	}
	@Override
	public boolean isEmpty(){
		// True when no sheet produced a non-empty reader.
		return ArrayListUtil.isBlank(readers);
	}


	@Override
	public Object[] readHead() throws DataException {
		return null;
	}
	public static void main(String[] args) {
		

		try{
			long now = System.currentTimeMillis();
			// Prints the sheet readers found in the workbook named by the first argument.
			DataReader reader = new ExcelReader(args[0]);
			System.out.println("readers = "+reader.getReader());
			int i = 0;
			Object[] data = null;
		}catch(Exception e){
			log.error("error",e);
			e.printStackTrace();
		}


	}
	@Override
	public void close() {
		// The sheet readers hold nothing of their own to release, so this is the only cleanup; an
		// IOException is printed, not thrown.
		if(wb!=null){
			try {
				wb.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}


}
