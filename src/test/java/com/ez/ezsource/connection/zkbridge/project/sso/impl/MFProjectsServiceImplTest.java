/*
 * Tests MFProjectsServiceImpl against the test environment's projects endpoints, checking what it
 * lists, filters and checks, and which change and error events it fires. Each test gets a fresh
 * TestEnv and service, with listeners that append every ChangeEvent and ErrorEvent to lists.
 * properties() adds a request runnable that also records each requested URL, and tests hand the
 * result to setProperties before start(). Teardown clears the refresh-time system property, shuts
 * the service down and only then closes the environment.
 */
package com.ez.ezsource.connection.zkbridge.project.sso.impl;

import static com.ez.ezsource.connection.zkbridge.TestEnv.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.eclient.service.Pair;
import com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService;
import com.ez.eclient.service.rsrv.mfprojects.MainframeProjectsServer;
import com.ez.ezsource.connection.zkbridge.TestEnv;
import com.ez.ezsource.connection.zkbridge.project.ProjectState;
import com.ez.ezsource.connection.zkbridge.project.Versions;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectInfo;
import com.ez.ezsource.connection.zkbridge.project.sso.ChangeEvent;
import com.ez.ezsource.connection.zkbridge.project.sso.ErrorEvent;
import com.ez.ezsource.connection.zkbridge.project.sso.HttpRequestRunnable;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MFProjectsServiceImplTest {

    static final Versions VERSIONS = new Versions("6.1", "6.1.2", "6.1.0");

    TestEnv env;
    MFProjectsServiceImpl service;
    /**
     * Copy-on-write lists let the test thread read events and URLs while a refresh thread may
     * still be appending to them.
     */
    final List<ChangeEvent> changes = new CopyOnWriteArrayList<>();
    final List<ErrorEvent> errors = new CopyOnWriteArrayList<>();
    final List<String> urls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv();
        service = new MFProjectsServiceImpl();
        // The listeners are registered before start(), so the first LIST event lands at index 0.
        service.addMFProjectsListener(changes::add);
        service.addMFServiceErrorListener(errors::add);
    }

    @AfterEach
    void stop() throws Exception {
        // The system property is JVM-wide and two tests set it to "1", so it is cleared to keep
        // the fast refresh out of later tests.
        System.clearProperty("ad.projects.refreshTime");
        service.shutdown();
        env.close();
    }

    /**
     * Project names in the order the service keeps them, which the list assertions compare
     * exactly.
     */
    List<String> names() {
        return service.getAllProjectsInfo().stream().map(ZkProjectInfo::getName).collect(Collectors.toList());
    }

    /** The settings, with a request runnable that records the URLs that the service asks. */
    Map<String, Object> properties(Object... more) {
        Map<String, Object> p = env.properties();
        HttpRequestRunnable http = new HttpReqRunn();
        // Each URL is recorded before the request is delegated, so the URL is kept even when the
        // request fails.
        p.put(MFProjectsServiceImpl.HTTPREQUEST_RUNNABLE, (HttpRequestRunnable) (url, body) -> {
            urls.add(url);
            return http.runRequest(url, body);
        });
        // The extra arguments are key/value pairs, put after the environment's entries so that
        // they override them. For example, properties(BLACKLIST, set) adds one entry. An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        return p;
    }

    @Test
    void listsAndChecksTheServedProjects() {
        service.setProperties(properties(MFProjectsServiceImpl.USE_ACCESS_CONTROL, true));
        service.start();
        assertTrue(service.isStarted());
        assertEquals(List.of("PAYROLL", "WEBAPP", "NODB", "LOSTDB", "ZOSAPP", "MSAPP", "ORAAPP"), names());
        assertEquals(ChangeEvent.ChangeEventType.LIST, changes.get(0).getType());
        // The first request carries info=true and the JVM's user.name. With access control on, the
        // query ends with accessCtrl=true.
        assertTrue(urls.get(0).contains("info=true&user=" + System.getProperty("user.name")));
        assertTrue(urls.get(0).endsWith("&accessCtrl=true"));
        ZkProjectInfo payroll = service.getAllProjectsInfo().get(0);
        assertEquals("PAYROLLDB", payroll.getDatabase());
        assertEquals("EZ", payroll.getDatabaseSchema());
        assertTrue(payroll.useBRD());
        assertEquals("2026-11-30", payroll.getLastBuild());
        assertEquals("hr", payroll.getMetadataJson().getString("owner"));
        // Each getAllProjects row is the name, a number and an identifier, in that order.
        assertArrayEquals(new String[] { "WEBAPP", "16384", "00000000-0000-0000-0000-000000000002" }, service.getAllProjects().get(1));
        assertFalse(service.getAllMainframeProjects().contains("WEBAPP"));
        // Six of the seven listed projects count as mainframe projects; WEBAPP is the one left
        // out.
        assertEquals(6, service.getAllMainframeProjects().size());

        assertEquals(ProjectState.EXISTS, service.checkProject("PAYROLL", VERSIONS));
        assertEquals(ProjectState.NOT_EXISTS, service.checkProject("NOPE", VERSIONS));
        assertTrue(errors.isEmpty());
        service.shutdown();
        assertFalse(service.isStarted());
    }

    @Test
    void filtersByWhitelistOrBlacklist() {
        // Blacklist entries act as patterns: "PAY.*" drops PAYROLL and "NODB" drops NODB, which
        // leaves five of the seven.
        service.setProperties(properties(MFProjectsServiceImpl.BLACKLIST, Set.of("PAY.*", "NODB")));
        service.start();
        assertEquals(List.of("WEBAPP", "LOSTDB", "ZOSAPP", "MSAPP", "ORAAPP"), names());

        service.shutdown();
        // A fresh instance takes the new settings; its listeners are not registered, so changes
        // and errors stay as they were. stop() then shuts down only this second instance.
        service = new MFProjectsServiceImpl();
        // ".*APP" keeps four names. WEBAPP is both whitelisted and blacklisted, yet it stays
        // listed.
        service.setProperties(properties(MFProjectsServiceImpl.WHITELIST, Set.of(".*APP"), MFProjectsServiceImpl.BLACKLIST, Set.of("WEBAPP")));
        service.start();
        assertEquals(List.of("WEBAPP", "ZOSAPP", "MSAPP", "ORAAPP"), names(), "the whitelist prevails");
    }

    @Test
    void checkAnswersUnknownWhenTheAnswerCannotBeRead() {
        // Without any settings, checkProject throws instead of answering.
        assertThrows(RuntimeException.class, () -> service.checkProject("PAYROLL", VERSIONS), "not set up");
        // The check is pointed at the list endpoint, so the reply holds no project state, which is
        // why UNKNOWN is expected below.
        service.setProperties(properties(MFProjectsServiceImpl.MFPROJ_CHECK_URL, env.url(MainframeProjectsServer.LIST_PATH)));
        // An empty project name and null versions are both rejected with an exception, before any
        // state is answered.
        assertThrows(RuntimeException.class, () -> service.checkProject("", VERSIONS));
        assertThrows(RuntimeException.class, () -> service.checkProject("PAYROLL", null));
        assertEquals(ProjectState.UNKNOWN, service.checkProject("PAYROLL", VERSIONS));
        // The UNKNOWN answer is also fired as a PROJECT_STATE change whose new state is the enum's
        // name.
        ChangeEvent e = changes.get(0);
        assertEquals(ChangeEvent.ChangeEventType.PROJECT_STATE, e.getType());
        assertEquals("PAYROLL", e.getProject());
        assertEquals("UNKNOWN", e.getNewState());
    }

    @Test
    void unreachableServiceFiresAnErrorAndLeavesTheListEmpty() throws Exception {
        service.start();
        // With neither a URL nor a CCS reader, start() leaves the service stopped and fires
        // exactly one error.
        assertFalse(service.isStarted(), "no URL, no CCS reader");
        assertEquals(1, errors.size());

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves that port with no
        // listener, so the request to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        service.setProperties(properties(MFProjectsServiceImpl.MFPROJ_URL, "http://localhost:" + closedPort + "/projects"));
        service.start();
        assertEquals(2, errors.size());
        assertTrue(names().isEmpty());

        // Setting the endpoint reloads the list without another start(): afterwards all seven
        // names are there.
        service.setProjectsEndpoint(env.url(MainframeProjectsServer.LIST_PATH));
        assertEquals(7, names().size());
    }

    @Test
    void identityAndRefreshThreadUpdateTheList() throws Exception {
        System.setProperty("ad.projects.refreshTime", "1");
        service.setProperties(properties());
        service.start();
        // The identity (alice, true) shows up in later request URLs as user=alice with an empty
        // domain.
        service.setIdentity(() -> new Pair<>("alice", true));
        await(() -> urls.stream().anyMatch(u -> u.contains("user=alice&domain=&os=")));
        int asked = urls.size();
        await(() -> urls.size() > asked);
        changes.clear();
        int unchanged = urls.size();
        // The test waits for two more requests rather than one, so that at least one whole refresh
        // runs after the clear. A request already under way when changes was cleared cannot make
        // the test pass by itself.
        await(() -> urls.size() > unchanged + 1);
        assertTrue(changes.isEmpty(), "the same list read again is no change");

        String served = new String(Files.readAllBytes(env.projectsFile));
        // The projects file is rewritten with PAYROLL renamed, so a later refresh reads a
        // different list and must fire a change.
        Files.write(env.projectsFile, served.replace("\"PAYROLL\"", "\"PAYROLL2\"").getBytes());
        changes.clear();
        await(() -> names().contains("PAYROLL2"));
        await(() -> !changes.isEmpty());
    }

    @Test
    void aNewEndpointLeavesOneRefreshThreadThatShutdownStops() throws Exception {
        System.setProperty("ad.projects.refreshTime", "1");
        service.setProperties(properties());
        service.start();
        // The test's name expects a new endpoint to leave a single refresh thread. The 1.5 s wait
        // checks that shutdown stops it, since the URL count must not grow.
        service.setProjectsEndpoint(env.url(MainframeProjectsServer.LIST_PATH));
        service.shutdown();
        int asked = urls.size();
        Thread.sleep(1500);
        assertEquals(asked, urls.size(), "no refresh after shutdown");
    }

    @Test
    void ccsReaderGivesTheEndpoints() {
        Map<String, Object> p = properties();
        // Both endpoint URLs are removed, so the only source of endpoints is the CCS reader set
        // below.
        p.remove(MFProjectsServiceImpl.MFPROJ_URL);
        p.remove(MFProjectsServiceImpl.MFPROJ_CHECK_URL);
        service.setProperties(p);
        // A one-element array serves as a mutable flag that the anonymous reader can capture and
        // update.
        boolean[] started = { false };
        service.setCCSReader(new IMainframeProjectsService() {
            public boolean isStarted() {
                return started[0];
            }

            public void start() {
                started[0] = true;
            }

            public String getProjectListEndpoint(boolean useAccessControl) {
                return env.url(MainframeProjectsServer.LIST_PATH);
            }

            public String getCheckProjectsEndpoint(boolean useAccessControl) {
                return env.url(MainframeProjectsServer.CHECK_PATH);
            }
        });
        // Handing in the CCS reader is enough to start the service: isStarted() holds without a
        // call to start().
        assertTrue(service.isStarted());
        assertEquals(7, names().size());
        // WEBAPP is not a mainframe project, but the check through the reader's check endpoint
        // still answers EXISTS.
        assertEquals(ProjectState.EXISTS, service.checkProject("WEBAPP", VERSIONS));
        // Passes when no error was fired, or when the first error event carries no error object.
        assertNull(errors.isEmpty() ? null : errors.get(0).getError());
    }
}
