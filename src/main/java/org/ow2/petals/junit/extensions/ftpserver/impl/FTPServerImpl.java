/*
 * Wraps an Apache FtpServer configured with one listener on a fixed port, an in-memory user
 * manager holding the admin account, and a native file system that creates a user's home directory
 * on login. The constructor only configures; start creates a temporary directory and opens the
 * listener. Helper methods create users, files and directories directly on disk under each user's
 * home directory. When stored in a JUnit extension store, close is called as the context ends,
 * stopping the server and deleting the temporary directory tree.
 */
package org.ow2.petals.junit.extensions.ftpserver.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.ow2.petals.junit.extensions.ftpserver.api.FTPServer;
import org.ow2.petals.junit.extensions.ftpserver.impl.usermanager.BasicUserManagerFactory;

public class FTPServerImpl implements FTPServer, ExtensionContext.Store.CloseableResource {

    private final int ftpPort;

    private final FtpServer server;

    private final UserManager userManager;

    private Path rootFileSystem = null;

    public FTPServerImpl(int ftpPort) {
        this.ftpPort = ftpPort;

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(this.ftpPort);
        serverFactory.addListener("default", listenerFactory.createListener());

        this.userManager = new BasicUserManagerFactory(ADMIN_NAME).createUserManager();
        serverFactory.setUserManager(userManager);

        NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
        fileSystemFactory.setCreateHome(true);
        serverFactory.setFileSystem(fileSystemFactory);

        server = serverFactory.createServer();
    }

    @Override
    public void start() throws Exception {
        // Kept as the root returned by getRootFileSystem and removed again in close.
        this.rootFileSystem = Files.createTempDirectory("petals-junit-ftp-server");
        initializeFtpServer();
    }

    private void initializeFtpServer() throws Exception {
        server.start();
    }

    @Override
    public void close() throws Throwable {
        try {
            destroyFtpServer();
        } catch (Exception e) {
            // Errors on stop are printed and swallowed so the directory cleanup below still runs.
            e.printStackTrace();
        }

        // Reverse ordering puts children before their parents, for example root/a/b.txt, then
        // root/a, then root, so each directory is empty when deleted.
        Files.walk(this.rootFileSystem).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private void destroyFtpServer() throws Exception {
        server.stop();
    }

    @Override
    public int getFtpPort() {
        return this.ftpPort;
    }

    @Override
    public void registerUser(User user) throws FtpException {
        this.userManager.save(user);
        // Creating the home directory right away lets tests place files for the user before it
        // ever logs in.
        File userHomeDirectory = new File(user.getHomeDirectory());
        if (!userHomeDirectory.exists()) {
            userHomeDirectory.mkdirs();
        }
    }

    @Override
    public void unregisterUser(String userName) throws FtpException {
        this.userManager.delete(userName);
    }

    @Override
    public File getRootFileSystem() {
        return this.rootFileSystem.toFile();
    }

    @Override
    public String registerTempFile(User user) throws IOException {
        File userHomeDirectory = new File(user.getHomeDirectory());
        // File.createTempFile needs a prefix of at least three characters, so a user name shorter
        // than that makes this throw IllegalArgumentException.
        File tempFile = File.createTempFile(user.getName(), ".tmp", userHomeDirectory);
        // The result is relative to the home directory, for example "bob123.tmp" for a home of
        // /ftp/bob.
        return userHomeDirectory.toURI().relativize(tempFile.toURI()).toString();
    }

    @Override
    public String registerTempFile(User user, String extension) throws IOException {
        File userHomeDirectory = new File(user.getHomeDirectory());
        File tempFile = File.createTempFile(user.getName(), "." + extension, userHomeDirectory);
        return userHomeDirectory.toURI().relativize(tempFile.toURI()).toString();
    }

    @Override
    public boolean registerFile(User user, String filename) throws IOException {
        File userHomeDirectory = new File(user.getHomeDirectory());
        // Parent directories in filename are not created; createNewFile returns false when the
        // file already exists.
        return new File(userHomeDirectory, filename).createNewFile();
    }

    @Override
    public boolean registerDirectory(User user, String dirname) {
        File userHomeDirectory = new File(user.getHomeDirectory());
        // Creates every missing parent; returns false when the directory already exists.
        return new File(userHomeDirectory, dirname).mkdirs();
    }

    @Override
    public File getUserHomeDirectory(String username) throws FtpException {
        User user = this.userManager.getUserByName(username);
        // The user manager returns null for an unknown name, which is passed on as null.
        return user == null ? null : new File(user.getHomeDirectory());
    }
}
