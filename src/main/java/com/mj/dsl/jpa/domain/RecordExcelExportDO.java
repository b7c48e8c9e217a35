/*
 * Maps mj_record_excel_export: the row is filled through setters and saved, and only the id, which
 * the database's identity column assigns on insert, can be read back.
 */
package com.mj.dsl.jpa.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One export of a chart to an Excel file.
 */
@Entity
@Table(name = "mj_record_excel_export")
public class RecordExcelExportDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer boardId;

    private Integer chartId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date datee;

    private Integer uid;

    public Integer getId() {
        return id;
    }

    public void setBoardId(Integer boardId) {
        this.boardId = boardId;
    }

    public void setChartId(Integer chartId) {
        this.chartId = chartId;
    }

    public void setDatee(Date datee) {
        this.datee = datee;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }
}
