/*
 * Carries a data source row between page and service, with exactly the fields of DataSourceDO:
 * configInfo, creation time, dbType, the isDel and isSuccess flags, mapTable, projectId and uid.
 * All fields are boxed or Strings and start null.
 */
package com.mj.dsl.dto;

/**
 * Request/response carrier for a data source row.
 */
public class DataSourceDto {
    private Integer dataSourceId;

    private String configInfo;

    private Integer ctime;

    private Integer dbType;

    private Integer isDel;

    private Integer isSuccess;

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
     * Spelled getdbType and setdbType, matching DataSourceDO; bean tools still derive the property
     * name dbType from this, the same name that DsInfoDto's getDbType yields, so property-based
     * copying lines the classes up.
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
