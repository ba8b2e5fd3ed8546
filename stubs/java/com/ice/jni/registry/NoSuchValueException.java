/* Stand-in for com.ice.jni.registry.NoSuchValueException: the value asked for does not exist. */
package com.ice.jni.registry;

public class NoSuchValueException extends RegistryException {
    public NoSuchValueException(String message) {
        super(message);
    }
}
