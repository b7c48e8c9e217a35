/*
 * Base reader that holds a dataset's column head, a buffer of sampled rows and column bookkeeping
 * for subclasses. exploreDataType pulls up to 100 records, widens each column's type from their
 * values and stores those records as the buffer. readRecord replays that buffer before it hands
 * over to the subclass's readRecordDiff, so the sampled rows are not lost. preview reads rows for
 * display and drops columns that stayed empty, appending their indexes to removeIndexList.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.data.Cell;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataReader implements DataReader {
    private Cell[] head;
    /**
     * Rows buffered by exploreDataType. They stay null until it runs, so until then readRecord
     * reads straight from the source.
     */
    private List<Object[]> value;
    /**
     * Position of the next buffered row to replay. It is never reset, so the buffer is replayed
     * only once.
     */
    private int recordCounter = 0;
    private int exploreDataTypeRecordSize = 100;
    private String name;


    public List<Integer> getRemoveIndexList() {
        return removeIndexList;
    }

    private List<Integer> removeIndexList = new ArrayList<Integer>();

    public List<Integer> getRowNumList() {
        return rowNumList;
    }

    public void setRowNumList(List<Integer> rowNumList) {
        this.rowNumList = rowNumList;
    }


    private List<Integer> rowNumList = new ArrayList<Integer>();


    public int getExploreCount() {
        return exploreDataTypeRecordSize;
    }

    public int getCounter() {
        return recordCounter;
    }

    public List<CellSet> preview() throws DataException {
        List<CellSet> result = new ArrayList<CellSet>();
        CellSet set = new CellSet();
        Cell[] heads = getHead();
        set.setHead(heads);
        if (set.getHead() == null) {
            return null;
        }
        int columnSize = heads.length;
        int totalRecord = 0;
        Object[] data = readRecord();
        int i = 0;

        //防止如果出现表中只有表头的情况
        Integer[] nullColumnArray = null;
        // Tracks every column except the last, so the last column is never marked empty or
        // removed; 1 means no non-empty value has been seen yet.
        if (data != null) {
            nullColumnArray = new Integer[columnSize - 1];
            for (int j = 0; j < columnSize - 1; j++) {
                nullColumnArray[j] = 1;
            }
        }

        int continEmptyRowNum = 0;
        int maxEmptyRowNum = Integer.valueOf(StringUtil.getProperty("CONT_EMPTY_ROW_NUM"));

        int maxPreviewRowNum = Integer.valueOf(StringUtil.getProperty("PREVIEW_MAX_ROW_NUM"));
        int maxPreviewReturnRowNum = Integer.valueOf(StringUtil.getProperty("PREVIEW_RETURN_MAX_ROW_NUM"));
        // i counts only non-null records, up to PREVIEW_MAX_ROW_NUM. Only the first
        // PREVIEW_RETURN_MAX_ROW_NUM of them enter the set, but all of them count when finding
        // non-empty columns.
        while (i < maxPreviewRowNum) {
            if (data != null) {
                continEmptyRowNum = 0;
                Object[] newdata = new Object[columnSize];
                for (int index = 0; index < columnSize-1; index++) {
                    // A value counts as empty when it is null or equals the empty string. The copy
                    // below also needs each record to hold at least columnSize values.
                    if (data[index] != null && !data[index].equals("") && nullColumnArray[index] == 1) {
                        nullColumnArray[index] = 0;
                    }
                }
                System.arraycopy(data, 0, newdata, 0, newdata.length);
                if (i < maxPreviewReturnRowNum) {
                    set.addData(newdata);
                }
                i++;
                data = readRecord();
            } else {
                if (++continEmptyRowNum > maxEmptyRowNum) {
                    break;
                }
                data = readRecord();
            }
        }

        // Example: with head a,b,c and records [1,"",x] and [2,null,y], only index 1 stays 1, so
        // column b is removed and the set keeps a and c.
        List<Integer> removeIndexsList = new ArrayList<Integer>();
        if (nullColumnArray != null) {
            for (int k = 0; k < nullColumnArray.length; k++) {
                if (nullColumnArray[k] == 1) {
                    removeIndexsList.add(k);
                }
            }
        }
        removeColumn(set, removeIndexsList);
        getRemoveIndexList().addAll(removeIndexsList);

        set.setDesc(getDatasetName());
        result.add(set);
        return result;
    }

    //移除空列
    private void removeColumn(CellSet set, List<Integer> indexList) {
        if (set == null) {
            return;
        }
        // Rebuilds each row and the head by copying only the indexes not in the list, so the
        // listed indexes refer to positions in the original head.
        List<Object[]> data = set.getData();
        if (data != null) {
            Object[] firstRow = data.get(0);
            List<Object[]> newDataList = new ArrayList<Object[]>();
            for (Object[] row : data) {
                Object[] newData = new Object[row.length - indexList.size()];
                int point = 0;
                for (int i = 0; i < row.length; i++) {
                    if (indexList != null && !indexList.contains(i)) {
                        newData[point++] = row[i];
                    }
                }
                newDataList.add(newData);
            }
            Cell[] headList = set.getHead();
            if (headList != null) {
                Cell[] newHeadList = new Cell[headList.length - indexList.size()];
                int point = 0;
                for (int i = 0; i < headList.length; i++) {
                    if (indexList != null && !indexList.contains(i)) {
                        newHeadList[point++] = headList[i];
                    }
                }
                set.setHead(newHeadList);
            }

            set.setData(newDataList);
        }
    }

    public Cell[] getHead() throws DataException {
        return head;
    }

    /**
     * Once a buffer exists, the first 100 calls replay it. If it holds fewer rows, for example 40
     * because sampling stopped on empty rows, the 41st and later calls keep returning null and
     * never reach readRecordDiff. With a full 100-row buffer, the 101st call continues from the
     * source.
     */
    public Object[] readRecord() throws DataException {
        if (ArrayListUtil.isBlank(getValue())) {
            return readRecordDiff();
        }

        if (recordCounter < exploreDataTypeRecordSize) {
            if (getValue().size() == recordCounter) {
                return null;
            }
            Object[] rec = getValue().get(recordCounter);
            recordCounter++;
            return rec;
        }
        return readRecordDiff();
    }

    protected abstract Object[] readRecordDiff() throws DataException;

    public DataReader[] getReader() throws DataException {
        DataReader[] readers = new DataReader[1];
        readers[0] = this;
        return readers;
    }

    /**
     * Only a missing head counts as empty; a head with no rows after it does not.
     */
    public boolean isEmpty() {
        if (head == null) return true;
        return false;
    }

    public void setHead(Cell[] head) {
        this.head = head;
    }

    public String getDatasetName() {
        return name;
    }

    public void exploreDataType() throws DataException {
        Object[] data = null;
        List<Object[]> temp = new ArrayList<Object[]>(1000);
        int j = 0;
        int continEmptyRowNum = 0;
        int maxEmptyRowNum = Integer.valueOf(StringUtil.getProperty("CONT_EMPTY_ROW_NUM"));
        // Sampling ends after exploreDataTypeRecordSize non-null records, or after more than
        // CONT_EMPTY_ROW_NUM nulls in a row.
        while (j < exploreDataTypeRecordSize) {
            data = readRecord();
            if (data != null) {
                continEmptyRowNum = 0;
                temp.add(data);
                // Types only widen. VARCHAR is final, a column past the end of a short record
                // becomes VARCHAR, an UNKNOWN result keeps the current type, and INTEGER never
                // replaces DOUBLE. Values probing INTEGER, DOUBLE, INTEGER leave the column
                // DOUBLE. A null value is probed as the text null.
                for (int i = 0; i < head.length; i++) {
                    if (head[i].getDataType() == Cell.DATATYPE_VARCHAR) continue;
                    int dt = Cell.DATATYPE_VARCHAR;
                    if (i < data.length) {
                        dt = StringUtil.exploreDataType(String.valueOf(data[i]));
                        if (dt == Cell.DATATYPE_UNKNOWN)
                            dt = head[i].getDataType();
                    }
                    if (dt == Cell.DATATYPE_INTEGER && head[i].getDataType() == Cell.DATATYPE_DOUBLE) continue;
                    head[i].setDataType(dt);
                }
                j++;
            } else {
                if (++continEmptyRowNum > maxEmptyRowNum) {
                    break;
                }
            }
        }
        setValue(temp);
    }

    public void setDatasetName(String name) {
        this.name = name;
    }


    public List<Object[]> getValue() {
        return value;
    }


    public void setValue(List<Object[]> value) {
        this.value = value;
    }


    /**
     * Zero of the matching numeric type for INTEGER and DOUBLE columns, the empty string for any
     * other type.
     */
    public Object getDefaultValue(int dataType) {
        Object df = "";
        switch (dataType) {
            case Cell.DATATYPE_INTEGER:
                df = 0;
                break;
            case Cell.DATATYPE_DOUBLE:
                df = 0.0;
                break;
            default:
                df = "";
        }
        return df;
    }

}
