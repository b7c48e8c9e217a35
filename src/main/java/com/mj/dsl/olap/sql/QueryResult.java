/*
 * Only setSuccess can clear success, which starts as true. Code that fills errorMsg or errorLevel
 * must therefore also set success to false, or the result still reads as successful. The other
 * fields simply hold the chart name, the CellSet data, the JSON condition and the SQL text.
 */
package com.mj.dsl.olap.sql;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.CellSet;

import java.io.Serializable;

/**
 * The answer of a query or an analysis. A new result counts as successful until an error is set
 * on it.
 */
public class QueryResult implements Serializable {

	/**
	 * The fixed serialVersionUID lets a serialized result be read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean success = true;

	private String errorMsg;

	/**
	 * An int, so it reads 0 until it is set.
	 */
	private int errorLevel;

	private String chartName;

	private CellSet data;

	private JSONObject condition;

	private String sql;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getChartName() {
		return chartName;
	}

	public void setChartName(String chartName) {
		this.chartName = chartName;
	}

	public CellSet getData() {
		return data;
	}

	public void setData(CellSet data) {
		this.data = data;
	}

	public JSONObject getCondition() {
		return condition;
	}

	public void setCondition(JSONObject condition) {
		this.condition = condition;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
