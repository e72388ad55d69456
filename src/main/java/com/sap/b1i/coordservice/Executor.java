/*
 * Callback contract: run() takes one Object, returns one, and may throw anything.
 */
package com.sap.b1i.coordservice;

interface Executor {
	public Object run(Object param) throws Throwable;
}
