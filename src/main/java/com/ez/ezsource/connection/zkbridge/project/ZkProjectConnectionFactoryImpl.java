/*
 * Makes ZooKeeper-backed project connections and keeps a session node for this application session
 * in ZooKeeper. initialize takes a session from the session factory and sends an asynchronous
 * existence check for the node named by the session id. The listener recreates that node, with a
 * JSON payload from JsonTemplate, when the check finds it missing or it is deleted. uninitialize
 * cancels the pending check and returns the session to the factory.
 */
package com.ez.ezsource.connection.zkbridge.project;

import com.ez.ezdao.impl.Lifecycle;
import com.ez.ezsource.connection.zkbridge.ProjectConnectionConfiguration;
import com.ez.ezsource.connection.zkbridge.SessionInfo;
import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkRequestEvent;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionFactory;
import com.ez.keeper.client.request.ZkCreatePathRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * ZkProjectConnectionFactory implementation
 * 
 * @see ZkProjectConnectionFactory
 */
public class ZkProjectConnectionFactoryImpl implements ZkProjectConnectionFactory {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2019.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
	private final static Logger L = LoggerFactory.getLogger(ZkProjectConnectionFactoryImpl.class);
	private final ZkSessionFactory sessionFactory;
	private final UUID environmentId;
	/**
	 * Taken from the configuration at construction; its session id names the session node and its
	 * data fills the node payload.
	 */
	private final SessionInfo si;
	private ZkSession session;
	/**
	 * Future of the pending existence check, kept so uninitialize can cancel it.
	 */
	private Future<ZkResult> sessionMappingCheck;
	private boolean initialized = false;
	/**
	 * Synchronizes the initialized checks in create, initialize and createSessionNode.
	 */
	private final Object GUARD = new Object();

	/**
	 * Constructor that accepts the following configuration:
	 * 
	 * <pre>
	 * {@code
	 * <configuration>
	 * 		<environmentId>   -- the environment uuid
	 * 		<sessionInfo>     -- the sessionInfo
	 * <configuration>
	 * }
	 * </pre>
	 * 
	 * 
	 */
	public ZkProjectConnectionFactoryImpl(ZkSessionFactory sessionFactory, Configuration conf) {
		if (sessionFactory == null) {
			throw new IllegalArgumentException("sessionFactory");
		}
		// An empty configuration is rejected before either property is read.
		if (conf == null || conf.isEmpty()) {
			throw new IllegalArgumentException("configuration");
		}
		this.sessionFactory = sessionFactory;
		// A missing property yields null and the matching check throws IllegalArgumentException; a
		// value of another type fails the cast with ClassCastException.
		si = (SessionInfo) conf.getProperty(ProjectConnectionConfiguration.SESSION_INFO);
		if (si == null) {
			throw new IllegalArgumentException("sessionInfo");
		}
		environmentId = (UUID) conf.getProperty(ProjectConnectionConfiguration.ENVIRONMENT_ID);
		if (environmentId == null) {
			throw new IllegalArgumentException("environmentId");
		}
	}

	@Override
	public ZkProjectConnection create(Configuration conf) {
		synchronized (GUARD) {
			if (!initialized) {
				throw new IllegalStateException("Not initialized.");
			}
		}
		// Each connection gets its own configuration and is initialized before it is returned;
		// destroy uninitializes it.
		ZkProjectConnectionImpl pc = new ZkProjectConnectionImpl(conf);
		pc.initialize();
		return pc;
	}

	@Override
	public void destroy(ZkProjectConnection pc) {
		// The cast throws ClassCastException for a connection that does not implement Lifecycle.
		Lifecycle lc = (Lifecycle) pc;
		lc.uninitialize();
	}

	@Override
	public void initialize() {
		synchronized (GUARD) {
			if (initialized) {
				throw new IllegalStateException("Already initialized.");
			}
		}
		// The session is taken outside GUARD; only the duplicate-initialize check is synchronized.
		session = sessionFactory.getSession();
		if (session == null) {
			throw new IllegalStateException("Can't get session.");
		}
		if (si != null) {
			// The check is sent before initialized is set, so a callback arriving earlier logs a
			// warning in createSessionNode but still recreates the node.
			initializeSessionMapping();
		}
		initialized = true;
	}

	@Override
	public void uninitialize() {
		if (initialized) {
			if (si != null) {
				uninitializeSessionMapping();
			}
			// Release failures are logged rather than thrown, so session and initialized are reset
			// afterwards either way.
			try {
				sessionFactory.release(session);
			} catch (Exception ex) {
				L.error("Can't release factory.", ex);
			}
			session = null;
			initialized = false;
		}
	}

	private void initializeSessionMapping() {
		try {
			final String node = JsonTemplate.getSessionMappingNode(si.getSessionId());
			// The Future is kept for cancellation; the node is recreated on a deletion event, or
			// when a stat or a successful result carries no data.
			sessionMappingCheck = session.executeAsync(new ZkNodeExistsRequest(node), new ZkEventListenerAdapter() {
				public void notifyNodeDeleted(ZkNodeEvent e) {
					L.warn("Session node deleted, try recreate...");
					createSessionNode();
				}

				public void notifyNodeStatAvailable(ZkNodeEvent e) {
					if (e.getData() == null) {
						L.warn("Session node doesn't exist, recreate...");
						createSessionNode();
					}
				}

				// A result with an error is ignored, so a failed check does not trigger
				// recreation.
				public void notifyRequestFinished(ZkRequestEvent e) {

					if (!e.hasError()) {
						if (e.getResult().getData() == null) {
							L.warn("Session node doesn't exist, recreate...");
							createSessionNode();
						}
					}
				}
			});
		} catch (Exception ex) {
			L.error("", ex);
		}
	}

	private void uninitializeSessionMapping() {
		if (sessionMappingCheck != null) {
			try {
				// cancel(false) does not interrupt a request already running; a false return only
				// logs a warning.
				if (!sessionMappingCheck.cancel(false)) {
					L.warn("Can't cancel session node recreation request.");
				}
			} catch (Exception ex) {
				L.error("", ex);
			}
		}
	}

	private void createSessionNode() {
		synchronized (GUARD) {
			if (!initialized) {
				L.warn("Not initialized.");
			}
		}
		// session is null after uninitialize, so a late callback sends nothing.
		if (session == null) {
			L.info("session is null; will not create any sessionNode.");
		} else {
			String node = JsonTemplate.getSessionMappingNode(si.getSessionId());
			// A null debug map leaves debug_info out of the payload; a null payload, which
			// JsonTemplate returns when serialization fails, skips the request.
			String data = JsonTemplate.getSessionNodePayload(environmentId, si, null);
			if (data != null) {
				try {
					// The empty listener ignores every callback, so the outcome of the creation is
					// not checked; only an exception while submitting is logged.
					session.executeAsync(new ZkCreatePathRequest(node, data, true, false),
							new ZkEventListenerAdapter() {
					});
					L.warn("Session node recreation request sent.");
				} catch (Exception ex) {
					L.error("Can't create {}", node, ex);
				}
			}
		}
	}
}
