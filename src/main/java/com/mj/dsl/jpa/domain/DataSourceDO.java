/*
 * JPA entity for table mj_ds, one data source of a project. It holds the dbType code, the owner
 * uid, a creation time, the isDel and isSuccess flags, and two large text fields, configInfo and
 * mapTable. dataSourceId is generated by the database on insert, so it is null on a new instance
 * until the row is saved. Every other field is boxed with no initializer and stays null until set.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The database connected to a project; configInfo holds the encoded connection settings.
 */
@Entity
@Table(name = "mj_ds")
public class DataSourceDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer dataSourceId;

    @Lob
    private String configInfo;

    private Integer ctime;

    private Integer dbType;

    private Integer isDel;

    private Integer isSuccess;

    @Lob
    private String mapTable;

    private Integer projectId;

    private Integer uid;

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    public Integer getCtime() {
        return ctime;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    /**
     * Spelled getdbType and setdbType; JPA maps the field dbType directly through field access,
     * and bean tools derive the same property name dbType from this spelling.
     */
    public Integer getdbType() {
        return dbType;
    }

    public void setdbType(Integer dbType) {
        this.dbType = dbType;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public Integer getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Integer isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMapTable() {
        return mapTable;
    }

    public void setMapTable(String mapTable) {
        this.mapTable = mapTable;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }
}
