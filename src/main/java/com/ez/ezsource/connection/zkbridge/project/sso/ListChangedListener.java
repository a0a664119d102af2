/*
 * Callback that is notified through listChanged with a ChangeEvent.
 */
package com.ez.ezsource.connection.zkbridge.project.sso;

public interface ListChangedListener {

	void listChanged(ChangeEvent event);
}
