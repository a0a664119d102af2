/*
 * Holds one read/write lock per project in the ZooKeeper tree, at a path keyed by environment id
 * and project id. The ReadWriteLock object is created on the first acquire and reused by later
 * ones. It is dropped once a release reports no remaining hold. LockType values map to lock
 * states: Shared to Read, Exclusive to Write, None to None. openProject repoints the instance at
 * another project, but only a newly created lock object picks up the new path.
 */
package com.ez.ezsource.connection.zkbridge.lock;

import com.ez.ezsource.connection.LockType;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionImpl;
import com.ez.keeper.client.lock.LockState;
import com.ez.keeper.client.lock.ReadWriteLock;

import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock implementation using Zookeeper. Each project has a read / write lock
 * allocated the following way.
 * 
 * <pre>
 * <tt>
 * /ez/ad/environment/environment-{environment-id}
 * 	/synchro
 * 		/slock
 * 			/project-{project-id}
 * </tt>
 * </pre>
 * 
 * @see LockImplementation
 */
public class ZkLockImplementation implements LockImplementation {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
	/**
	 * Filled with the environment id and then the project id, each as a UUID string.
	 */
	public static final String LOCK_PATH_TPL = "/ez/ad/environment/environment-%s/synchro/slock/project-%s";
	private final static Logger L = LoggerFactory.getLogger(ZkLockImplementation.class);
	private final ZkSession session;
	private final UUID environmentId;
	private final UUID appSessionId;
	/**
	 * Default wait in milliseconds, used when acquireProjectLock is called without a timeout.
	 */
	private final long lockAcquireWaitTimeout;
	private String projectName;
	private UUID projectId;
	/**
	 * Null until the first acquire and again after a release that leaves state None;
	 * getProjectLockType treats null as None.
	 */
	private ReadWriteLock lock = null;

	/**
	 * Package-private, so instances come from the factory. projectName and projectId may be null
	 * here, but projectId must be set before any acquire, since the lock path is built from it.
	 */
	ZkLockImplementation(ZkSession session, String projectName, UUID environmentId, UUID projectId, UUID appSessionId,
			long lockAcquireWaitTimeout) {
		if (session == null) {
			throw new IllegalArgumentException("session");
		}
		if (environmentId == null) {
			throw new IllegalArgumentException("environmentId");
		}
		if (appSessionId == null) {
			throw new IllegalArgumentException("appSessionId");
		}
		this.session = session;
		this.projectName = projectName;
		this.environmentId = environmentId;
		this.projectId = projectId;
		this.appSessionId = appSessionId;
		this.lockAcquireWaitTimeout = lockAcquireWaitTimeout;
	}

	@Override
	public void openProject(String projectName, UUID projectId) {
		if (projectName == null) {
			throw new IllegalArgumentException("projectName");
		}
		if (projectId == null) {
			throw new IllegalArgumentException("projectId");
		}
		// Only the fields change; a lock object that already exists keeps the path of the earlier
		// project until a release brings it back to None.
		this.projectId = projectId;
		this.projectName = projectName;
	}

	@Override
	public void closeProject() {
		// nothing to do
	}

	@Override
	public boolean acquireProjectLock(LockType type, long lockTimeout) {
		return doAcquireProjectLock(type, lockTimeout);
	}

	@Override
	public boolean acquireProjectLock(LockType type) {
		// Passes null so doAcquireProjectLock falls back to lockAcquireWaitTimeout.
		return doAcquireProjectLock(type, null);
	}

	@Override
	public boolean releaseProjectLock() {
		// ok becomes true only after release returns, so the finally block can tell a thrown
		// exception from a normal return; the exception still reaches the caller.
		boolean ok = false;
		LockState state = null;
		L.info("Project {} (id: {}, envid: {}): releasing lock...", projectName, projectId, environmentId);
		try {
			state = lock.release();
			ok = true;
		} finally {
			if (ok) {
				// When release reports a state other than None, the lock object is kept and still
				// reports that state; only None discards it, so the next acquire builds a fresh
				// one.
				if (state == LockState.None) {
					lock = null;
				}
				L.info("Project {} (id: {}, envid: {}): lock released; new state: {}", projectName, projectId,
						environmentId, state);
			} else {
				L.info("Project {} (id: {}, envid: {}): lock NOT released.", projectName, projectId, environmentId);
			}
		}
		return ok;
	}

	@Override
	public LockType getProjectLockType() {
		if (lock == null) {
			return state2type(LockState.None);
		}
		return state2type(lock.getState());
	}

	String getProjectName() {
		return projectName;
	}

	/**
	 * Null maps to null; any state outside None, Read and Write throws.
	 */
	private LockType state2type(LockState state) {
		if (state == null) {
			return null;
		}
		if (state == LockState.None) {
			return LockType.None;
		}
		if (state == LockState.Read) {
			return LockType.Shared;
		}
		if (state == LockState.Write) {
			return LockType.Exclusive;
		}
		throw new RuntimeException("Unknown lock: " + state);
	}

	private LockState type2state(LockType type) {
		if (type == null) {
			return null;
		}
		if (type == LockType.None) {
			return LockState.None;
		}
		if (type == LockType.Shared) {
			return LockState.Read;
		}
		if (type == LockType.Exclusive) {
			return LockState.Write;
		}
		throw new RuntimeException("Unknown lock: " + type);
	}

	private boolean doAcquireProjectLock(LockType type, Long lockTimeout) {
		final LockState state = type2state(type);
		// Only Shared and Exclusive can be acquired; None or null throws IllegalArgumentException.
		if ((state == null) || (state == LockState.None)) {
			throw new IllegalArgumentException("type");
		}
		// The path is rebuilt on every call but is used only when a lock object has to be created.
		final String lockPath = String.format(LOCK_PATH_TPL, environmentId.toString(), projectId.toString());
		if (lockTimeout == null) {
			L.debug("Lock timeout not provided, using default.");
			lockTimeout = lockAcquireWaitTimeout;
		}
		if (lock == null) {
			// The cast requires the session to be a ZkSessionImpl; the attached map records the
			// name of the thread that first created the lock object.
			lock = new ReadWriteLock((ZkSessionImpl) session, appSessionId, lockPath, new HashMap<String, String>() {
				{
					put("threadName", Thread.currentThread().getName());
				}
			});
		}
		L.info("Project {} (id: {}, envid: {}): acquiring lock {}...", projectName, projectId, environmentId, state);
		L.info("Lock path: {}", lockPath);
		L.debug("Will wait for at most {}ms", lockTimeout);
		// Waits at most lockTimeout milliseconds; on a false result the lock object stays in place
		// for a later attempt.
		final boolean acquired = lock.acquire(state, lockTimeout);
		if (acquired) {
			L.info("Project {} (id: {}, envid: {}): acquired lock {}", projectName, projectId, environmentId, state);
		} else {
			L.info("Project {} (id: {}, envid: {}): lock {} FAILED", projectName, projectId, environmentId, state);
		}
		return acquired;
	}
}
