/*
 * Carries a chart between page and service by combining the ChartDO fields (chartId, boardId,
 * name, time, cType, delete flag, login and user ids, order, remark) with the ChartJsonDO fields
 * id, json and config. All fields are boxed or Strings and start null, so a partial request leaves
 * the missing fields null rather than 0.
 */
package com.mj.dsl.dto;

/**
 * Request/response carrier for a chart with its json row (id, json, config).
 */
public class ChartDto {
    private Integer chartId;

    private Integer boardId;

    private String chartName;

    private Integer ctime;

    private Integer cType;

    private Integer isDel;

    private Integer loginId;

    private Integer order;

    private String remark;

    private Integer uid;

    /**
     * Id of the json row, which is separate from chartId: ChartJsonDO keys its rows by its own
     * generated id and only points back to the chart through chartId.
     */
    private Integer id;

    private String json;

    private String config;

    public Integer getChartId() {
        return chartId;
    }

    public void setChartId(Integer chartId) {
        this.chartId = chartId;
    }

    public Integer getBoardId() {
        return boardId;
    }

    public void setBoardId(Integer boardId) {
        this.boardId = boardId;
    }

    public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public Integer getCtime() {
        return ctime;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    /**
     * Accessors are spelled getcType and setcType, as in ChartDO and CellConfig; bean tools derive
     * the property name cType from this spelling, so renaming them to getCType changes the
     * property name seen by serializers.
     */
    public Integer getcType() {
        return cType;
    }

    public void setcType(Integer cType) {
        this.cType = cType;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
