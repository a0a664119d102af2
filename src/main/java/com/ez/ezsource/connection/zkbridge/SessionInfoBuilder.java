/*
 * Builds a SessionInfo in one pass: newBuilder creates it with the session id, and each setter
 * writes one field and returns the builder for chaining. build hands the object over and drops the
 * builder's reference. After build, or on a builder made with the plain constructor, every setter
 * and build throws IllegalStateException.
 */
package com.ez.ezsource.connection.zkbridge;

import java.util.UUID;

public class SessionInfoBuilder {

	// @formatter:off
	public static final String COPYRIGHT =
	    "\n\nLicensed Materials - Property of Contoso\n" +
	    "5737-B16\n" +
	    "\ufffd\ufffd Copyright Contoso 2003, 2016.\n" +
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Contoso.\n\n";
	// @formatter:on

	SessionInfo si;

	public static SessionInfoBuilder newBuilder(UUID sessionId) {
		SessionInfoBuilder b = new SessionInfoBuilder();
		b.si = new SessionInfo(sessionId);
		return b;
	}

	/**
	 * Null is accepted and stored as is; none of the setters validates its value.
	 */
	public SessionInfoBuilder setApplicationId(Integer applicationId) {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		this.si.applicationId = applicationId;
		return this;
	}

	public SessionInfoBuilder setApplicationName(String applicationName) {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		this.si.applicationName = applicationName;
		return this;
	}

	public SessionInfoBuilder setHost(String host) {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		this.si.host = host;
		return this;
	}

	public SessionInfoBuilder setUsername(String username) {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		this.si.username = username;
		return this;
	}

	public SessionInfoBuilder setDomain(String domain) {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		this.si.domain = domain;
		return this;
	}

	/**
	 * Nulls the field before returning, so the built object cannot be changed through this builder
	 * later, and a second build throws.
	 */
	public SessionInfo build() {
		if (this.si == null) {
			throw new IllegalStateException("Already built");
		}
		SessionInfo si = this.si;
		this.si = null;
		return si;
	}
}
