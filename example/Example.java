/*
 * The client application's part, in short: it sets up the services, loads the connection factory, lists the projects,
 * opens one and its database, runs the SQL given, takes and releases a shared lock, and stops.
 * Usage (see README.md): java -cp CLASSPATH example/Example.java PROPERTIES_FILE PROJECT SQL
 */
import com.ez.eclient.service.database.DatabaseService;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.LockType;
import com.ez.ezsource.connection.zkbridge.ProjectConnectionFactory;
import com.ez.ezsource.connection.zkbridge.SessionInfo;
import com.ez.ezsource.connection.zkbridge.SessionInfoBuilder;
import com.ez.ezsource.connection.zkbridge.db.DBEntityAdapterFactoryImpl;
import com.ez.ezsource.connection.zkbridge.project.sso.impl.MFProjectsServiceImpl;
import com.ez.keeper.client.ZkSessionFactory;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.PropertiesConfiguration;

public class Example {

    /**
     * Takes three arguments in order: the properties file, the name of the project to open, and
     * the SQL to run.
     */
    public static void main(String[] args) throws Exception {
        // The argument count is checked before any file is read; a wrong count exits with status
        // 2.
        if (args.length != 3) {
            System.err.println("usage: Example PROPERTIES_FILE PROJECT SQL");
            System.exit(2);
        }
        // Supplies the keys read below: applicationId, applicationName, the two
        // MFProjectsServiceImpl URL keys, databases and zookeeper.
        PropertiesConfiguration conf = new PropertiesConfiguration(args[0]);

        // A new random UUID is the session id on each run, and applicationId becomes null when its
        // key is absent; host and username come from the local machine and the JVM.
        SessionInfo session = SessionInfoBuilder.newBuilder(UUID.randomUUID()).setApplicationId(conf.getInteger("applicationId", null))
                .setApplicationName(conf.getString("applicationName")).setHost(InetAddress.getLocalHost().getHostName())
                .setUsername(System.getProperty("user.name")).build();
        MFProjectsServiceImpl projects = new MFProjectsServiceImpl();
        Map<String, Object> mfProperties = new HashMap<>();
        mfProperties.put(MFProjectsServiceImpl.MFPROJ_URL, conf.getString(MFProjectsServiceImpl.MFPROJ_URL));
        mfProperties.put(MFProjectsServiceImpl.MFPROJ_CHECK_URL, conf.getString(MFProjectsServiceImpl.MFPROJ_CHECK_URL));
        projects.setProperties(mfProperties);
        // These objects are stored in the configuration itself, so they reach the factory through
        // conf; they must be set before the factory is built with it.
        conf.setProperty("sessionInfo", session);
        conf.setProperty("mfProjectsService", projects);
        conf.setProperty("databaseService", new DatabaseService(new DBEntityAdapterFactoryImpl(), Paths.get(conf.getString("databases"))));

        ProjectConnectionFactory factory = new ProjectConnectionFactory(new ZkSessionFactory(conf.getString("zookeeper")), conf);
        // If initialize fails, the process exits with status 1 before the try below is entered, so
        // uninitialize and projects.shutdown are not called on that path.
        try {
            factory.initialize();
        } catch (RuntimeException ex) {
            System.out.println("The factory refused to start: " + ex.getMessage());
            System.exit(1);
        }
        try {
            EZSourceConnection c = factory.getCurrent();
            System.out.println("Session: " + c.getSessionId());
            System.out.println("Projects: " + Arrays.toString(c.getProjects()));
            // The project must be opened by name before openConnection and executeSQL use its
            // database.
            c.openProject(args[1]);
            System.out.println("Opened: " + c.getProjectInfo() + " on " + c.getProjectInfo().getDatabaseInfo());
            c.openConnection();
            System.out.println("Rows of " + args[2] + ":");
            // Each row is a String array, printed one per line.
            for (String[] row : c.executeSQL(args[2])) {
                System.out.println("  " + Arrays.toString(row));
            }
            // Tries for a shared lock with a timeout of 5000, then prints whether it was granted
            // and the lock type held afterwards.
            System.out.println("Shared lock acquired: " + c.acquireProjectLock(LockType.Shared, 5000) + ", held: " + c.getProjectLockType());
            System.out.println("Lock released: " + c.releaseProjectLock() + ", held: " + c.getProjectLockType());
            // Teardown runs in reverse order of setup: connection, then project, then returning
            // the connection to the factory.
            c.closeConnection();
            c.closeProject();
            factory.release(c);
        } finally {
            // The factory and the projects service are stopped even if a step above throws.
            factory.uninitialize();
            projects.shutdown();
        }
        System.out.println("Stopped: " + factory.isClosed());
    }
}
