package org.ow2.petals.junit.extensions.ftpserver.impl.usermanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * User manager holding its users in memory, with their passwords encrypted by its password encryptor.
 */
public class BasicUserManager extends AbstractUserManager {

    /**
     * Users by name. The FTP Server threads read them while the tests register them.
     */
    private final Map<String, User> users = new ConcurrentHashMap<>();

    /**
     * Creates a user manager without any user.
     * 
     * @param adminName
     *            Name of the administrator user.
     * @param passwordEncryptor
     *            Encryptor of the stored passwords.
     */
    public BasicUserManager(String adminName, PasswordEncryptor passwordEncryptor) {
        super(adminName, passwordEncryptor);
    }

    @Override
    public User getUserByName(String username) {
        return this.users.get(username);
    }

    @Override
    public String[] getAllUserNames() {
        return this.users.keySet().toArray(new String[0]);
    }

    @Override
    public void delete(String username) {
        this.users.remove(username);
    }

    /**
     * Stores a copy of the given user, with its password encrypted. A user of the same name is replaced.
     */
    @Override
    public void save(User user) {
        BaseUser storedUser = new BaseUser(user);
        storedUser.setPassword(getPasswordEncryptor().encrypt(user.getPassword()));
        this.users.put(user.getName(), storedUser);
    }

    @Override
    public boolean doesExist(String username) {
        return this.users.containsKey(username);
    }

    @Override
    public User authenticate(Authentication authentication) throws AuthenticationFailedException {
        User user = null;
        if (authentication instanceof UsernamePasswordAuthentication upAuth) {
            User storedUser = this.users.get(upAuth.getUsername());
            if (storedUser != null
                    && getPasswordEncryptor().matches(upAuth.getPassword(), storedUser.getPassword())) {
                user = storedUser;
            }
        } else if (authentication instanceof AnonymousAuthentication) {
            user = this.users.get(ANONYMOUS);
        }
        if (user == null) {
            throw new AuthenticationFailedException("Authentication failed");
        }
        return user;
    }
}
