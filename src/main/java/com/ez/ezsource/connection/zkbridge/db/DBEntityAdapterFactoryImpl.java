/*
 * Turns generic entities of type sqldb into DatabaseInfo connection descriptors by reading
 * connection fields from the entity's metadata object; other types pass through unchanged. create
 * dispatches on the type string. createDatabase reads each metadata field and picks the password
 * key by formatVersion. It then lets a JVM system property override the server type and feeds the
 * non-null values into a DatabaseInfoBuilder.
 */
package com.ez.ezsource.connection.zkbridge.db;

import com.ez.eclient.service.EntityAdapterFactory;
import com.ez.eclient.service.IGenericEntity;
import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezdao.api.DatabaseInfoBuilder;
import com.ez.json.tools.binding.Path;
import com.ibm.ad.internal.PasswordUtils;

import java.math.BigDecimal;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBEntityAdapterFactoryImpl implements EntityAdapterFactory {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2021.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
	private final static Logger L = LoggerFactory.getLogger(DBEntityAdapterFactoryImpl.class);
	public final static String DB_SERVER_TYPE_LEGACY = "EZ_JDBC_DRIVER";
	/**
	 * Read once when the class loads; when the EZ_JDBC_DRIVER system property is set, its value
	 * replaces the server type of every database entity built here, whatever the metadata says.
	 */
	final static String FORCED_DB_SERVER_TYPE = System.getProperty(DB_SERVER_TYPE_LEGACY);

	@Override
	public Object create(IGenericEntity entity, String type) {
		// Starts as the entity itself, so workspace, project and any other type return the input
		// object unchanged; only sqldb replaces it.
		Object ne = entity;
		switch (type) {
		case "sqldb":
			ne = createDatabase(entity);
			break;
		case "workspace":
			L.error("type unsupported! {}", type);
			break;
		case "project":
			L.error("type unsupported! {}", type);
			break;
		default:
			break;
		}
		return ne;
	}

	protected DatabaseInfo createDatabase(IGenericEntity entity) {
		final Object data = entity.getData();
		// Each lookup reads a dotted path under the metadata object of the entity data; a null
		// result skips the matching optional setter below.
		String instance = (String) Path.getObject(data, "metadata.instance", String.class, 0);
		String host = (String) Path.getObject(data, "metadata.host", String.class, 0);
		// Port is read as a BigDecimal and narrowed with intValue later, so 5000 becomes the int
		// 5000 and any fraction is dropped.
		BigDecimal port = (BigDecimal) Path.getObject(data, "metadata.port", BigDecimal.class, 0);
		String username = (String) Path.getObject(data, "metadata.username", String.class, 0);
		String serverType = (String) Path.getObject(data, "metadata.type", String.class, 0);
		String storageGroup = (String) Path.getObject(data, "metadata.storageGroup", String.class, 0);
		String nodeName = (String) Path.getObject(data, "metadata.name", String.class, 0);
		Boolean useTLS = (Boolean) Path.getObject(data, "metadata.useTLS", Boolean.class, 0);
		String password = "";
		String formatVersion = (String) Path.getObject(data, "metadata.formatVersion", String.class, 0);
		// Format version 1.0 keeps the password under the password key; any other version,
		// including a missing one, reads it from the spad key instead.
		if ("1.0".equals(formatVersion)) {
			password = (String) Path.getObject(data, "metadata.password", String.class, 0);
		} else {
			password = (String) Path.getObject(data, "metadata.spad", String.class, 0);
		}
		if (serverType == null) {
			L.warn("Server type not set.");
		}
		// The override runs after the null warning, so a forced type also fills in a missing
		// server type.
		if (FORCED_DB_SERVER_TYPE != null) {
			L.warn("Server type forced to {} by system property (overrides {})", FORCED_DB_SERVER_TYPE, serverType);
			serverType = FORCED_DB_SERVER_TYPE;
		}
		final DatabaseInfoBuilder b = DatabaseInfoBuilder.fromHost(serverType, host);
		// isTrue maps a null flag to false, so TLS is on only when useTLS is explicitly true.
		b.setUseTLS(BooleanUtils.isTrue(useTLS));
		// Node name is set even when null, unlike the optional fields below.
		b.setNodeName(nodeName);
		if (instance != null) {
			b.setInstance(instance);
		}
		if (port != null) {
			b.setPort(port.intValue());
		}
		if (username != null) {
			b.setUser(username);
		}
		// Only a non-empty stored password is decrypted; a null or empty value leaves the password
		// unset on the builder.
		if (password != null && password.length() > 0) {
			String decPasswd = PasswordUtils.decrypt(password);
			b.setPassword(decPasswd);
		} else {
			L.debug("Password not set (empty / null).");
		}
		if (storageGroup != null) {
			b.setStorageGroup(storageGroup);
		}
		return b.build();
	}
}
