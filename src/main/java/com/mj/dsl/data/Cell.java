/*
 * Serializable column descriptor used in a CellSet head: besides the two strings it keeps a
 * data-type code taken from the DATATYPE_ constants and an isPrimay int that is set through
 * setIsPrimay.
 */
package com.mj.dsl.data;

import java.io.Serializable;

/**
 * One column of a data set: key is the column code, value its display name.
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DATATYPE_UNKNOWN = -1;

	public static final int DATATYPE_VARCHAR = 1;

	public static final int DATATYPE_INTEGER = 2;

	public static final int DATATYPE_DOUBLE = 3;

	public static final int DATATYPE_DATETIME = 4;

	private String key;

	private String value;

	/**
	 * Starts at DATATYPE_UNKNOWN (-1) because the constructor sets only key and value, so a cell
	 * reads unknown until setDataType is called.
	 */
	private int dataType = DATATYPE_UNKNOWN;

	private int isPrimay;

	public Cell(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setIsPrimay(int isPrimay) {
		this.isPrimay = isPrimay;
	}
}
