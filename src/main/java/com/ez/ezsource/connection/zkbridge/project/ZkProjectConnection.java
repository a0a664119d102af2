package com.ez.ezsource.connection.zkbridge.project;

import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezsource.connection.EZSourceRemoteConnectionListener;

import java.util.List;
import java.util.UUID;

/**
 * The projects and their databases, as a connection sees them.
 * 
 * @see ZkProjectConnectionFactory
 */
public interface ZkProjectConnection {

	void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener);

	void removeListener(EZSourceRemoteConnectionListener listener);

	ZkProjectInfo getProject(String name);

	ZkProjectInfo getProject(UUID id);

	List<ZkProjectInfo> getProjects();

	DatabaseInfo getDatabaseInfo(UUID id);
}
