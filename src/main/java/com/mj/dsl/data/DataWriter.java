package com.mj.dsl.data;

import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;

/**
 * 数据写入接口
 *
 */
public interface DataWriter {
    /**
     * 写入一行数据
     *
     * @param record
     * @return
     * @throws DataException
     */
    public int writeRecord(Object[] record) throws DataException;

    /**
     * 写入表头
     *
     * @param heads
     * @param tableName
     * @return
     * @throws DataException
     */
    public int writeHead(Cell[] heads, String tableName) throws DataException;

    /**
     * 刷新
     *
     * @return
     * @throws DataException
     */
    public int flush() throws DataException;


    /**
     * DBTransfer calls createTable before inserting. DataTransfer uses only writeHead, writeRecord
     * and flush.
     */
    public int deleteRecord(Object[] record) throws DataException;


    /**
     * 创建表
     *
     * @param heads
     * @param tableName
     * @return
     * @throws ExecuteSqlException
     */
    public int createTable(Cell[] heads, String tableName) throws ExecuteSqlException;
}
