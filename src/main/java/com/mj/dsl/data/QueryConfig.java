package com.mj.dsl.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One dimension, measure or filter of a query, as sent by the page:
 * {"position":[db,table,column],"config":{...}}.
 */
public class QueryConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> position;

	private Map<String, String> config;

	public List<String> getPosition() {
		return position;
	}

	public void setPosition(List<String> position) {
		this.position = position;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
}
