package com.mj.dsl.olap.sql;

import com.mj.dsl.data.QueryConfig;

import java.io.Serializable;
import java.util.List;

/**
 * A query as sent by the page: dimensions D, measures M, filters F and the row limit L, with the
 * codes of the dimension and measure columns of the result.
 */
public class Query implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<QueryConfig> D;

	private List<QueryConfig> M;

	private List<QueryConfig> F;

	private String L;

	private List<String> dimension;

	private List<String> measure;

	public List<QueryConfig> getD() {
		return D;
	}

	public void setD(List<QueryConfig> d) {
		D = d;
	}

	public List<QueryConfig> getM() {
		return M;
	}

	public void setM(List<QueryConfig> m) {
		M = m;
	}

	public List<QueryConfig> getF() {
		return F;
	}

	public void setF(List<QueryConfig> f) {
		F = f;
	}

	public String getL() {
		return L;
	}

	public void setL(String l) {
		L = l;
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
