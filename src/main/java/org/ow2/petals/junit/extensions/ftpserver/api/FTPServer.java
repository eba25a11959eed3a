package org.ow2.petals.junit.extensions.ftpserver.api;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

/**
 * Interface of an FTP Server instance for testing.
 */
public interface FTPServer {

    /**
     * Default FTP port
     */
    int DEFAULT_FTP_PORT = 10180;

    /**
     * Name of the default FTP user.
     */
    String ADMIN_NAME = "admin";

    /**
     * Returns the port used by the FTP Server.
     * 
     * @return the port used by the FTP Server.
     */
    int getFtpPort();

    /**
     * Start the FTP Server.
     * 
     * @throws Exception
     *             An error occurred during the FTP Server starting.
     */
    void start() throws Exception;

    /**
     * Register a new user in the FTP Server.
     * 
     * @param user
     *            User to register
     * @throws FtpException
     *             An error occurred during the user registration into the FTP Server.
     */
    void registerUser(User user) throws FtpException;

    /**
     * Suppress the given user in the FTP Server.
     * 
     * @param userName
     *            Name of the user to suppress.
     * @throws FtpException
     *             An error occurred during the user suppression in the FTP Server.
     */
    void unregisterUser(String userName) throws FtpException;

    /**
     * Returns the root directory of the FTP Server files system.
     * 
     * @return the root directory of the FTP Server files system.
     */
    File getRootFileSystem();

    /**
     * Create a temporary file in the given user home directory in the FTP Server files system.
     * 
     * @param user
     *            User for which to register the temporary file.
     * @return the relative path in the FTP Server files system.
     * @throws IOException
     *             An error occurred during the file registration in the FTP Server.
     */
    String registerTempFile(User user) throws IOException;

    /**
     * Create a temporary file in the given user home directory in the FTP Server files system.
     * 
     * @param user
     *            User for which to register the temporary file.
     * @param extension
     *            Extension of the temp file.
     * @return the relative path in the FTP Server files system.
     * @throws IOException
     *             An error occurred during the file registration in the FTP Server.
     */
    String registerTempFile(User user, String extension) throws IOException;

    /**
     * Create the given file in the given user home directory in the FTP Server files system.
     * 
     * @param user
     *            User for which to register the file.
     * @param filename
     *            Path to the file in the user home directory of the FTP Server files system.
     * @return true if the file has been created, else false (if the file already exists).
     * @throws IOException
     *             An error occurred during the file registration in the FTP Server.
     */
    boolean registerFile(User user, String filename) throws IOException;

    /**
     * Create the given directory in the given user home directory in the FTP Server files system.
     * 
     * @param user
     *            User for which to register the directory.
     * @param dirname
     *            Path to the directory in the user home directory of the FTP Server files system.
     * @return true if the directory has been created, else false (if the directory already exists).
     */
    boolean registerDirectory(User user, String dirname);

    /**
     * Get the home directory of the user with the given name, if the user exists
     * 
     * @param username
     *            Name of the user.
     * @throws FtpException
     *             An error occurred during the request.
     * @return User home directory if the user with the given name exists in the FTP Server users list, else null.
     */
    File getUserHomeDirectory(String username) throws FtpException;
}
