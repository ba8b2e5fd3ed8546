/* Stand-in for com.ice.jni.registry.NoSuchKeyException: the key asked for does not exist. */
package com.ice.jni.registry;

public class NoSuchKeyException extends RegistryException {
    public NoSuchKeyException(String message) {
        super(message);
    }
}
