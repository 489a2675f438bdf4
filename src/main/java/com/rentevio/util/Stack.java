/*
 * Last-in-first-out stack backed by an ArrayList whose end is the top. pop removes from that end,
 * and join lists the items from bottom to top.
 */
package com.rentevio.util;

import java.util.ArrayList;

/**
 * This class represents the Stack data type which is a Last-In-First-Out
 * data structure.
 *
 */
public class Stack {

	private ArrayList stack;

	/**
	 * Default constructor.
	 */
	public Stack() {
		this.stack = new ArrayList();
	}

	/** 
	 * Add an object to the end of the stack.
	 * 
	 * @param item - the object to be pushed to the end of the stack
	 */
	public void push(Object item) {
		this.stack.add(item);
	}

	/**
	 * Remove the last object from the stack.
	 * 
	 * @return the Object on the top of the stack or <code>null</code> if the stack is empty
	 */
	public Object pop() {
		// An empty stack yields null, which cannot be told apart from a null that was pushed.
		if (this.stack.size() > 0) {
			Object retObj = this.stack.get(this.stack.size() - 1);
			this.stack.remove(this.stack.size() - 1);
			return retObj;
		}
		return null;
	}

	/**
	 * Clear all objects from the stack.
	 */
	public void clear() {
		this.stack = new ArrayList();
	}
	
	public String join(String separator) {
		StringBuffer buf = new StringBuffer();
		boolean firstItem = true;
		// Bottom first: after push("a") and push("b"), join(",") gives "a,b". Every item must be
		// non-null, since toString is called on each.
		for (int i = 0; i < this.stack.size(); i++) {
			if (firstItem){
				firstItem = false;
			} else {
				buf.append(separator);
			}
			buf.append(this.stack.get(i).toString());
		}
		return buf.toString();
	}
}
