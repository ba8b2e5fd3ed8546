/* Stand-in for com.ice.jni.registry.RegStringValue: a string value of a registry key. */
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {
    private final String data;

    public RegStringValue(RegistryKey key, String name, String data) {
        super(key, name);
        this.data = data;
    }

    String getStoredData() {
        return data;
    }
}
