/*
 * Maps filter operator names to fixed integer codes, which have gaps (1, 2, 7 to 12, 17, 18).
 * getOperator(int) finds the constant for a code, getOperator(String) matches the exact constant
 * name (e.g. "eq" gives 1), and either throws RuntimeException when nothing matches.
 */
package com.mj.dsl.util;

public enum Operate {
	
	eq(1),

	neq(2),

	in(7),

	not_in(8),

	gt(9),

	gte(10),

	lt(11),

	lte(12),

	is_null(17),

	not_null(18);
	
	private int operator;
	
	Operate(int operator){
		this.operator = operator;
	}
	
	public int getOperator(){
		return this.operator;
	}
	
	public static Operate getOperator(int operator){
		for (Operate op : Operate.values()) {
			if (op.getOperator() == operator) {
				return op;
			}
		}
		throw new RuntimeException("no enum of Operator found by {" + operator + "}");
	}
	
	public static int getOperator(String operator){
		for (Operate op : Operate.values()) {
			if (operator.equals(String.valueOf(op))) {
				return op.getOperator();
			}
		}
		throw new RuntimeException("no enum of Operator found by {" + operator + "}");
	}
	
	public static void main(String[] args){
		System.out.println("op = "+Operate.getOperator("eq"));
	}

}
