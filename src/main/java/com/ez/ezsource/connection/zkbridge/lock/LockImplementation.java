/*
 * Lock of one connection on one project: a project is opened by name and id, then a LockType lock
 * is acquired, with or without a timeout, queried and released.
 */
package com.ez.ezsource.connection.zkbridge.lock;

import com.ez.ezsource.connection.LockType;

import java.util.UUID;

/**
 * The project lock of a connection.
 * 
 * @see LockImplementationFactory
 */
public interface LockImplementation {

	void openProject(String projectName, UUID projectId);

	void closeProject();

	boolean acquireProjectLock(LockType type, long lockTimeout);

	boolean acquireProjectLock(LockType type);

	boolean releaseProjectLock();

	LockType getProjectLockType();
}
