/*
 * Hands out one project connection per thread and manages the factory's lifecycle around those
 * connections. The constructor merges the user configuration over the defaults and requires an
 * environment id, an instance id and an application id. initialize then optionally loads the
 * native auth library and fingerprint, and starts the project and lock factories. getCurrent binds
 * or reuses a connection on the calling thread and counts each use both on the connection and in
 * the factory; release undoes one use and closes the connection when its count hits zero.
 * uninitialize shuts down at once when nothing is in use; otherwise it enters Closing and lets the
 * last release or a timer finish the shutdown.
 */
package com.ez.ezsource.connection.zkbridge;

import com.ez.authentication.Authentication;
import com.ez.ezdao.impl.DataConnectionFactory;
import com.ez.ezsource.connection.ConnectionConfiguration;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionException;
import com.ez.ezsource.connection.EZSourceConnectionFactory;
import com.ez.ezsource.connection.EZSourceConnectionStateEvent;
import com.ez.ezsource.connection.EZSourceNotificationListener;
import com.ez.ezsource.connection.EZSourceRemoteConnectionListener;
import com.ez.ezsource.connection.ProjectMode;
import com.ez.ezsource.connection.zkbridge.lock.LockImplementationFactory;
import com.ez.ezsource.connection.zkbridge.lock.ZkLockImplementationFactory;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectConnectionFactory;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectConnectionFactoryImpl;
import com.ez.keeper.client.ZkSessionFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectConnectionFactory implements EZSourceConnectionFactory {

	// @formatter:off
	public static final String COPYRIGHT =
	    "\n\nLicensed Materials - Property of Contoso\n" +
	    "5737-B16\n" +
	    "\ufffd\ufffd Copyright Contoso 2003, 2019.\n" +
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Contoso.\n\n";
	// @formatter:on


    private static final Logger L = LoggerFactory.getLogger(ProjectConnectionFactory.class);


    /**
     * Base name of the native library; load() appends ".dll" to it, while System.loadLibrary
     * receives it bare.
     */
    public static final String DLL_NAME = "ntlmauth";
    public static final String SYSTEM_PROPERTY_EZSOURCE_LIBRARY_PATH = "EZSOURCE_LIBRARY_PATH";


    /**
     * The lifecycle runs one way, NotInitialized to Initialized, optionally to Closing, then to
     * Uninitialized; no path leads back, so a factory cannot be initialized twice.
     */
    private enum State {
        NotInitialized, Initialized, Closing, Uninitialized
    }

    /**
     * The connection bound to each thread; getCurrent fills it, and release clears it once that
     * connection's use count reaches zero.
     */
    final ThreadLocal<ProjectConnection> connection = new ThreadLocal<>();
    /**
     * Open connections keyed by session id, used to route notifyMessage and to notify connections
     * at shutdown.
     */
    final Map<String, ProjectConnection> openConnections = new HashMap<>();
    final Set<EZSourceRemoteConnectionListener> remoteListeners = new HashSet<EZSourceRemoteConnectionListener>();
    /**
     * A single dispatcher instance, attached to every connection created here and detached when
     * that connection is released.
     */
    final RemoteConnectionEventDispatcher eventDispatcher = new RemoteConnectionEventDispatcher();

    Configuration conf;
    /**
     * Counts getCurrent calls across all threads that have not yet been matched by release; it is
     * guarded by stateGuard and decides when shutdown may proceed. Example: two getCurrent calls
     * on one thread and one on another give 2, then 3; it must return to 0 before a Closing
     * factory can finish.
     */
    int usageCount = 0;
    private State state;
    private final Object stateGuard = new Object();
    final ZkProjectConnectionFactory projectConnFactory;
    final LockImplementationFactory lockFactory;

    final DataConnectionFactory dataConnFactory;
	UUID environmentId;

    String hfp;
    Integer application;
    UUID instanceSid;
    /**
     * Daemon timer created only when uninitialize has to postpone; whichever of release or
     * lateUnitialize completes the shutdown cancels and nulls it.
     */
    Timer closeTimer;
    private boolean fillPjInfo = true;

    /**
     * Throws IllegalArgumentException for a null argument or a missing environment id, and
     * IllegalStateException for a missing instanceSid or applicationId; fillProjectInfo is handed
     * to each ProjectConnection created later.
     */
    public ProjectConnectionFactory(ZkSessionFactory sessionFactory, Configuration userConf, boolean fillProjectInfo) {
        if (userConf == null) {
            throw new IllegalArgumentException("userConf may not be null.");
        }
        if (sessionFactory == null) {
            throw new IllegalArgumentException("sessionFactory may not be null.");
        }

        // Lookups search userConf first and fall back to the shared defaults, so a user value
        // overrides the default lock wait or mapping flag.
        CompositeConfiguration conf = new CompositeConfiguration();
        conf.addConfiguration(userConf);
        conf.addConfiguration(ProjectConnectionConfiguration.getInstance());

        // The environment id may be given either as a UUID or as its string form.
        try {
            // A value stored as a UUID object is taken directly; any other type makes the cast
            // throw, which is logged at trace and leaves the field null for the string attempt.
            this.environmentId = (UUID) conf.getProperty(ProjectConnectionConfiguration.ENVIRONMENT_ID);
        } catch (Exception ex) {
            L.trace("", ex);
        }
        if (this.environmentId == null) {
            try {
                // A null or malformed string makes UUID.fromString throw, which is caught below.
                // On success the parsed UUID is written back into the combined configuration
                // before the data factory is built from it.
                this.environmentId = UUID.fromString(conf.getString(ProjectConnectionConfiguration.ENVIRONMENT_ID));
                conf.setProperty(ProjectConnectionConfiguration.ENVIRONMENT_ID, this.environmentId);
            } catch (Exception ex) {
                L.trace("", ex);
            }
        }
        // Still null when neither form could be read, including when no layer holds the key at
        // all.
        if (this.environmentId == null) {
            throw new IllegalArgumentException("Configuration not set: " + ProjectConnectionConfiguration.ENVIRONMENT_ID);
        }


        dataConnFactory = new DataConnectionFactory(conf);

        this.conf = conf;

        // Uses the same two-step read as the environment id, but the parsed value is not written
        // back into the configuration.
        try {
            this.instanceSid = (UUID) this.conf.getProperty("instanceSid");
        } catch (Exception ex) {
            L.trace("",ex);
        }
        if (this.instanceSid == null) {
            try {
                this.instanceSid = UUID.fromString(this.conf.getString("instanceSid", null));
            } catch (Exception ex) {
                L.trace("",ex);
            }
        }
        if (this.instanceSid == null) {
            throw new IllegalStateException("Configuration property missing: instanceSid");
        }

        // The null default makes an absent key yield null rather than an exception.
        this.application = this.conf.getInteger("applicationId", null);
        if (this.application == null) {
            throw new IllegalStateException("Configuration property missing: applicationId");
        }

        projectConnFactory = new ZkProjectConnectionFactoryImpl(sessionFactory, this.conf);

        // Falls back to 60000 when neither layer gives a value; the amount is passed to the lock
        // factory unchanged.
        long lockWaitAmount = conf.getLong(ProjectConnectionConfiguration.LOCK_ACQUIRE_WAIT, ProjectConnectionConfiguration.LOCK_ACQUIRE_WAIT_DEFAULT_VALUE);
        lockFactory = new ZkLockImplementationFactory(sessionFactory, this.environmentId, this.instanceSid, lockWaitAmount);

        this.fillPjInfo = fillProjectInfo;

        state = State.NotInitialized;
    }

    public ProjectConnectionFactory(ZkSessionFactory zkSessionFactory, Configuration configuration) {
        this(zkSessionFactory, configuration, true);
    }

    /**
     * One-shot and guarded by stateGuard; any exception leaves the state at NotInitialized.
     * Example: a missing fingerprint throws before either sub-factory starts, while a failed lock
     * factory start first uninitializes the already started project factory and then lets the
     * exception propagate.
     */
    @Override
    public void initialize() {
        synchronized (stateGuard) {
            if (state != State.NotInitialized) {
                throw new IllegalStateException("Can't be initialized again.");
            }

            if (!this.conf.getBoolean("disableLicensing", false)) {
                String hfp = null;

                try {
                    // A failure to load the native library is only logged, so fingerprint
                    // retrieval is still attempted afterwards.
                    this.loadAuthDll(this.conf.getString("dll.location"));
                }
                catch (Throwable t) {
                    L.error("Can't load auth dll.");
                }

                try {
                    // When the HFP system property is set, it is used in place of computing the
                    // fingerprint.
                    hfp = System.getProperty("HFP");
                    if (hfp == null) {
                        Authentication auth = new Authentication();
                        hfp = auth.getFingerprint();
                    }
                }
                catch (Throwable ex) {
                    L.debug("Can't get fingerprint.", ex);
                    throw new RuntimeException("Can't get fingerprint.");
                }
                if (hfp == null) {
                    throw new RuntimeException("Can't get fingerprint.");
                }
                this.hfp = hfp;
            }

            this.projectConnFactory.initialize();
            // The flag tells the finally block whether the lock factory came up. If it did not,
            // the project factory is rolled back so nothing stays half started, and the original
            // exception still propagates.
            boolean lockFactoryInit = false;
            try {
                this.lockFactory.initialize();
                lockFactoryInit = true;
            }
            finally {
                if (!lockFactoryInit) {
                    try {
                        this.projectConnFactory.uninitialize();
                    } catch (Exception ex) {
                        L.error("", ex);
                    }
                }
            }
            // Set only after both sub-factories have started, so getCurrent cannot proceed before
            // then.
            this.state = State.Initialized;
            L.debug("New factory state: {}", this.state);
        }
    }

    /**
     * Shuts down immediately when usageCount is 0. Otherwise it tells each open connection to shut
     * down and moves to Closing, where getCurrent is refused but release still works. It also
     * schedules lateUnitialize after factoryShutdownConnectionWaitInterval milliseconds, 20000 by
     * default.
     */
    @Override
    public void uninitialize() {
        synchronized (stateGuard) {
            this.checkInitialized();
            if (this.usageCount == 0) {
                this.uninitializeInstance();
            }
            else {
                Long waitForConnTimeout = this.conf.getLong("factoryShutdownConnectionWaitInterval", 20000L);

                // Connections are still in use: notify them and postpone the shutdown.
                L.warn("Still active connections, maybe release() not called for them.");
                L.info("Notifying active connections to close...");
                synchronized (openConnections) {
                	L.warn("Still {} connections active.", openConnections.size());
                	for (ProjectConnection c : openConnections.values()) {
                		try {
                			c.notifyShutdown();
                		} catch (Exception ex) {
                			L.error("Unexpected error.", ex);
                		}
                	}
                }

                L.info("Factory destroy postponed.");
                this.state = State.Closing;
                L.debug("New factory state: {}", this.state);
                // A daemon timer thread, so a pending shutdown does not by itself keep the JVM
                // alive.
                this.closeTimer = new Timer("ConnCleanupTimer", true);
                this.closeTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        ProjectConnectionFactory.this.lateUnitialize();
                    }
                }, waitForConnTimeout);
            }
        }
    }

    /**
     * Reports true only once the factory is fully uninitialized; a factory still in Closing is not
     * closed.
     */
    @Override
    public boolean isClosed() {
        synchronized (this.stateGuard) {
            return (this.state == State.Uninitialized);
        }
    }

    @Override
    @Deprecated
    public void addListener(EZSourceNotificationListener listener) {
        // The listener is neither stored nor used; only an error is logged.
        L.error("DEPRECATED. Use ProjectConnection.addListener() instead.");
    }

    @Override
    @Deprecated
    public void removeListener(EZSourceNotificationListener listener) {
        L.error("DEPRECATED. Use ProjectConnection.removeListener() instead.");
    }

    @Override
    public synchronized void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener) {
        // The set ignores a listener added twice, so a single remove drops it completely.
        synchronized (this.remoteListeners) {
            this.remoteListeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(EZSourceRemoteConnectionListener listener) {
        synchronized (this.remoteListeners) {
            this.remoteListeners.remove(listener);
        }
    }

    @Override
    public EZSourceConnection createConnection(ConnectionConfiguration configuration) {
        // Environmental mode is rejected; any other mode is served by the same per-thread lookup
        // as getCurrent.
        if (configuration.getProjectMode().equals(ProjectMode.Environmental)) {
            throw new IllegalArgumentException("Project mode not supported: " + ProjectMode.Environmental);
        }
        return this.getCurrent(configuration);
    }

    @Override
    public EZSourceConnection getCurrent() {
        return this.getCurrent(null);
    }

    /**
     * Counts the use in the factory before any work, so a concurrent uninitialize sees it and
     * postpones, and takes the count back if creation fails. A thread that already holds a
     * connection just gets its usage raised. Otherwise a new connection is initialized, given the
     * dispatcher, has its session opened, is registered by session id, and only then is bound to
     * the thread.
     */
    private EZSourceConnection getCurrent(ConnectionConfiguration configuration) {
        this.checkInitialized();
        synchronized (this.stateGuard) {
            this.usageCount++;
        }
        try {
            ProjectConnection remote = this.connection.get();
            if (remote == null) {
                L.info("No connection associated to current thread, creating new one.");
                remote = new ProjectConnection(this.projectConnFactory, this.lockFactory, this.dataConnFactory, this.conf, fillPjInfo);
                remote.initialize();
                remote.addRemoteConnectionListener(this.eventDispatcher);
                remote.openSession();

                synchronized (this.stateGuard) {
                    this.openConnections.put(remote.getSessionId(), remote);
                }
                remote.increaseUsage();
                // Bound last, so a failure in any step above leaves the thread without a
                // connection and the next call starts over.
                this.connection.set(remote);
            }
            else {
            	L.info("A connection already associated to current thread.");
                remote.increaseUsage();
            }
        }
        catch (Exception ex) {
            // Undoes the earlier increment so a failed call does not block shutdown; exceptions of
            // other types are wrapped in EZSourceConnectionException.
            synchronized (this.stateGuard) {
                this.usageCount--;
            }
            if (ex instanceof EZSourceConnectionException) {
                throw ((EZSourceConnectionException) ex);
            }
            throw new EZSourceConnectionException(ex);
        }
        return this.connection.get();
    }

    /**
     * Releases one use of the calling thread's connection, found through the thread-local.
     * Example: after two getCurrent calls, the first release drops the connection count from 2 to
     * 1 and keeps the connection; the second drops it to 0 and closes it. Release is allowed in
     * Closing, so pending uses can drain.
     */
    @Override
    public void release(EZSourceConnection connection) {
        this.checkMayRelease();
        ProjectConnection remote = this.connection.get();
        if (remote == null) {
            throw new IllegalStateException("No EZSource connection associated to current thread; getCurrent() wasn't call before or "
                    + " release() called too many times.");
        }

        remote.decreaseUsage();
        if (remote.getUsageCount() == 0) {
            // Captured before closing, because the session id is the key needed to drop the entry
            // afterwards.
            String sessionId = remote.getSessionId();
            L.info("EZSource connection counter droped to 0, destroying...");
            // The thread is unbound before cleanup, so even if closing fails, the next getCurrent
            // creates a fresh connection.
            this.connection.remove();
            remote.removeListener(this.eventDispatcher);
            // Close and uninitialize errors are logged and ignored so that the entry is still
            // removed from openConnections.
            try {
                remote.closeSession();
            } catch (Exception ex) {
                L.info("Can't close session, ignore error and do connection cleanup.", ex);
            }
            try {
                remote.uninitialize();
            } catch (Exception ex) {
                L.info("Can't uninitialize session, ignore.", ex);
            }

            synchronized (this.stateGuard) {
                this.openConnections.remove(sessionId);
            }
        }

        synchronized (this.stateGuard) {
            this.usageCount--;
            // The release that brings a Closing factory to zero finishes the shutdown itself and
            // cancels the pending timer, so lateUnitialize never runs.
            if ((this.state == State.Closing) && (this.usageCount == 0)) {
                L.info("Factory signaled to close, closing now.");
                this.closeTimer.cancel();
                this.closeTimer = null;
                this.uninitializeInstance();
            }
        }
    }

    /**
     * Routes an incoming message to the open connection with that session id; an unknown id is
     * logged and the message is dropped. The lookup holds stateGuard, but delivery runs outside
     * it.
     */
    void notifyMessage(String sessionId, String message) {
        L.debug("Notification received -- sid: {}", sessionId);
        ProjectConnection connection;
        synchronized (this.stateGuard) {
            connection = this.openConnections.get(sessionId);
        }
        if (connection == null) {
            L.error("Can't find connection for sid: {}", sessionId);
        }
        else {
            connection.notificationReceived(message);
        }
    }

    /**
     * Runs on the timer thread and acts only if the factory is still Closing, since a final
     * release may already have completed the shutdown. Connections still open are notified once
     * more and then dropped from the map without being closed.
     */
    private synchronized void lateUnitialize() {
        synchronized (this.stateGuard) {
            if (this.state == State.Closing) {
                L.info("Notifying still active connections to close...");
                for (ProjectConnection c : this.openConnections.values()) {
                    try {
                        c.notifyShutdown();
                    } catch (Exception ex) {
                        L.error("Unexpected error.", ex);
                    }
                }
                L.info("Connections notified to close.");
                if (this.openConnections.size() > 0) {
                    L.warn("Still {} connections active.", this.openConnections.size());
                    this.openConnections.clear();
                }

                // Cancelling from inside its own task stops the timer thread once this run
                // returns.
                this.closeTimer.cancel();
                this.closeTimer = null;
                this.uninitializeInstance();
            }
            else {
                L.info("Nothing to do, state: {}", State.Closing);
            }
        }
    }

    /**
     * Called with stateGuard held. It stops the lock factory before the project factory, the
     * reverse of initialize. Each failure is logged so the other factory still stops, and the
     * finally block marks the factory Uninitialized whatever happens.
     */
    private void uninitializeInstance() {
        L.debug("Uninitializing factory...");
        try {
            try {
                this.lockFactory.uninitialize();
            } catch (Exception ex ) {
                L.error("Unexpected error.", ex);
            }
            try {
                this.projectConnFactory.uninitialize();
            } catch (Exception ex) {
                L.error("Unexpected error.", ex);
            }
        }
        finally {
            this.application = null;
            this.hfp = null;
            this.instanceSid = null;
            this.state = State.Uninitialized;
            L.debug("New factory state: {}", this.state);
            L.debug("Factory uninitialized.");
        }
    }

    /**
     * Release is accepted in both Initialized and Closing, so outstanding uses can be returned
     * during a postponed shutdown.
     */
    private void checkMayRelease() {
        if (!((this.state == State.Initialized) || (this.state == State.Closing))) {
            throw new IllegalStateException(String.format("Illegal state: %s, expected %s or %s.", this.state, State.Initialized,
                    State.Closing));
        }
    }

    private void checkInitialized() {
        if (this.state != State.Initialized) {
            throw new IllegalStateException("Not initialized.");
        }
    }

    private class RemoteConnectionEventDispatcher implements EZSourceRemoteConnectionListener {

        @Override
        public void onRemoteNetworkEvent(EZSourceConnectionStateEvent e) {
        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener may add or
     * remove listeners while being notified. An exception from one listener is logged, and the
     * rest are still called.
     */
    void dispatchStateEvent(EZSourceConnectionStateEvent e) {
        EZSourceRemoteConnectionListener[] ls = new EZSourceRemoteConnectionListener[0];
        synchronized (this.remoteListeners) {
            ls = this.remoteListeners.toArray(ls);
        }
        for (EZSourceRemoteConnectionListener l : ls) {
            try {
                l.onRemoteNetworkEvent(e);
            } catch (Exception ex) {
                L.error("Listener failed.", ex);
            }
        }
    }

    /**
     * Tries three sources in order and stops at the first that loads: the explicit dll.location
     * directory, the directory named by the EZSOURCE_LIBRARY_PATH system property, and finally
     * System.loadLibrary on the bare name. A directory without the file falls through to the next
     * source, while a load error is thrown to initialize, which logs it.
     */
    private void loadAuthDll(String dllLocation) {
        L.info("java.library.path={}", System.getProperty("java.library.path"));

        boolean done = false;
        if (dllLocation != null) {
            L.info("Forced dll locaton location: {}", dllLocation);
            done = this.load(dllLocation);
        }
        if (!done) {
            String dllDirPath = System.getProperty(ProjectConnectionFactory.SYSTEM_PROPERTY_EZSOURCE_LIBRARY_PATH);
            if (dllDirPath != null) {
                L.info(ProjectConnectionFactory.SYSTEM_PROPERTY_EZSOURCE_LIBRARY_PATH + "={}", dllDirPath);
                done = this.load(dllDirPath);
            }
        }
        if (!done) {
            L.info("{} will be loaded from system default location.", ProjectConnectionFactory.DLL_NAME);
            System.loadLibrary(ProjectConnectionFactory.DLL_NAME);
        }
    }

    private boolean load(String location) {
        // Example: location "libs" gives libs/ntlmauth.dll, which is loaded by its absolute path.
        File dllFile = new File(location, ProjectConnectionFactory.DLL_NAME + ".dll");

        boolean isDllLoaded = false;
        if (dllFile != null) {
            if (!dllFile.exists()) {
                L.info("File doesn't exist: {}", dllFile);
            }
            else {
                L.info("{} is loaded from {}", ProjectConnectionFactory.DLL_NAME, dllFile);
                System.load(dllFile.getAbsolutePath());
                isDllLoaded = true;
            }
        }
        // False means the file was absent; a failing System.load throws instead of returning.
        return isDllLoaded;
    }
}
