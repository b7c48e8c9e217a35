/*
 * Reads comma- or other-delimited text with the javacsv CsvReader as a single DataReader dataset.
 * Each constructor opens the source with a given charset or one detected by StringUtil.codeString,
 * names the dataset and reads the header row into the head, with every column typed UNKNOWN. Input
 * with no header row leaves a null head, so the reader counts as empty. readRecordDiff then
 * returns one record per call, turning blank fields into null and normalising each value by its
 * column type.
 */
package com.mj.dsl.data.reader.impl;

import com.csvreader.CsvReader;
import com.mj.dsl.data.Cell;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReader extends AbstractDataReader {
    private static Logger log = LoggerFactory.getLogger(CSVReader.class);
    private CsvReader reader;

    public CSVReader(String fileName) throws IOException, DataException {
        String charset = StringUtil.codeString(fileName);
        reader = new CsvReader(fileName, ',', Charset.forName(charset));
        init(fileName);
    }

    public CSVReader(String fileName, char delimiter) throws IOException, DataException {
        String charset = StringUtil.codeString(fileName);
        reader = new CsvReader(fileName, delimiter, Charset.forName(charset));
        init(fileName);
    }

    /**
     * Unlike the file constructors, this one uses the given name as the dataset name as is,
     * without StringUtil.getPartName.
     */
    public CSVReader(InputStream input, String fileName, char delimiter) throws IOException, DataException {
        String charset = StringUtil.codeString(input);
        reader = new CsvReader(input, delimiter, Charset.forName(charset));
        setDatasetName(fileName);
        setHead(readHead());
    }

    private void init(String fileName) throws DataException {
        String name = StringUtil.getPartName(fileName);
        setDatasetName(name);
        setHead(readHead());
    }

    public CSVReader(String file, String charset, char dilimiter) throws IOException, DataException {
        reader = new CsvReader(file, dilimiter, Charset.forName(charset));
        init(file);
    }

    @Override
    public Cell[] readHead() throws DataException {
        try {
            boolean readHead = reader.readHeaders();
            if (!readHead) {
                return null;
            }
            String[] heads = reader.getHeaders();
            Cell[] chead = new Cell[heads.length];
            int i = 0;
            for (String head : heads) {
                String code = head;
                String name = code;
                if (StringUtil.isBlank(code)) {
                    // A blank header gets a generated display name, such as 列2 for the second
                    // column. The code always comes from StringUtil.getColumnCode and is
                    // lowercased, while a non-blank header keeps its case as the display name.
                    name = "列" + (i + 1);
                }
                code = StringUtil.getColumnCode(code, i);
                Cell cell = new Cell(code.toLowerCase(), name);
                cell.setDataType(Cell.DATATYPE_UNKNOWN);
                chead[i] = cell;
                i++;
            }
            return chead;
        } catch (IOException e) {
            throw new DataException(e.getMessage());
        }
    }

    public static void main(String[] args) {
        try {
            DataReader csv = new CSVReader("/Users/demo/Documents/csvtest.csv");
            System.out.println(csv.preview().toString());
            csv = new CSVReader("/Users/demo/Documents/测试.csv", "utf-8", ',');
            System.out.println(csv.preview().toString());
            System.out.println(Integer.toHexString(8814));

        } catch (Exception e) {
        	log.error("error",e);
            e.printStackTrace();
        }
    }

    @Override
    protected Object[] readRecordDiff() throws DataException {
        try {
            if (!reader.readRecord())
                return null;
            Cell[] head = getHead();
            Object[] values = new Object[head.length];
            // Read once per record; VARCHAR values longer than this are cut to this many
            // characters.
            int maxRowLength = Integer.valueOf(StringUtil.getProperty("EXCEL_MAX_ROW_LENTH"));
            for (int i = 0; i < head.length; i++) {
                values[i] = reader.get(i);
                if (values[i] != null && values[i].toString().trim().equals("")) {
                    values[i] = null;
                }

                int dataType = head[i].getDataType();

                // A column still typed UNKNOWN, because types were not explored, is classified per
                // value, so the same column can be handled as text in one row and as a number in
                // another.
                if (dataType == Cell.DATATYPE_UNKNOWN && values[i] != null) {
                    dataType = StringUtil.exploreDataType(values[i].toString());
                }
                if (dataType == Cell.DATATYPE_VARCHAR) {
                    if (values[i] != null && values[i].toString().length() > maxRowLength) {
                        values[i] = values[i].toString().substring(0, maxRowLength);
                    }

                    // In text values the two markers become a double quote and a comma; in numeric
                    // values the second marker is removed instead.
                    if (values[i] != null && values[i].toString().contains("@#.#@")) {
                        values[i] = values[i].toString().replace("@#.#@", "\"");
                    }
                    if (values[i] != null && values[i].toString().contains("#@.@#")) {
                        values[i] = values[i].toString().replace("#@.@#", ",");
                    }

                } else if (dataType == Cell.DATATYPE_INTEGER || dataType == Cell.DATATYPE_DOUBLE) {
                    if (values[i] != null && values[i].toString().contains("#@.@#")) {
                        values[i] = values[i].toString().replace("#@.@#", "");
                    }
                    // The numeric rewrites run in order and each yields a Double: 12.5% becomes
                    // 0.125, 3/4 becomes 0.75 (only the first two parts of the split are used),
                    // and a leading ¥, $ or ? is dropped, so $12 becomes 12.0. Text that does not
                    // parse throws NumberFormatException, which is not caught here.
                    if (values[i] != null && values[i].toString().endsWith("%")) {
                        String subStr = values[i].toString().substring(0, values[i].toString().length() - 1);
                        double doubleValue = Double.valueOf(subStr);
                        double doubleItem = doubleValue / 100;
                        values[i] = doubleItem;
                    }

                    if (values[i] != null && values[i].toString().contains("/")) {
                        String[] splits = values[i].toString().split("/");
                        double left = Double.valueOf(splits[0]);
                        double right = Double.valueOf(splits[1]);
                        double doubleValue = left / right;
                        values[i] = doubleValue;
                    }

                    if (values[i] != null && (values[i].toString().startsWith("¥") || values[i].toString().startsWith("$") || values[i].toString().startsWith("?") )) {
                        String subStr = values[i].toString().substring(1);
                        double doubleValue = Double.valueOf(subStr);
                        values[i] = doubleValue;
                    }
                }
            }
            return values;
        } catch (IOException e) {
            // Only the IOException message is kept in the DataException.
            throw new DataException(e.getMessage());
        }
    }

    @Override
    public void close() {
        // Closes the underlying CsvReader along with the file or stream it reads.
        reader.close();
    }

}
