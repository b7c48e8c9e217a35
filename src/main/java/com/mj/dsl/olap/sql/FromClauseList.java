package com.mj.dsl.olap.sql;

/**
 * The FROM part of a statement: tables, subqueries and the join words and conditions between
 * them, each one clause.
 */
public class FromClauseList extends ClauseList {

	private static final long serialVersionUID = 1L;

	public FromClauseList(boolean allowDups) {
		super(allowDups);
	}
}
