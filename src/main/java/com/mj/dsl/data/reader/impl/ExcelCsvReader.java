/*
 * Combines several delimited text files into one reader by wrapping a CSVReader for each file and
 * handing those out through getReader rather than reading records itself. A file whose reader
 * fails to open is skipped after its stack trace is printed, so the list may be shorter than the
 * file list. preview concatenates each file's preview, readHead sets each wrapped reader's head
 * from its own readHead, and close closes them all.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.ArrayListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExcelCsvReader extends AbstractDataReader {

	private List<DataReader>readers = new ArrayList<DataReader>();

	public ExcelCsvReader(List<String> fileList){
		Iterator<String> fileIterator = fileList.iterator();
		while(fileIterator.hasNext()){
			String fileName = fileIterator.next();
			try {
				CSVReader reader = new CSVReader(fileName);
				this.readers.add(reader);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
	}
	

	@Override
	public DataReader[] getReader() throws DataException {
		// Returns null, not an empty array, when no file opened; otherwise the readers in file
		// order.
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
	public void close() {
		for(DataReader reader:readers){
			reader.close();
		}
	}

	@Override
	protected Object[] readRecordDiff() throws DataException {
		// Records are read through the per-file readers, never here.
		return null;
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
	public Object[] readHead() throws DataException {
	
		Iterator<DataReader> readerIterator = readers.iterator();
		while(readerIterator.hasNext()){
			DataReader reader = readerIterator.next();
			reader.setHead((Cell[]) reader.readHead());
		}
		// Always null; the heads live on the wrapped readers.
		return null;
	}

}
