/*
 * Covers how a connection lists and opens the projects the service serves, and the ProjectInfo and
 * DatabaseInfo it builds for them. It also checks the errors for a missing project or database,
 * the reuse of a thread's connection, and re-reading a project's info after the served data
 * changes. Before each test the fixture initializes a factory and takes the thread's connection;
 * afterwards it uninitializes the factory.
 */
package com.ez.ezsource.connection.zkbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.eclient.service.rsrv.mfprojects.MainframeProjectsServer;
import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionException;
import com.ez.ezsource.connection.ProjectInfo;
import com.ez.ezsource.connection.ProjectMode;
import com.ez.ezsource.connection.ServerType;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectsTest {

    TestEnv env;
    ProjectConnectionFactory factory;
    EZSourceConnection c;

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv();
        factory = env.factory();
        factory.initialize();
        c = factory.getCurrent();
    }

    @AfterEach
    void stop() throws Exception {
        factory.uninitialize();
        env.close();
    }

    @Test
    void listsAndOpensProjects() {
        List<String> names = Arrays.asList(c.getProjects());
        // The served file lists seven projects, of which only two names are checked.
        assertEquals(7, names.size());
        assertTrue(names.containsAll(List.of("PAYROLL", "WEBAPP")));

        c.openProject("PAYROLL");
        assertEquals("PAYROLL", c.getOpenedProject());
        ProjectInfo pi = c.getProjectInfo();
        assertEquals(TestEnv.PAYROLL, pi.getProjectId());
        assertTrue(pi.useBRD());
        DatabaseInfo dbi = pi.getDatabaseInfo();
        assertEquals("db2", dbi.getServerType());
        assertEquals("PAYROLLDB", dbi.getDatabase());
        assertEquals("EZ", dbi.getSchema());
        assertEquals("ezuser", dbi.getUser());
        assertEquals("secret", dbi.getPassword());
        assertEquals(ServerType.Db2, pi.getDbEngine());
        // A connection holds one open project at a time; another openProject is refused until
        // closeProject.
        assertThrows(IllegalStateException.class, () -> c.openProject("WEBAPP"), "already open");
        c.closeProject();
        assertNull(c.getOpenedProject());

        // Projects can also be opened by id; in the served data this id belongs to WEBAPP.
        c.openProject(UUID.fromString("00000000-0000-0000-0000-000000000002"));
        assertEquals("WEBAPP", c.getOpenedProject());
        assertNull(c.getProjectInfo().getDatabaseInfo(), "type 16384 has no database");
        assertEquals(16384L, c.getProjectInfo().getProjectType());
        c.closeProject();
        factory.release(c);
    }

    @Test
    void openingFailsWithoutTheProjectOrItsDatabase() {
        // Three separate failures: no such project, a project without database info, and a project
        // whose database server id has no entry in the database service. After each failure no
        // project is open, so getProjectInfo is refused.
        String[][] cases = { { "NOPE", "No such project: NOPE" }, { "NODB", "Project NODB: database info not set." },
                { "LOSTDB", "Project LOSTDB: database server id d0000000-0000-0000-0000-000000000009 not found." } };
        for (String[] e : cases) {
            EZSourceConnectionException ex = assertThrows(EZSourceConnectionException.class, () -> c.openProject(e[0]));
            assertEquals(e[1], ex.getMessage());
            assertThrows(IllegalStateException.class, c::getProjectInfo);
        }
        UUID id = UUID.randomUUID();
        assertEquals("No project with id: " + id, assertThrows(EZSourceConnectionException.class, () -> c.openProject(id)).getMessage());
        factory.release(c);
    }

    @Test
    void theThreadReusesItsConnectionUntilReleased() {
        // Environmental mode is refused. Project mode on a thread that already holds a connection
        // returns that same connection, so each of the two holders releases it once.
        assertThrows(IllegalArgumentException.class, () -> factory.createConnection(() -> ProjectMode.Environmental));
        EZSourceConnection again = factory.createConnection(() -> ProjectMode.Project);
        assertSame(c, again);
        factory.release(again);
        factory.release(c);
        // A third release of the same connection is refused. getCurrent then builds a new
        // connection with a new session id.
        assertThrows(IllegalStateException.class, () -> factory.release(c));
        EZSourceConnection fresh = factory.getCurrent();
        assertFalse(fresh == c);
        assertFalse(fresh.getSessionId().equals(c.getSessionId()));
        factory.release(fresh);
    }

    @Test
    void refreshedProjectInfoReadsTheServiceAgain() throws Exception {
        c.openProject("PAYROLL");
        // The served file is rewritten with the two flags swapped, and the list endpoint is set
        // again before the refresh reads it.
        String served = new String(Files.readAllBytes(env.projectsFile));
        Files.write(env.projectsFile, served.replaceFirst("\"useBRD\": true, \"useCROSS\": false", "\"useBRD\": false, \"useCROSS\": true").getBytes());
        env.projects.setProjectsEndpoint(env.url(MainframeProjectsServer.LIST_PATH));

        ProjectInfo refreshed = c.getRefreshedProjectInfo();
        assertFalse(refreshed.useBRD());
        assertTrue(refreshed.useCross());
        // The refreshed info replaces the cached info: getProjectInfo now returns the same object,
        // and the database info carries over.
        assertSame(refreshed, c.getProjectInfo());
        assertEquals("PAYROLLDB", refreshed.getDatabaseInfo().getDatabase());
        factory.release(c);
    }
}
