/*
 * Creates ZkLockImplementation instances that all share one ZooKeeper session taken from a session
 * factory. initialize must run once before create or release and acquires that session.
 * uninitialize hands the session back and allows initialize to run again. release frees no lock:
 * it only logs a project whose lock is still held, at error level, or at trace level with a stack
 * trace when tracing is on.
 */
package com.ez.ezsource.connection.zkbridge.lock;

import com.ez.ezsource.connection.LockType;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionFactory;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zookeeper based factory for ZkLockImplementation.
 * 
 * @see ZkLockImplementation
 */
public class ZkLockImplementationFactory implements LockImplementationFactory {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
	private final static Logger L = LoggerFactory.getLogger(ZkLockImplementationFactory.class);
	private final ZkSessionFactory factory;
	private final UUID appSessionId;
	private final UUID environmentId;
	private final long lockAcquireWaitTimeout;
	/**
	 * Checked by create and release; set by initialize and cleared by uninitialize.
	 */
	private boolean init = false;
	private ZkSession session;

	public ZkLockImplementationFactory(ZkSessionFactory factory, UUID environmentId, UUID appSessionId,
			long lockAcquireWaitTimeout) {
		if (factory == null) {
			throw new IllegalArgumentException("factory");
		}
		if (environmentId == null) {
			throw new IllegalArgumentException("environmentId");
		}
		if (appSessionId == null) {
			throw new IllegalArgumentException("appSessionId");
		}
		this.factory = factory;
		this.environmentId = environmentId;
		this.appSessionId = appSessionId;
		this.lockAcquireWaitTimeout = lockAcquireWaitTimeout;
	}

	@Override
	public LockImplementation create(String projectName, UUID projectId) {
		if (!init) {
			throw new IllegalStateException("Not initialized.");
		}
		// Every instance made between initialize and uninitialize shares this session,
		// environment, application session id and default wait.
		return new ZkLockImplementation(session, projectName, environmentId, projectId, appSessionId,
				lockAcquireWaitTimeout);
	}

	@Override
	public void release(LockImplementation facade) {
		if (!init) {
			throw new IllegalStateException("Not initialized.");
		}
		if ((facade instanceof ZkLockImplementation) == false) {
			throw new IllegalArgumentException("Not a valid facade class.");
		}
		final LockType type = facade.getProjectLockType();
		if (type != LockType.None) {
			ZkLockImplementation zkf = (ZkLockImplementation) facade;
			if (L.isTraceEnabled()) {
				// The new exception is passed only to put the caller's stack trace in the log; it
				// is never thrown.
				L.trace("Project {}: residual lock {}.", zkf.getProjectName(), type, new RuntimeException());
			} else {
				L.error("Project {}: residual lock {}.", zkf.getProjectName(), type);
			}
		}
	}

	@Override
	public void initialize() {
		// A second initialize without uninitialize throws, so the session from the first call is
		// not replaced.
		if (init) {
			throw new IllegalStateException("Already initialized.");
		}
		session = factory.getSession();
		init = true;
	}

	@Override
	public void uninitialize() {
		// Calling this when not initialized does nothing.
		if (init) {
			try {
				factory.release(session);
			} finally {
				// Reset in finally so the factory returns to the uninitialized state even if
				// releasing the session throws.
				session = null;
				init = false;
			}
		}
	}

}
