/*
 * Builds, for each test, the running pieces the factory reads through its configuration. These are
 * an in-process ZooKeeper server, an HTTP server that answers the list and check paths from a
 * temporary copy of projects.json, a projects service pointed at that server, and a database
 * service built from databases.json. conf holds these objects with the identifiers. Tests may
 * change conf before calling factory(), because each call builds a new factory from conf as it
 * stands. close() stops the servers and deletes the temporary file.
 */
package com.ez.ezsource.connection.zkbridge;

import com.ez.eclient.service.database.DatabaseService;
import com.ez.eclient.service.rsrv.mfprojects.MainframeProjectsServer;
import com.ez.ezsource.connection.zkbridge.db.DBEntityAdapterFactoryImpl;
import com.ez.ezsource.connection.zkbridge.project.sso.impl.MFProjectsServiceImpl;
import com.ez.keeper.client.ZkSessionFactory;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.curator.test.TestingServer;

/** What the client application sets up around the factory: ZooKeeper, the projects service, the databases. */
public class TestEnv implements AutoCloseable {

    /**
     * ENVIRONMENT appears in the session node and in the lock paths; PAYROLL is the id of the
     * PAYROLL project in the served data.
     */
    public static final UUID ENVIRONMENT = UUID.fromString("e0000000-0000-0000-0000-000000000001");
    public static final UUID PAYROLL = UUID.fromString("00000000-0000-0000-0000-000000000001");

    public final TestingServer zk;
    public final Path projectsFile;
    public final HttpServer mfServer;
    public final MFProjectsServiceImpl projects = new MFProjectsServiceImpl();
    /**
     * The session placed in the configuration; ZooKeeperJobsTest reads its fields back from the
     * session node.
     */
    public final SessionInfo session = SessionInfoBuilder.newBuilder(UUID.randomUUID()).setApplicationId(7)
            .setApplicationName("tests").setHost("localhost").setUsername("tester").setDomain("EZ").build();
    public final BaseConfiguration conf = new BaseConfiguration();

    public TestEnv() throws Exception {
        // Passing true starts the server at once, on a free port.
        zk = new TestingServer(true);
        projectsFile = Files.createTempFile("projects", ".json");
        // The server reads a temporary copy, so a test can rewrite the list, as the refresh test
        // does, without touching the resource.
        Files.copy(resource("projects.json"), projectsFile, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port; url() reads the chosen port back.
        mfServer = MainframeProjectsServer.start(0, projectsFile);
        projects.setProperties(properties());
        conf.setProperty("environmentId", ENVIRONMENT.toString());
        conf.setProperty("instanceSid", UUID.randomUUID().toString());
        conf.setProperty("applicationId", 7);
        conf.setProperty("sessionInfo", session);
        conf.setProperty("mfProjectsService", projects);
        conf.setProperty("databaseService", new DatabaseService(new DBEntityAdapterFactoryImpl(), resource("databases.json")));
        // Without this flag initialize fails for lack of a fingerprint, as
        // ProjectConnectionFactoryTest shows.
        conf.setProperty("disableLicensing", true);
    }

    public static Path resource(String name) throws Exception {
        // Resources are looked up from the classpath root; Paths.get needs a file: URI here, so
        // they must be plain files.
        return Paths.get(TestEnv.class.getResource("/" + name).toURI());
    }

    public String url(String path) {
        return "http://localhost:" + mfServer.getAddress().getPort() + path;
    }

    /** The service's settings: the stand-in's list and check endpoints. */
    public Map<String, Object> properties() {
        Map<String, Object> p = new HashMap<>();
        p.put(MFProjectsServiceImpl.MFPROJ_URL, url(MainframeProjectsServer.LIST_PATH));
        p.put(MFProjectsServiceImpl.MFPROJ_CHECK_URL, url(MainframeProjectsServer.CHECK_PATH));
        return p;
    }

    /**
     * Each call builds a new factory with its own ZooKeeper session factory.
     */
    public ProjectConnectionFactory factory() {
        return new ProjectConnectionFactory(new ZkSessionFactory(zk.getConnectString()), conf);
    }

    /** Runs the call on the executor's thread: each thread holds its own connection. */
    public static <T> T on(ExecutorService thread, Callable<T> call) throws Exception {
        // Waits at most 30 seconds. The task's own exception is rethrown unwrapped, so
        // assertThrows sees it directly.
        try {
            return thread.submit(call).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            throw (Exception) ex.getCause();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, and fails the test with an AssertionError if the
        // condition is still false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time.");
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        // The projects service is shut down before the HTTP server it reads from.
        projects.shutdown();
        mfServer.stop(0);
        zk.close();
        Files.deleteIfExists(projectsFile);
    }
}
