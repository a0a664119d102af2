/*
 * A ZkProjectConnection that does nothing: lifecycle calls and listener changes have no effect,
 * and every lookup comes back empty. Lookups for a single project or database info return null,
 * and the project list is an empty list.
 */
package com.ez.ezsource.connection.zkbridge.project;

import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezdao.impl.Lifecycle;
import com.ez.ezsource.connection.EZSourceRemoteConnectionListener;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Null implementation
 *
 */
public class ZkProjectConnectionNull implements ZkProjectConnection, Lifecycle {

    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Vendor\n" + "5737-B16\n" + "\ufffd\ufffd Copyright Example Vendor Inc. 2003, 2016.\n"
                    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
                    + "restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";

    ZkProjectConnectionNull() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void uninitialize() {
    }

    @Override
    public void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener) {
    }

    @Override
    public void removeListener(EZSourceRemoteConnectionListener listener) {
    }

    @Override
    public ZkProjectInfo getProject(String name) {
        return null;
    }

    @Override
    public List<ZkProjectInfo> getProjects() {
        // Collections.emptyList is immutable, so a caller that tries to add to the result gets
        // UnsupportedOperationException, unlike the fresh LinkedList from the real connection.
        return Collections.emptyList();
    }

    @Override
    public DatabaseInfo getDatabaseInfo(UUID id) {
        return null;
    }

    @Override
    public ZkProjectInfo getProject(UUID id) {
        return null;
    }
}
