/*
 * Maps mj_sql_history and is written through setters only. sqlId is a Long from the identity
 * column, though a setter lets a caller set it as well.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The SQL a chart was saved with.
 */
@Entity
@Table(name = "mj_sql_history")
public class SqlHistoryDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long sqlId;

    private Integer chartId;

    private Integer ctime;

    private Integer dataSourceId;

    /**
     * ORDER is an SQL keyword, so the backticks make the provider quote the column name.
     */
    @Column(name = "`order`")
    private Integer order;

    @Column(name = "`sql`")
    @Lob
    private String sql;

    private Integer isDel;

    public void setSqlId(Long sqlId) {
        this.sqlId = sqlId;
    }

    public void setChartId(Integer chartId) {
        this.chartId = chartId;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }
}
