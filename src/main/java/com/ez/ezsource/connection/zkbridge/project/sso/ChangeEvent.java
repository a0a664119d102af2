/*
 * Describes a change sent to list listeners: either the whole project list changed (LIST) or one
 * project's state changed (PROJECT_STATE), in which case it carries the project name and the new
 * state as text.
 */
package com.ez.ezsource.connection.zkbridge.project.sso;

public class ChangeEvent {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5737-B16\n" + "\ufffd\ufffd Copyright IBM Corp. 2003, 2019.\n" + "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.";

	private ChangeEventType type;

	private String newState;

	private String project;

	public static enum ChangeEventType {
		LIST, PROJECT_STATE;
	}

	public ChangeEvent(String project, String state) {
		this.type = ChangeEventType.PROJECT_STATE;
		this.project = project;
		newState = state;
	}

	/**
	 * Leaves project and newState null, so passing PROJECT_STATE here gives an event with no
	 * project or state.
	 */
	public ChangeEvent(ChangeEventType type) {
		this.type = type;
	}

	public ChangeEventType getType() {
		return type;
	}

	public String getNewState() {
		return newState;
	}

	public String getProject() {
		return project;
	}

}
