/*
 * Copies every table of one database into another. transfer lists the source tables, has the
 * writer platform's DataWriter create each target table from the source column definitions, then
 * loads the whole table with select * and inserts it through DBUtil in batches, using an insert
 * statement built from the first row's keys. useJdbcTemplate is a separate batch-insert timing
 * routine that uses the injected JdbcTemplate and the size and count fields.
 */
package com.mj.dsl.data;

import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.util.DBUtil;
import com.mj.dsl.util.Platform;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * db导入数据库
 *
 */
public class DBTransfer {

    private static Logger log = LoggerFactory.getLogger(DBTransfer.class);


    /**
     * Used only by useJdbcTemplate; transfer opens its connections from the data source
     * descriptors.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Batch size for both insert loops: a batch is sent when the running row index is a multiple
     * of count.
     */
    private int count = 5000;

    private int size = 100000;

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void transfer(DsInfoDto readerDs, DsInfoDto writerDs) throws Exception {
        long start = System.currentTimeMillis();
        log.info("++++start transfer ++++++");
        SqlExecutor readerExecutor = new SqlExecutor(readerDs);
        DataWriter writer = Platform.getPlatform(writerDs.getDbType()).getWriter(writerDs);
        DBUtil util = new DBUtil(writerDs);
        try {
            List<String> tableNames = readerExecutor.getMetaTables();

            for (String table : tableNames) {
                log.info("++++create and insert tableName:" + table + "  ++++");
                List<ColumnDef> defs = readerExecutor.getColumnDef(table);
                Cell[] heads = new Cell[defs.size()];
                int index = 0;
                for (ColumnDef def : defs) {
                    Cell cell = new Cell(def.getCode(), def.getName());
                    cell.setDataType(def.getDataType());
                    cell.setIsPrimay(def.getIsPrimary());
                    heads[index++] = cell;
                }
                // The table is created before the source rows are read, so a source table with no
                // rows still gets an empty target table; the continue below skips only the
                // inserts.
                writer.createTable(heads, table);

                List<Map<String, Object>> datas = readerExecutor.execute("select * from `" + table + "`", -1);
                if (datas.size() == 0) continue;
                Map<String, Object> headers = datas.get(0);
                // Column names and placeholders follow the first row's key order, and every row is
                // copied in its own entry order, so all rows must iterate their keys in that same
                // order.
                String insertSql = getInsertPreSql(table, headers);
                // One DBUtil is shared by all tables. A new insert statement is prepared per table,
                // and the connection is closed after the last table, or when a table fails.
                util.initStatement(insertSql);
                List<Object[]> data = new ArrayList<>(1000);
                int i = 0;
                for (Map<String, Object> kvs : datas) {
                    int j = 0;
                    Object[] value = new Object[headers.size()];
                    for (Map.Entry<String, Object> kv : kvs.entrySet()) {
                        value[j++] = kv.getValue();
                    }
                    data.add(value);

                    // The check uses the index before it is incremented, so the first batch holds
                    // only row 0 and each later batch holds count rows: with count 5000, batches
                    // go out after rows 0, 5000 and 10000.
                    if (i++ % count == 0) {
                        util.addBatch(data);
                        data.clear();
                    }
                }
                // Sends the rows left after the last full batch; for 12000 rows that is rows 10001
                // to 11999.
                if (data.size() > 0) {
                    util.addBatch(data);
                    data.clear();
                }
            }
        } finally {
            util.closeConnection();
        }
        log.info("++++end transfer ++++");

        log.info("++++db transfer cost:" + (System.currentTimeMillis() - start) + "ms  ++++");
    }

    /**
     * Builds, for example, insert into t(a,b) values (?,?), with one placeholder per key in key
     * order. Each loop leaves a trailing comma that the deletes strip, so heads must hold at least
     * one key; with none, the placeholder delete starts at -1 and throws
     * StringIndexOutOfBoundsException.
     */
    private String getInsertPreSql(String tableName, Map<String, Object> heads) {

        StringBuffer insert = new StringBuffer();
        StringBuffer placeholders = new StringBuffer();
        insert.append("insert into ").append(tableName).append("(");
        for (String col : heads.keySet()) {
            placeholders.append("?,");
            insert.append(col).append(",");
        }
        insert.delete(insert.length() - 1, insert.length());
        placeholders.delete(placeholders.length() - 1, placeholders.length());
        insert.append(") values (").append(placeholders.toString()).append(")");

        String insertPreSql = insert.toString();
        log.info("insert sql:" + insertPreSql);
        return insertPreSql;
    }


    /**
     * Inserts size generated rows into bathc_test1 through jdbcTemplate, using the same batching
     * rule as transfer. jdbcTemplate must be set through setJdbcTemplate first.
     */
    public void useJdbcTemplate() throws SQLException {

        String sql = "insert into bathc_test1(id,name,value,date1) values(?,?,?,?)";

        System.out.println("####start  jdbc template      ######");
        List<Object[]> data = new ArrayList<>(1000);
        long start = System.currentTimeMillis();
        for (int i = 0; i < size; i++) {
            Object[] value = new Object[4];
            value[0] = i;
            value[1] = "bathc_test1_" + i;
            value[2] = Math.random();
            value[3] = new Date();
            data.add(value);
            if (i % count == 0) {
                jdbcTemplate.batchUpdate(sql, data);
                data.clear();
            }
        }
        if (data.size() > 0) {
            jdbcTemplate.batchUpdate(sql, data);
            data.clear();
        }

        System.out.println("####use jdbc template cost    ######" + (System.currentTimeMillis() - start));

    }

}
