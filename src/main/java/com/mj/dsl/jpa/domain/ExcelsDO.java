/*
 * Maps the mj_excels table. A row is filled through the setters and then saved, but only id, the
 * two names, isDel and colNameArr can be read back, while uid, projectId and ctime have setters
 * alone.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A stored sheet of an uploaded file: excelSheetName is its table, colNameArr its column names.
 */
@Entity
@Table(name = "mj_excels")
public class ExcelsDO {
    /**
     * Stays null on a new object until the database's identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer uid;

    private Integer projectId;

    private String excelScreenName;

    private String excelSheetName;

    private Integer ctime;

    private Integer isDel;

    @Lob
    private String colNameArr;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getExcelScreenName() {
        return excelScreenName;
    }

    public void setExcelScreenName(String excelScreenName) {
        this.excelScreenName = excelScreenName;
    }

    public String getExcelSheetName() {
        return excelSheetName;
    }

    public void setExcelSheetName(String excelSheetName) {
        this.excelSheetName = excelSheetName;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public String getColNameArr() {
        return colNameArr;
    }

    public void setColNameArr(String colNameArr) {
        this.colNameArr = colNameArr;
    }
}
