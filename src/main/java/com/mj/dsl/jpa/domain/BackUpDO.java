/*
 * JPA entity for table mj_backup, one row per column of a data-source table. The database assigns
 * id on insert, and each field maps to the column of the same name. Three names are quoted with
 * backticks because they are SQL keywords.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One column of a table of a data source, with its display names and visibility.
 * Rows saved without show, tshow, isDate or hasRef get show and tshow 1, isDate and hasRef 0.
 */
@Entity
@Table(name = "mj_backup")
public class BackUpDO {
    /**
     * With IDENTITY, id stays null on a new instance until the provider inserts the row and reads
     * the generated key back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer dataSourceId;

    /**
     * Backticks quote the name because table is a reserved word in SQL; without the quoting, the
     * generated statements would not parse.
     */
    @Column(name = "`table`")
    private String table;

    /**
     * Quoted for the same reason as table, since column is also a reserved word.
     */
    @Column(name = "`column`")
    private String column;

    private String nick;

    private String tnick;

    /**
     * Quoted like table and column; the initializer gives objects built with new the value 1, and
     * a loaded row replaces it with the stored value.
     */
    @Column(name = "`show`")
    private Integer show = 1;

    private Integer tshow = 1;

    /**
     * Has no initializer, so unlike the four flags it stays null unless set.
     */
    private Integer type;

    private Integer isDate = 0;

    private Integer hasRef = 0;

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
