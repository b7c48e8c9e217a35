/*
 * One column read from database metadata: display name, code, a data-type code, a primary flag and
 * a position.
 */
package com.mj.dsl.dto;

/**
 * A column of a table as read from the database metadata.
 */
public class ColumnDef {
    private String name;

    private String code;

    /**
     * The three numeric fields are plain ints, so an unset value reads 0 rather than null and
     * cannot be told apart from a real 0.
     */
    private int dataType;

    private int isPrimary;

    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(int isPrimary) {
        this.isPrimary = isPrimary;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
