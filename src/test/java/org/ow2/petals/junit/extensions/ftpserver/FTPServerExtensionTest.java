/*
 * Runs small test classes through the JUnit Platform test kit and checks the FTP servers that the
 * extension injected into their annotated fields. The inner classes call assertStarted from their
 * own tests, which records each server in the shared SEEN set; a failed assertion there shows up
 * as a failed event in the run's statistics. After each run, the outer tests read SEEN to check
 * how many distinct servers existed and that each is closed again. SEEN is static, so it must be
 * cleared before each outer test.
 */
package org.ow2.petals.junit.extensions.ftpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.mina.util.AvailablePortFinder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionConfigurationException;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Events;
import org.ow2.petals.junit.extensions.ftpserver.api.FTPServer;
import org.ow2.petals.junit.extensions.ftpserver.impl.FTPServerImpl;

/**
 * Runs small test classes through JUnit as a user would, and checks the servers that the extension gave them.
 */
class FTPServerExtensionTest {

    private static final int FIXED_PORT = 10200;

    /**
     * Servers seen by the test classes run here, in their order.
     */
    private static final Set<FTPServer> SEEN = new LinkedHashSet<>();

    /**
     * Clears SEEN so each outer test counts only the servers of its own run.
     */
    @BeforeEach
    void forgetServers() {
        SEEN.clear();
    }

    @Test
    void staticFieldsGetOneServerEachUntilAllTestsEnd() {
        run(StaticFields.class).testEvents().assertStatistics(stats -> stats.succeeded(2).failed(0));

        assertEquals(2, SEEN.size());
        FTPServer[] servers = SEEN.toArray(new FTPServer[0]);
        assertClosed(servers);
        // Both took the first free ports from the default one, free again now.
        int firstFreePort = AvailablePortFinder.getNextAvailable(FTPServer.DEFAULT_FTP_PORT);
        // AvailablePortFinder.getNextAvailable returns the first free port at or above its
        // argument, so with default port P free and P+1 busy, the servers must hold P and P+2.
        assertEquals(firstFreePort, Math.min(servers[0].getFtpPort(), servers[1].getFtpPort()));
        assertEquals(AvailablePortFinder.getNextAvailable(firstFreePort + 1),
                Math.max(servers[0].getFtpPort(), servers[1].getFtpPort()));
    }

    @Test
    void instanceFieldsGetAFreshServerForEachTest() {
        // Counts one, two and the nested test, three tests in all.
        run(InstanceFields.class).testEvents().assertStatistics(stats -> stats.succeeded(3).failed(0));

        // Two tests of the outer class, then the nested test with the outer and its own field.
        assertEquals(4, SEEN.size());
        // SEEN is a set, so a server shared by two tests would count once; four entries show that
        // one and two each got their own server.
        assertClosed(SEEN.toArray(new FTPServer[0]));
    }

    @Test
    void fieldOfAnotherTypeIsRefused() {
        // The class container fails before any test runs, and it is the only container that fails.
        Events failed = run(WrongType.class).containerEvents().failed();

        assertEquals(1, failed.count());
        assertInstanceOf(ExtensionConfigurationException.class, failed.stream().findFirst().orElseThrow()
                .getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow());
    }

    private static EngineExecutionResults run(Class<?> testClass) {
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute();
    }

    /**
     * Records the server, then checks that its port accepts a connection and that its root
     * directory exists.
     */
    private static void assertStarted(FTPServer server) {
        SEEN.add(server);
        assertTrue(listening(server.getFtpPort()));
        assertTrue(server.getRootFileSystem().isDirectory());
    }

    /**
     * Checks the state after the whole run: the port no longer accepts connections and the root
     * directory is gone.
     */
    private static void assertClosed(FTPServer... servers) {
        for (FTPServer server : servers) {
            assertFalse(listening(server.getFtpPort()));
            assertFalse(server.getRootFileSystem().exists());
        }
    }

    /**
     * A successful TCP connect counts as listening, and any IOException, such as a refused
     * connection, counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static class StaticFields {

        @FTPServerExtension
        static FTPServer first;

        @FTPServerExtension
        static FTPServer second;

        @Test
        void one() {
            assertStarted(first);
            assertStarted(second);
        }

        @Test
        void two() {
            // Reuses the same assertions, so the set can only stay at two entries if both tests
            // saw the same static servers.
            one();
        }
    }

    static class InstanceFields {

        /**
         * Both tests bind this fixed port, so the second server can start only after the first one
         * has released it.
         */
        @FTPServerExtension(ftpPort = FIXED_PORT)
        FTPServer server;

        @Test
        void one() {
            assertEquals(FIXED_PORT, this.server.getFtpPort());
            assertStarted(this.server);
        }

        @Test
        void two() {
            one();
        }

        @Nested
        class Inner {

            @FTPServerExtension
            FTPServer innerServer;

            @Test
            void enclosingFieldIsInjectedToo() {
                one();
                assertStarted(this.innerServer);
                // The nested instance gets its own server even though the enclosing field is
                // injected too.
                assertNotSame(InstanceFields.this.server, this.innerServer);
            }
        }
    }

    static class WrongType {

        /**
         * The field is of the implementation type rather than the FTPServer interface, and the
         * extension rejects it with an ExtensionConfigurationException.
         */
        @FTPServerExtension
        static FTPServerImpl server;

        @Test
        void never() {
        }
    }
}
