/*
 * Static helpers over the com.ice.jni.registry Windows registry binding. Each opens a subkey of a
 * given root by path, does one read, write, delete or count on it, and closes it again. openKey
 * turns a missing or unopenable key into null, and every caller returns at once on null. Each
 * RegistryException is caught, so failures never propagate: the method ends silently or returns
 * null. Writes go through setValue, which flushes the key after setting the value. main is a small
 * demonstration that opens a key read-only and tries to create a subkey beneath it.
 */
package com.cyvotia.core;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.util.Enumeration;

public class RegistryUtil
{

    /**
     * Only main uses this instance; the static helpers work solely through their RegistryKey
     * arguments.
     */
    Registry registry = new Registry();

    public static void main ( String[] args )
    {
        Registry registry = new RegistryUtil().registry;
        RegistryKey parent;
        RegistryKey child = null;

        parent = Registry.HKEY_LOCAL_MACHINE;

        String whichKeyExit = "Software\\America Online\\AOL";

        try {
            // If the key cannot be opened, child stays null. The call below then throws a
            // NullPointerException that the generic catch swallows, so main ends quietly.
            child = parent .openSubKey( whichKeyExit, RegistryKey.ACCESS_READ );
        } catch ( NoSuchKeyException ne ) {
            child = null;
        } catch ( RegistryException re ) {
            child = null;
        }

        try {
            child.createSubKey( "Demo111", "Demo222" );
        } catch ( Exception e ) {
        }
    } // main

    public String getStringValue ( RegistryKey root, String keyName,
            String valueName )
    {
        RegistryKey key;
        String value;

        // Null is returned both for a missing key and for a value that cannot be read.
        value = null;

        key = openKey( root, keyName, RegistryKey.ACCESS_READ );
        if ( key == null )
            return ( value );

        try {
            value = key.getStringValue( valueName );
        } catch ( RegistryException re ) {
        }

        return ( value );
    } // getStringValue

    public static void expandStringValue ( RegistryKey root, String keyName,
            String valueName )
    {
        RegistryKey key;

        key = openKey( root, keyName, RegistryKey.ACCESS_READ );
        if ( key == null )
            return;

        try {
            RegistryKey.expandEnvStrings( key.getStringValue( valueName ) );
        } catch ( RegistryException re ) {
        }

        closeQuietly( key );
        return;
    } // expandStringValue

    public static void deleteSubKey ( RegistryKey root, String keyName,
            String subKey )
    {
        RegistryKey key;

        // Deleting modifies the key, so it is opened with ACCESS_WRITE rather than ACCESS_READ.
        key = openKey( root, keyName, RegistryKey.ACCESS_WRITE );
        if ( key == null )
            return;

        try {
            // A subkey that does not exist is ignored, as is any other registry failure, and the
            // key is still closed afterwards.
            key.deleteSubKey( subKey );
        } catch ( NoSuchKeyException ne ) {
        } catch ( RegistryException re ) {
        }

        closeQuietly( key );
        return;
    } // deleteSubKey

    public static void deleteValue ( RegistryKey root, String keyName,
            String valueName )
    {
        RegistryKey key;

        key = openKey( root, keyName, RegistryKey.ACCESS_WRITE );
        if ( key == null )
            return;

        try {
            key.deleteValue( valueName );
        } catch ( NoSuchValueException ne ) {
        } catch ( RegistryException re ) {
        }

        closeQuietly( key );
        return;
    } // deleteValue

    public static void createAndFlush ( RegistryKey root, String keyName )
    {
        RegistryKey key;
        key = null;

        try {
            // The key is created with an empty class string. On failure, key stays null and the
            // method returns.
            key = root.createSubKey( keyName, "", RegistryKey.ACCESS_WRITE );
        } catch ( RegistryException re ) {
        }

        if ( key == null )
            return;

        try {
            // flushKey comes before closeKey so the new key is written out while the handle is
            // still open.
            key.flushKey();
            key.closeKey();
        } catch ( RegistryException re ) {
        }

        return;
    } // createAndFlush

    public static void setStringValue ( RegistryKey root, String keyName,
            String valueName, String value )
    {
        RegistryKey key;

        key = openKey( root, keyName, RegistryKey.ACCESS_WRITE );
        if ( key == null )
            return;

        // The value object is bound to the opened key. setValue writes and flushes it, and the key
        // is closed only afterwards.
        setValue( key, new RegStringValue( key, valueName, value ) );
        closeQuietly( key );

        return;
    } // setStringValue

    /**
     * Does not close the key; the caller keeps ownership of it.
     */
    public static void setValue ( RegistryKey key, RegistryValue rv )
    {
        try {
            key.setValue( rv );
            key.flushKey();
        } catch ( RegistryException re ) {
        }

        return;
    } // setValue

    /**
     * option is the access mask, such as ACCESS_READ or ACCESS_WRITE.
     */
    public static RegistryKey openKey ( RegistryKey root, String keyName,
            int option )
    {
        RegistryKey key;

        key = null;

        try {
            key = root.openSubKey( keyName, option );
        } catch ( NoSuchKeyException ne ) {
            key = null;
        } catch ( RegistryException re ) {
            key = null;
        }

        return ( key );
    } // openKey

    /**
     * Behaves like openKey: any failure to open gives null.
     */
    public static RegistryKey openSubKeyOrNull ( RegistryKey current,
            String subKeyName, int accessType )
    {
        RegistryKey result = null;

        try {
            result = current.openSubKey( subKeyName, accessType );
        } catch ( NoSuchKeyException exception ) {
            result = null;
        } catch ( RegistryException exception ) {
            result = null;
        }

        return ( result );
    }

    public static void countValues ( RegistryKey root, String keyName )
    {
        Enumeration values;

        RegistryKey key;
        key = openKey( root, keyName, RegistryKey.ACCESS_READ );
        if ( key == null )
            return;

        try {
            values = key.valueElements();

            int number = 0;

            while ( values.hasMoreElements() ) {

                // The cast expects the enumeration to yield String names. Any other element type
                // throws ClassCastException, which is not caught.
                String element = (String)values.nextElement();

                number++;
            }
        } catch ( RegistryException re ) {
            values = null;
        }
        closeQuietly( key );
    }

    /**
     * The key must be non-null, and every caller checks for null before calling this.
     */
    private static void closeQuietly ( RegistryKey key )
    {
        try {
            key.closeKey();
        } catch ( RegistryException re ) {
        }
    }

} // class
