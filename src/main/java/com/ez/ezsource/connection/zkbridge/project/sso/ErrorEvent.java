/*
 * Event that hands an error listener the Throwable that occurred.
 */
package com.ez.ezsource.connection.zkbridge.project.sso;

public interface ErrorEvent {

	Throwable getError();
}
