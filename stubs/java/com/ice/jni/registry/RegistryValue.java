/* Stand-in for com.ice.jni.registry.RegistryValue: a named value of a registry key. */
package com.ice.jni.registry;

public abstract class RegistryValue {
    private final RegistryKey key;
    private final String name;

    protected RegistryValue(RegistryKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value's data as it is stored. */
    abstract String getStoredData();
}
