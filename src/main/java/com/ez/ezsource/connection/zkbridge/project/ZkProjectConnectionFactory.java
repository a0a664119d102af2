/*
 * Makes a ZkProjectConnection from a Configuration and destroys it; the factory has its own
 * initialize and uninitialize.
 */
package com.ez.ezsource.connection.zkbridge.project;

import org.apache.commons.configuration.Configuration;

/**
 * Factory of ZkProjectConnection.
 * 
 * @see ZkProjectConnection
 */
public interface ZkProjectConnectionFactory {

	ZkProjectConnection create(Configuration conf);

	void destroy(ZkProjectConnection pc);

	void initialize();

	void uninitialize();
}
