/*
 * Declares one operation that receives a servlet request and returns nothing.
 */
package edu.welvivo.its.tp.cas.util;

import javax.servlet.ServletRequest;

public interface LoginInterface {
	void login(ServletRequest request);
}
