/*
 * JPA entity for table mj_chart. A chart sits on a board through boardId and has a name, a cType
 * code, an order, a remark, user and login ids and an isDel flag. chartId is generated on insert
 * and is the value held in ChartJsonDO's chartId. Both sides store the link as a plain Integer, so
 * saving one entity never saves the other.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A chart of a board; its query and result live in ChartJsonDO.
 */
@Entity
@Table(name = "mj_chart")
public class ChartDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer chartId;

    private Integer boardId;

    private String chartName;

    private Integer ctime;

    private Integer cType;

    private Integer isDel;

    private Integer loginId;

    /**
     * order is an SQL reserved word, so the backticks quote it in every generated statement.
     */
    @Column(name = "`order`")
    private Integer order;

    private String remark;

    private Integer uid;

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
}
