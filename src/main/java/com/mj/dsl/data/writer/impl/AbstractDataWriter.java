/*
 * Buffers rows given to writeRecord and passes them to the subclass's write in batches of up to
 * 20000, while deleteRecord sends each row to delete at once. Rows short of a full batch stay
 * buffered until flush is called, so callers must flush after the last record.
 */
package com.mj.dsl.data.writer.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.DataWriter;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class  AbstractDataWriter implements DataWriter {

	private List<Object[]> buffer = new ArrayList<>(500);
	private int counter;
	private int BUFFER_LINE_SIZE=20000;
	
	public int getBufferSize(){
		return BUFFER_LINE_SIZE;
	}

	@Override
	public int writeRecord(Object[] data) throws DataException {
		int count = 1;
		// The full buffer is written before the new row is added, so this returns 20000 on that
		// call and 1 otherwise.
		if(counter == BUFFER_LINE_SIZE){
			count = flush();
		}
		buffer.add(data);
		counter++;

		return count;
	}

	@Override
	public int deleteRecord(Object[] data) throws DataException {
		List<Object[]> datas = new ArrayList<>();
		datas.add(data);
		this.delete(datas);
		return datas.size();
	}

	@Override
	public int writeHead(Cell[] heads,String datasetName) throws DataException {
		throw new DataException("Not Support writeHead method in AbstractDataWriter");
	}

	@Override
	public int flush() throws DataException {
		if(!ArrayListUtil.isBlank(buffer)){
			// write receives the same list that is cleared next, so it must not keep a reference
			// to it.
			this.write(buffer);
			buffer.clear();
			int count = counter;
			counter = 0;
			return count;
		}
		return 0;
	}
	
	/**
	 * 写入数据
	 * @param buffer
	 */
	public abstract void write(List<Object[]> buffer) throws DataException;
	
	/**
	 * 删除数据
	 * @param buffer
	 */
	public abstract void delete(List<Object[]> buffer) throws DataException;
	
	
	
	/**
	 * 是否需要设置字段别名
	 * @param head
	 * @return
	 */
	public boolean needAlias(Cell[] head){
		for (Cell cel : head) {
			if(StringUtil.containChinese(cel.getKey())){
				return true;
			}
		}
		return false;
	}

}
