/* Stand-in for com.ice.jni.registry.RegistryKey: a key of the file-kept registry (see Registry). Every change is
   written to the file at once. */
package com.ice.jni.registry;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryKey {
    public static final int ACCESS_READ = 0x20019;
    public static final int ACCESS_WRITE = 0x20006;

    /** Between a key's path and a value's name: key names hold no backslash, so no path holds two. */
    private static final String VALUE = "\\\\";

    private final String path;

    RegistryKey(String path) {
        this.path = path;
    }

    public RegistryKey openSubKey(String name, int access) throws NoSuchKeyException, RegistryException {
        String sub = path + "\\" + name;
        if (!Registry.entries().containsKey(sub))
            throw new NoSuchKeyException(sub);
        return new RegistryKey(sub);
    }

    /** Opens the sub key, creating it and any missing key above it first. */
    public RegistryKey createSubKey(String name, String className) throws RegistryException {
        return createSubKey(name, className, ACCESS_WRITE);
    }

    public RegistryKey createSubKey(String name, String className, int access) throws RegistryException {
        String sub = path;
        for (String part : name.split("\\\\"))
            if (part.length() > 0)
                Registry.entries().setProperty(sub += "\\" + part, "");
        Registry.save();
        return new RegistryKey(sub);
    }

    /** Deletes the sub key with all its values and keys. */
    public void deleteSubKey(String name) throws NoSuchKeyException, RegistryException {
        String sub = path + "\\" + name;
        Properties entries = Registry.entries();
        if (!entries.containsKey(sub))
            throw new NoSuchKeyException(sub);
        for (String entry : entries.stringPropertyNames())
            if (entry.equals(sub) || entry.startsWith(sub + "\\"))
                entries.remove(entry);
        Registry.save();
    }

    public String getStringValue(String name) throws NoSuchValueException, RegistryException {
        String data = Registry.entries().getProperty(path + VALUE + name);
        if (data == null)
            throw new NoSuchValueException(path + ": " + name);
        return data;
    }

    public void setValue(RegistryValue value) throws RegistryException {
        Registry.entries().setProperty(path, "");
        Registry.entries().setProperty(path + VALUE + value.getName(), value.getStoredData());
        Registry.save();
    }

    public void deleteValue(String name) throws NoSuchValueException, RegistryException {
        if (Registry.entries().remove(path + VALUE + name) == null)
            throw new NoSuchValueException(path + ": " + name);
        Registry.save();
    }

    /** The names of this key's values. */
    public Enumeration valueElements() throws RegistryException {
        Vector<String> names = new Vector<String>();
        for (String entry : Registry.entries().stringPropertyNames())
            if (entry.startsWith(path + VALUE))
                names.add(entry.substring(path.length() + VALUE.length()));
        return names.elements();
    }

    public void flushKey() throws RegistryException {
        Registry.save();
    }

    /** Nothing is held open for a key: its changes are already written. */
    public void closeKey() throws RegistryException {
    }

    /** Replaces each %NAME% by the environment variable of that name, where it is set. */
    public static String expandEnvStrings(String text) {
        Matcher m = Pattern.compile("%([^%]+)%").matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(result);
        return result.toString();
    }
}
