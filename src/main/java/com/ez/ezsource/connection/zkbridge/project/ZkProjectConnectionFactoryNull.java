/*
 * Factory that needs no session or ZooKeeper access. create returns a ZkProjectConnectionNull that
 * is initialized before it is returned, and destroy uninitializes it through Lifecycle. The
 * factory's own initialize and uninitialize do nothing.
 */
package com.ez.ezsource.connection.zkbridge.project;

import com.ez.ezdao.impl.Lifecycle;

import org.apache.commons.configuration.Configuration;

/**
 * 
 * Null implementation {@link ZkProjectConnectionNull}
 */
public class ZkProjectConnectionFactoryNull implements ZkProjectConnectionFactory {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";

	@Override
	public ZkProjectConnection create(Configuration conf) {
		ZkProjectConnectionNull pc = new ZkProjectConnectionNull();
		pc.initialize();
		return pc;
	}

	@Override
	public void destroy(ZkProjectConnection pc) {
		// The cast throws ClassCastException if the connection does not implement Lifecycle.
		Lifecycle lc = (Lifecycle) pc;
		lc.uninitialize();
	}

	@Override
	public void initialize() {
		// nothing to do
	}

	@Override
	public void uninitialize() {
		// nothing to do
	}
}
