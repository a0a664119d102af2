package com.ez.ezsource.connection.zkbridge.project;

/**
 * A project's state, as the Mainframe Projects service's check endpoint answers it.
 */
public enum ProjectState {
	UNKNOWN, EXISTS, NOT_EXISTS
}
