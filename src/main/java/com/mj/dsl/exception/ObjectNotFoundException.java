/*
 * Checked exception holding the missing object's Long id; getMessage shows it in braces, or null
 * if none was given.
 */
package com.mj.dsl.exception;

public class ObjectNotFoundException extends Exception {
	private Long objectId;

	private static final long serialVersionUID = -1190570225425907498L;
	
	public ObjectNotFoundException(Long objectId) {
		this.objectId = objectId;
	}
	
	@Override
	public String getMessage() {
		return "对象不存在{"+objectId+"}";
	}
}
