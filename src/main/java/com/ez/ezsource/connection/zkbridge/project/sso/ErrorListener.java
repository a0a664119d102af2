/*
 * Callback that receives an ErrorEvent through its errorOccured method.
 */
package com.ez.ezsource.connection.zkbridge.project.sso;

public interface ErrorListener {

	void errorOccured(ErrorEvent event);
}
