/* Stand-in for com.ice.jni.registry.RegistryException: a registry operation failed. */
package com.ice.jni.registry;

public class RegistryException extends Exception {
    public RegistryException(String message) {
        super(message);
    }
}
