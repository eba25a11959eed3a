/*
 * Produces user managers for the FTP server, each new BasicUserManager built with the configured
 * admin name and the single MD5 password encryptor of this factory.
 */
package org.ow2.petals.junit.extensions.ftpserver.impl.usermanager;

import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.Md5PasswordEncryptor;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.UserManagerFactory;

public class BasicUserManagerFactory implements UserManagerFactory {

    private final String adminName;

    /**
     * Shared by every user manager this factory creates.
     */
    private final PasswordEncryptor passwordEncryptor = new Md5PasswordEncryptor();

    public BasicUserManagerFactory(String adminName) {
        this.adminName = adminName;
    }

    @Override
    public UserManager createUserManager() {

        return new BasicUserManager(adminName, passwordEncryptor);
    }

}
