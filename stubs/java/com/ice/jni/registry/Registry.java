/* Stand-in for com.ice.jni.registry.Registry (the JNI Windows-registry library is not served by any registry):
   the registry's keys and values are kept in the properties file ~/.jni-registry.properties, one entry per key
   (its path) and one per value (key path, two backslashes, value name). */
package com.ice.jni.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Registry {
    public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");

    private static final File FILE = new File(System.getProperty("user.home"), ".jni-registry.properties");
    private static Properties entries;

    /** The stored keys and values, read from the file on first use. */
    static synchronized Properties entries() throws RegistryException {
        if (entries == null) {
            entries = new Properties();
            if (FILE.isFile()) {
                try (InputStream in = new FileInputStream(FILE)) {
                    entries.load(in);
                } catch (IOException e) {
                    throw new RegistryException("cannot read " + FILE + ": " + e);
                }
            }
        }
        return entries;
    }

    static synchronized void save() throws RegistryException {
        try (OutputStream out = new FileOutputStream(FILE)) {
            entries().store(out, "registry keys and values");
        } catch (IOException e) {
            throw new RegistryException("cannot write " + FILE + ": " + e);
        }
    }
}
