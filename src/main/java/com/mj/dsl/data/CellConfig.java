/*
 * Serializable record of the chart a result belongs to: chartId, the cType code, and the dimension
 * and measure name lists.
 */
package com.mj.dsl.data;

import java.io.Serializable;
import java.util.List;

/**
 * The chart settings a query result was made for.
 */
public class CellConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer chartId;

	/**
	 * Primitive int, so it reads 0 until set, while chartId and both lists stay null.
	 */
	private int cType;

	private List<String> dimension;

	private List<String> measure;

	public Integer getChartId() {
		return chartId;
	}

	public void setChartId(Integer chartId) {
		this.chartId = chartId;
	}

	public int getcType() {
		return cType;
	}

	public void setcType(int cType) {
		this.cType = cType;
	}

	public List<String> getDimension() {
		return dimension;
	}

	public void setDimension(List<String> dimension) {
		this.dimension = dimension;
	}

	public List<String> getMeasure() {
		return measure;
	}

	public void setMeasure(List<String> measure) {
		this.measure = measure;
	}
}
