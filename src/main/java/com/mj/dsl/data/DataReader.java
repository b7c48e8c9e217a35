package com.mj.dsl.data;

import com.mj.dsl.exception.DataException;

import java.util.List;

/**
 * Callers treat a null record as a blank row: DataTransfer stops only after more than
 * CONT_EMPTY_ROW_NUM consecutive nulls.
 */
public interface DataReader {

    /**
     * 获取数据集预览. 最多返回PREVIEW_RETURN_MAX_ROW_NUM条记录。 返回值是一个list的数据集，大小为1. 如果没有表头，返回空
     *
     * @return
     * @throws DataException
     */
    public List<CellSet> preview() throws DataException;


    /**
     * 获取表头
     *
     * @return
     * @throws DataException
     */
    public Cell[] getHead() throws DataException;

    /**
     * 获取一行数据. 如果读到文件结尾，返回空
     *
     * @return
     * @throws DataException
     */
    public Object[] readRecord() throws DataException;


    /**
     * 获取一组数据集reader
     *
     * @return
     * @throws DataException
     */
    public DataReader[] getReader() throws DataException;

    /**
     * 读取表头
     *
     * @return
     * @throws DataException
     */
    public Object[] readHead() throws DataException;

    /**
     * 是否空数据集
     *
     * @return
     */
    public boolean isEmpty();

    /**
     * 获取当前数据集名称
     *
     * @return
     */
    public String getDatasetName();


    /**
     * 设置当前数据集名称
     *
     * @param name
     */
    public void setDatasetName(String name);

    /**
     * 探查数据类型
     *
     * @throws DataException
     */
    public void exploreDataType() throws DataException;

    /**
     * 设置表头
     *
     * @param head
     */
    public void setHead(Cell[] head);

    /**
     * Row numbers kept by the implementation; AbstractDataReader only stores and returns this
     * list.
     */
    public List<Integer> getRowNumList();

    /**
     * In AbstractDataReader, holds the column indices that preview() dropped as empty. Each
     * preview call appends to the list.
     */
    public List<Integer> getRemoveIndexList();

    public void close();

}
