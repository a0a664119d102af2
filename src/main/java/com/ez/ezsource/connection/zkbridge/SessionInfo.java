package com.ez.ezsource.connection.zkbridge;

import java.util.UUID;

/**
 * The client application's session, as SessionInfoBuilder builds it. The caller puts it in the factory's
 * configuration under {@link ProjectConnectionConfiguration#SESSION_INFO}.
 */
public class SessionInfo {

	private final UUID sessionId;
	Integer applicationId;
	String applicationName;
	String host;
	String username;
	String domain;

	public SessionInfo(UUID sessionId) {
		this.sessionId = sessionId;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public Integer getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}
}
