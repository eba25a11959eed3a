package org.ow2.petals.junit.extensions.ftpserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apiguardian.api.API;
import org.apiguardian.api.API.Status;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ow2.petals.junit.extensions.ftpserver.impl.FTPServerExtensionImpl;

/**
 * JUnit 5 extension to enable the use of the FTP Server, injected (using this annotation) in {@link FTPServer}
 * instances.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(value = { FTPServerExtensionImpl.class })
@API(status = Status.STABLE, since = "2.0.0")
public @interface FTPServerExtension {

    /**
     * The port to use by the FTP Server.
     * 
     * @return The port to use by the FTP Server.
     */
    @API(status = Status.STABLE, since = "2.0.0")
    int ftpPort() default 0;
}
