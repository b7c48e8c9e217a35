/*
 * Moves each dataset of a DataReader into a DataWriter. transfer expands the reader with getReader
 * and skips sub-readers whose isEmpty is true. For each remaining one it may infer column types,
 * then writes the head under a table code derived from the dataset name, streams the records and
 * flushes. The two-argument overload always infers types.
 */
package com.mj.dsl.data;

import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从reader读取数据写入writer
 *
 */
public class DataTransfer {

    private static Logger log = LoggerFactory.getLogger(DataTransfer.class);


    public void transfer(DataReader reader, DataWriter writer) throws DataException {
        DataReader[] readers = reader.getReader();
        for (DataReader r : readers) {
            if (r.isEmpty()) {
                continue;
            }
            transferReal(r, writer, true);
        }
    }

    public void transfer(DataReader reader, DataWriter writer, boolean explore) throws DataException {
        DataReader[] readers = reader.getReader();
        for (DataReader r : readers) {
            if (r.isEmpty()) {
                continue;
            }
            transferReal(r, writer, explore);
        }
    }

    private void transferReal(DataReader reader, DataWriter writer, boolean explore) throws DataException {
        long start = System.currentTimeMillis();

        //transfer data
        if (explore) {
            reader.exploreDataType();
        }
        Object[] data;
        writer.writeHead(reader.getHead(), StringUtil.getTableCode(reader.getDatasetName()));
        log.info("transfer head cost " + (System.currentTimeMillis() - start));

        log.info("delete cost " + (System.currentTimeMillis() - start));

        // A null record counts as an empty row, and any real record resets the count. Reading
        // stops only after more than CONT_EMPTY_ROW_NUM nulls in a row: with 3, the fourth
        // consecutive null ends the loop. The property must parse as an int.
        int maxEmptyRowNum = Integer.valueOf(StringUtil.getProperty("CONT_EMPTY_ROW_NUM"));
        int continEmptyRowNum = 0;

        while (true) {
            data = reader.readRecord();
            if (data != null) {
                continEmptyRowNum = 0;
                writer.writeRecord(data);
            } else {
                if (++continEmptyRowNum > maxEmptyRowNum) {
                    break;
                }
            }
        }
        writer.flush();
        log.info("transfer cost " + (System.currentTimeMillis() - start));
    }
}
