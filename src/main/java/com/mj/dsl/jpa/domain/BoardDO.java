/*
 * JPA entity for table mj_board. A board belongs to a project through projectId and carries a
 * name, a description, flags for auto-update, report, booking and deletion, a sort position, a
 * creation time, and a loginId and uid. boardId is generated by the database on insert, and
 * averagelist is mapped as a large object for text longer than an ordinary string column.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A board of a project; isDel 1 marks a deleted board.
 */
@Entity
@Table(name = "mj_board")
public class BoardDO {
    /**
     * IDENTITY means boardId stays null on a new board until the insert runs and the generated key
     * is read back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer boardId;

    private String boardName;

    /**
     * A plain Integer, not a JPA relation, so nothing here checks that the project exists, and
     * loading a board does not load its project.
     */
    private Integer projectId;

    private String boardDescribe;

    private Integer isAutoupdate;

    private Integer needReport;

    private Integer ctime;

    private Integer isBooked;

    /**
     * The name boardOrder avoids the reserved word order, so it needs no backtick quoting, unlike
     * the order field of ChartDO.
     */
    private Integer boardOrder;

    /**
     * None of the Integer fields has an initializer, so unlike the flags of BackUpDO they start
     * null; a new board has isDel null, not 0, until it is set.
     */
    private Integer isDel;

    @Lob
    private String averagelist;

    private Integer loginId;

    private Integer uid;

    public Integer getBoardId() {
        return boardId;
    }

    public void setBoardId(Integer boardId) {
        this.boardId = boardId;
    }

    public String getBoardName() {
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getBoardDescribe() {
        return boardDescribe;
    }

    public void setBoardDescribe(String boardDescribe) {
        this.boardDescribe = boardDescribe;
    }

    public Integer getIsAutoupdate() {
        return isAutoupdate;
    }

    public void setIsAutoupdate(Integer isAutoupdate) {
        this.isAutoupdate = isAutoupdate;
    }

    public Integer getNeedReport() {
        return needReport;
    }

    public void setNeedReport(Integer needReport) {
        this.needReport = needReport;
    }

    public Integer getCtime() {
        return ctime;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    public Integer getIsBooked() {
        return isBooked;
    }

    public void setIsBooked(Integer isBooked) {
        this.isBooked = isBooked;
    }

    public Integer getBoardOrder() {
        return boardOrder;
    }

    public void setBoardOrder(Integer boardOrder) {
        this.boardOrder = boardOrder;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public String getAveragelist() {
        return averagelist;
    }

    public void setAveragelist(String averagelist) {
        this.averagelist = averagelist;
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }
}
