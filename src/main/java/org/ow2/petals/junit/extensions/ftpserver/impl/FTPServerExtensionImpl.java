/*
 * Injects a started FTP server into every field annotated with @FTPServerExtension: static fields
 * once before all tests of the class, instance fields before each test on every test instance,
 * including enclosing instances of nested tests. For each field it picks a port, builds an
 * FTPServerImpl, puts it in the extension store, assigns it to the field and starts it. Because
 * the server is a closeable resource held in the store, JUnit stops it and deletes its files when
 * the owning extension context ends.
 */
package org.ow2.petals.junit.extensions.ftpserver.impl;

import static org.junit.platform.commons.util.AnnotationUtils.findAnnotation;
import static org.junit.platform.commons.util.ReflectionUtils.makeAccessible;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.apache.mina.util.AvailablePortFinder;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionConfigurationException;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;
import org.junit.platform.commons.JUnitException;
import org.junit.platform.commons.util.AnnotationUtils;
import org.junit.platform.commons.util.ExceptionUtils;
import org.junit.platform.commons.util.ReflectionUtils;
import org.ow2.petals.junit.extensions.ftpserver.FTPServerExtension;
import org.ow2.petals.junit.extensions.ftpserver.api.FTPServer;

/**
 * JUnit 5 extension to enable the use of the FTPServerExtension.
 * <p>
 * This extension must be registered using the {@link org.junit.jupiter.api.extension.ExtendWith @ExtendWith}
 * annotation.
 */
public class FTPServerExtensionImpl implements BeforeAllCallback, BeforeEachCallback {

    /**
     * Base namespace; each field gets its own child namespace under it, so servers of different
     * fields never share a store entry.
     */
    private static final Namespace NAMESPACE = Namespace.create(FTPServerExtensionImpl.class);

    private static final Class<FTPServer> KEY = FTPServer.class;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        injectStaticFields(context, context.getRequiredTestClass());
    }

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        // getAllInstances lists the outer instances of a nested test as well as the innermost one,
        // so annotated fields declared on enclosing classes are filled too.
        context.getRequiredTestInstances().getAllInstances()
                .forEach(instance -> injectInstanceFields(context, instance));
    }

    private void injectStaticFields(ExtensionContext context, Class<?> testClass) {
        // A null target is what Field.set expects for static fields.
        injectFields(context, null, testClass, ReflectionUtils::isStatic);
    }

    private void injectInstanceFields(ExtensionContext context, Object instance) {
        injectFields(context, instance, instance.getClass(), ReflectionUtils::isNotStatic);
    }

    private void injectFields(final ExtensionContext context, final Object testInstance, final Class<?> testClass,
            Predicate<Field> predicate) {
        // Only fields matching the predicate are handled, which keeps static and instance fields
        // from being injected twice.
        AnnotationUtils.findAnnotatedFields(testClass, FTPServerExtension.class, predicate).forEach(field -> {
            assertSupportedType("field", field.getType());
            try {
                // A port of 0, the annotation default, means "choose one": the search starts at
                // DEFAULT_FTP_PORT, so if 10180 is taken and 10181 is free the server gets 10181.
                int ftpPort = determineFtpPortForField(field);

                FTPServer ftpServer = new FTPServerImpl(ftpPort == 0 ? AvailablePortFinder.getNextAvailable(
                        FTPServer.DEFAULT_FTP_PORT) : ftpPort);

                // FieldContext does not override equals, so every call builds a distinct namespace
                // and a new server never replaces an earlier store entry.
                Namespace namespace = NAMESPACE.append(new FieldContext(field));
                // Stored before the field is set and the server started, so a server whose start
                // fails is still in the store and is closed with the context.
                context.getStore(namespace).put(KEY, ftpServer);
                makeAccessible(field).set(testInstance, ftpServer);
                ftpServer.start();
            } catch (Throwable t) {
                // Rethrows the original checked or unchecked exception without wrapping it, since
                // the lambda cannot declare checked exceptions.
                ExceptionUtils.throwAsUncheckedException(t);
            }
        });
    }

    private void assertSupportedType(String target, Class<?> type) {
        // Compares classes exactly, so a field typed as FTPServerImpl or any other subtype is
        // rejected as well.
        if (type != FTPServer.class) {
            throw new ExtensionConfigurationException("Can only resolve @" + FTPServerExtension.class.getName() + " "
                    + target + " of type " + FTPServer.class.getName() + " but was: " + type.getName());
        }
    }

    private int determineFtpPortForField(final Field field) {
        FTPServerExtension ftpServerExt = findAnnotation(field, FTPServerExtension.class).orElseThrow(
                () -> new JUnitException("Field " + field + " must be annotated with @"
                        + FTPServerExtension.class.getName()));

        return ftpServerExt.ftpPort();
    }

    /**
     * Wraps a field so it can be appended to a namespace as a part unique to that injection.
     */
    private static class FieldContext implements AnnotatedElementContext {

        private final Field field;

        private FieldContext(Field field) {
            this.field = field;
        }

        @Override
        public AnnotatedElement getAnnotatedElement() {
            return this.field;
        }
    }

}
