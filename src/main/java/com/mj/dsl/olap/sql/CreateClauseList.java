/*
 * Keeps a table name, a create-as flag and partition entries on top of ClauseList. Each
 * addPartition call appends one expression and type pair, and the entries stay in the order they
 * were added.
 */
package com.mj.dsl.olap.sql;

import java.util.ArrayList;
import java.util.List;

public class CreateClauseList extends ClauseList {

	private static final long serialVersionUID = 1L;
	
	private String tableName;
	
	private boolean createAs;
	    
	/**
	 * Stays null until the first addPartition call, so code that reads it must handle null when no
	 * partition was added.
	 */
	private List<PartitionExpr> partitions;
	    
	public void setCreateAs(boolean createAs) {
		this.createAs = createAs;
	}
    
    public void addPartition(String expr, String type) {
    	PartitionExpr ptExpr = new PartitionExpr(expr, type);
    	if (partitions == null) {
    		partitions = new ArrayList<PartitionExpr>();
    	}
    	partitions.add(ptExpr);
    }
    
    public void setTableName(String tableName) {
    	this.tableName = tableName;
    }
    
    public String getTableName() {
    	return tableName;
    }
      
    class PartitionExpr {
    	
    	private String expr;
    	
    	private String type;
    	
    	PartitionExpr(String expr, String type) {
    		this.expr = expr;
    		this.type = type;
    	}
    	
    	public String getPartitionStr() {
    		// Joins the expression and the type with two spaces; for example "dt" and "string"
    		// give "dt  string".
    		return expr + "  " + type;
    	}
    }
}
