/*
 * Writes the cell text of one Excel sheet into a CSV file under a configured directory beneath the
 * classpath root, and lists the CSV files made for a workbook. An instance is bound to one
 * workbook file. init must run before print, println, close or a non-trivial isEmpty, because it
 * creates the file and opens the writer they share. print(String) strips commas and whitespace and
 * rewrites dates. Callers add separators with print(char) and row ends with println. fetchCSVList
 * finds files in the same directory by name prefix, ordered by name.
 */
package com.mj.dsl.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description 将excel文件转化为csv查看
 */
public class ExcelsUtil {
    private File xlxsFile;
    private File csvFile;
    private String excelName;
    private BufferedWriter bufferedWriter;
    private FileOutputStream fos;
    private OutputStreamWriter osw;

    public ExcelsUtil(File target) {
        this.xlxsFile = target;
        String fileName = target.getName();
        excelName = fileName.substring(0, fileName.length() - "".length());
    }

    public String init(String sheetName) {

        // The directory is the classpath root path plus the EXCEL_TO_CSV_PATH property, built the
        // same way as in fetchCSVList so the two agree.
        String path = MessageUtil.class.getClassLoader().getResource("").getPath()
                + StringUtil.getProperty("EXCEL_TO_CSV_PATH");
        File filePath = new File(path);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        // The file name is the workbook name, an underscore, the sheet name and ".csv"; the
        // returned absolute path points to it.
        csvFile = new File(path + excelName + "_" + sheetName + ".csv");
        if (!csvFile.exists()) {
            try {
                csvFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The charset comes from StringUtil.codeString for the file path.
            String code = StringUtil.codeString(csvFile.getAbsolutePath());
            // The stream opens in append mode, so calling init again for the same sheet adds rows
            // after the existing ones.
            fos = new FileOutputStream(csvFile, true);
            osw = new OutputStreamWriter(fos, code);
            bufferedWriter = new BufferedWriter(osw);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return csvFile.getAbsolutePath();
    }

    public boolean isEmpty() {
        // The length is read from disk, so text still held in the buffered writer does not count
        // until it is flushed or closed.
        if (null == csvFile || csvFile.length() == 0) {
            return true;
        }
        return false;
    }

    public void print(String str) {

        try {
            // Commas are removed so a cell value cannot spill into extra CSV columns.
            if (str != null && str.contains(",")) {
                str = str.replace(",", "");
            }
            // 去掉空格
            str = StringUtil.filterWhiteSpace(str);

            int dataType = StringUtil.exploreDataType(str);
            // 4 表示日期类型
            if (dataType == Constants.DATA_TYPE_TIME) {
                // Values that StringUtil.exploreDataType reports as a date are rewritten by
                // DateUtil.dateAdapter before writing.
                str = DateUtil.dateAdapter(str);
            }
            this.bufferedWriter.write(str.toCharArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void print(char c) {

        try {
            bufferedWriter.write(c);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void println() {
        try {
            bufferedWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            // Closing proceeds from the outer writer inward: the buffered writer, then the stream
            // writer, then the file stream.
            this.bufferedWriter.close();
            osw.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取csv文件名
     */
    public static List<String> fetchCSVList(String excelName) {

        List<String> csvList = new ArrayList<String>();

        // The prefix runs from after the last '/' up to and including "_temp_"; for
        // "/up/a_temp_1.xlsx" the bounds are 4 and 11, giving "a_temp_".
        excelName = excelName.substring(excelName.lastIndexOf("/") + 1,
                excelName.lastIndexOf("_temp_") + 6);

        String path = MessageUtil.class.getClassLoader().getResource("").getPath()
                + StringUtil.getProperty("EXCEL_TO_CSV_PATH");
        File csvDir = new File(path);
        if (!csvDir.exists()) {
            return csvList;
        }
        File[] fileList = csvDir.listFiles();
        if (null == fileList)
            return csvList;
        // 与预览时的顺序一致（按名称）
        Arrays.sort(fileList);
        for (File file : fileList) {
            String fileName = file.getName();
            // Matches are returned as full paths built from the directory path and the file name.
            if (fileName.startsWith(excelName)) {
                csvList.add(path + fileName);
            }
        }
        return csvList;

    }

    public static void main(String[] args) {
        String fileName = "gongshserwe.xlsx";
        System.out.println(fileName.substring(0, fileName.length() - "".length()));

    }
}
