package com.ez.ezsource.connection.zkbridge.lock;

import java.util.UUID;

/**
 * Factory of the connections' project locks.
 * 
 * @see LockImplementation
 */
public interface LockImplementationFactory {

	LockImplementation create(String projectName, UUID projectId);

	void release(LockImplementation facade);

	void initialize();

	void uninitialize();
}
