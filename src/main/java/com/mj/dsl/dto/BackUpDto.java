/*
 * Carries one column's metadata between page and service: its data source, table and column names,
 * the display names nick and tnick, a type code, and the flags show, tshow, isDate and hasRef.
 * Every field is a boxed Integer or a String with no initializer, so anything the request leaves
 * out stays null. This differs from BackUpDO, whose show and tshow start at 1 and whose isDate and
 * hasRef start at 0, so a field absent here is null and does not take those values.
 */
package com.mj.dsl.dto;

/**
 * Request/response carrier for the metadata of one column.
 */
public class BackUpDto {
    private Integer id;

    private Integer dataSourceId;

    private String table;

    private String column;

    private String nick;

    private String tnick;

    /**
     * Null is a distinct state here, not the same as 0 or 1, so code reading it must check for
     * null before unboxing.
     */
    private Integer show;

    private Integer tshow;

    private Integer type;

    private Integer isDate;

    private Integer hasRef;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getTnick() {
        return tnick;
    }

    public void setTnick(String tnick) {
        this.tnick = tnick;
    }

    public Integer getShow() {
        return show;
    }

    public void setShow(Integer show) {
        this.show = show;
    }

    public Integer getTshow() {
        return tshow;
    }

    public void setTshow(Integer tshow) {
        this.tshow = tshow;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getIsDate() {
        return isDate;
    }

    public void setIsDate(Integer isDate) {
        this.isDate = isDate;
    }

    public Integer getHasRef() {
        return hasRef;
    }

    public void setHasRef(Integer hasRef) {
        this.hasRef = hasRef;
    }
}
