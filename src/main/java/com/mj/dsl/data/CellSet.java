/*
 * Serializable data set in which head lists the columns and each Object[] row keeps its values in
 * head order. Rows arrive one at a time through addData, which builds the list on first use, or
 * all at once through setData. Alongside the rows it carries the chart's CellConfig, two text
 * fields, clustered rows keyed by Integer, and lists of Double and String results.
 */
package com.mj.dsl.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A data set: the head cells and the rows, one Object[] per row in head order. data stays null
 * until a row is added.
 */
public class CellSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private Cell[] head;

	private List<Object[]> data;

	private CellConfig conf;

	private String desc;

	private String relation;

	private Map<Integer, List<Object[]>> clusterData;

	private List<Double> predicateList;

	private List<String> dataAnalysisList;

	/**
	 * A set that never received a row keeps data null, so callers of getData must handle null
	 * rather than an empty list; a null row is appended like any other.
	 */
	public void addData(Object[] row) {
		if (data == null) {
			data = new ArrayList<Object[]>();
		}
		data.add(row);
	}

	public Cell[] getHead() {
		return head;
	}

	public void setHead(Cell[] head) {
		this.head = head;
	}

	public List<Object[]> getData() {
		return data;
	}

	/**
	 * Replaces the list itself, so a later addData appends to the list passed in here.
	 */
	public void setData(List<Object[]> data) {
		this.data = data;
	}

	public CellConfig getConf() {
		return conf;
	}

	public void setConf(CellConfig conf) {
		this.conf = conf;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public Map<Integer, List<Object[]>> getClusterData() {
		return clusterData;
	}

	public void setClusterData(Map<Integer, List<Object[]>> clusterData) {
		this.clusterData = clusterData;
	}

	public List<Double> getPredicateList() {
		return predicateList;
	}

	public void setPredicateList(List<Double> predicateList) {
		this.predicateList = predicateList;
	}

	public List<String> getDataAnalysisList() {
		return dataAnalysisList;
	}

	public void setDataAnalysisList(List<String> dataAnalysisList) {
		this.dataAnalysisList = dataAnalysisList;
	}
}
