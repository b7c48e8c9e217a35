/*
 * Mutable holder for one board's fields, each read and written only through its own getter and
 * setter, with no checks, defaults or derived values. Every field is a boxed Integer or a String,
 * so a new instance has every field null. Callers must check for null before unboxing a field to
 * int.
 */
package com.mj.dsl.dto;

public class BoardDto {
    private Integer boardId;

    private String boardName;

    private Integer projectId;

    private String boardDescribe;

    /**
     * isAutoupdate, needReport, isBooked and isDel are Integers, not booleans, so any int value is
     * accepted; nothing here limits them to 0 or 1.
     */
    private Integer isAutoupdate;

    private Integer needReport;

    /**
     * Held as an Integer, so ctime is limited to the 32-bit signed int range.
     */
    private Integer ctime;

    private Integer isBooked;

    private Integer boardOrder;

    private Integer isDel;

    /**
     * Kept as an opaque String; nothing here parses it or checks its format.
     */
    private String averagelist;

    /**
     * loginId and uid are separate fields; setting one never changes the other.
     */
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
