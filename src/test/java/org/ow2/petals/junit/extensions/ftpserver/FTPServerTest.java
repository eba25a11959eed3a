/*
 * Drives one static FTP server, shared by all tests of the class, through a Commons Net FTP
 * client. Each test registers users with names no other test uses, so the tests don't depend on
 * their order. The tests then check logins, home directories and registered files from the client
 * side and on disk. The login helper returns null instead of failing, so tests can assert that a
 * login is refused.
 */
package org.ow2.petals.junit.extensions.ftpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.ow2.petals.junit.extensions.ftpserver.api.FTPServer;

/**
 * Users and their files, seen through an FTP client.
 */
class FTPServerTest {

    private static final String PASSWORD = "secret";

    @FTPServerExtension
    static FTPServer server;

    @Test
    void registeredUserLogsInWithItsPasswordOnly() throws Exception {
        BaseUser user = newUser("alice");
        server.registerUser(user);

        // Registering the user creates its home directory.
        File home = new File(user.getHomeDirectory());
        assertTrue(home.isDirectory());
        assertEquals(home, server.getUserHomeDirectory("alice"));
        // An unknown user has no home directory, so the lookup answers null.
        assertNull(server.getUserHomeDirectory("nobody"));
        assertTrue(login("alice", PASSWORD).logout());
        assertNull(login("alice", "wrong"));
        assertNull(login("nobody", PASSWORD));

        // Registering the same name again replaces the user.
        user.setPassword("other");
        // The same user object is registered again with a new password; only the new password is
        // accepted afterwards.
        server.registerUser(user);
        assertNull(login("alice", PASSWORD));
        assertTrue(login("alice", "other").logout());

        server.unregisterUser("alice");
        assertNull(login("alice", "other"));
        // Unregistering removes both the login and the home directory lookup.
        assertNull(server.getUserHomeDirectory("alice"));
    }

    @Test
    void anonymousLoginNeedsAnAnonymousUser() throws Exception {
        // Refused while no user named anonymous exists, and accepted once that user is registered.
        assertNull(login("anonymous", "guest@localhost"));
        server.registerUser(newUser("anonymous"));
        assertTrue(login("anonymous", "guest@localhost").logout());
    }

    @Test
    void registeredFilesAreSeenByTheFtpClient() throws Exception {
        User user = newUser("bob");
        server.registerUser(user);
        // Without an extension, the generated name ends in .tmp, as checked below.
        String tempFile = server.registerTempFile(user);
        String xmlFile = server.registerTempFile(user, "xml");
        assertTrue(server.registerFile(user, "data.txt"));
        // The nested path creates both levels, but only the top one, in, appears in the home
        // listing.
        assertTrue(server.registerDirectory(user, "in/sub"));

        FTPClient client = login("bob", PASSWORD);
        List<String> names = Arrays.asList(client.listNames());
        assertTrue(names.containsAll(List.of(tempFile, xmlFile, "data.txt", "in")), names.toString());
        assertTrue(tempFile.endsWith(".tmp") && xmlFile.endsWith(".xml"));
        assertTrue(client.retrieveFile(xmlFile, new ByteArrayOutputStream()));
        // Storing requires the WritePermission given by newUser, and the stored file is then
        // checked on disk under the home directory.
        assertTrue(client.storeFile("in/sub/up.txt", new ByteArrayInputStream(new byte[] { 1 })));
        client.logout();
        assertTrue(new File(user.getHomeDirectory(), "in/sub/up.txt").isFile());
    }

    @Test
    void registeringAnExistingNameAnswersFalse() throws Exception {
        User user = newUser("carol");
        server.registerUser(user);
        server.registerFile(user, "data.txt");
        server.registerDirectory(user, "in");

        // Registering a name that already exists leaves it unchanged and answers false.
        assertFalse(server.registerFile(user, "data.txt"));
        assertFalse(server.registerDirectory(user, "in"));
    }

    private static BaseUser newUser(String name) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(PASSWORD);
        // Puts the home directory under the server's root file system, so it lives and goes with
        // the server.
        user.setHomeDirectory(new File(server.getRootFileSystem(), name).getAbsolutePath());
        // With limits of 0, concurrent logins are not capped, so repeated logins of the same user
        // are not refused.
        user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
        return user;
    }

    /**
     * Returns a client logged in to the server, or null if the login is refused.
     */
    private static FTPClient login(String name, String password) throws IOException {
        FTPClient client = new FTPClient();
        client.connect("localhost", server.getFtpPort());
        if (client.login(name, password)) {
            // Passive mode makes the server open the data port, which the listing and transfers
            // need.
            client.enterLocalPassiveMode();
            return client;
        }
        // A refused login still holds an open control connection, so it is closed before returning
        // null.
        client.disconnect();
        return null;
    }
}
