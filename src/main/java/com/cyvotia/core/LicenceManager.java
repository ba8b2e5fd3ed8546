package com.cyvotia.core;

import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.zip.CRC32;

/**
 * The licence store: the trial keys (version, seconds left, count) kept under one registry key
 * through RegistryUtil, the computer ID, and activation. No rule for valid activation codes is
 * known here, so every code is refused and the program is never licensed: the trial stays in force.
 */
public class LicenceManager
{
    RegistryKey root = Registry.HKEY_LOCAL_MACHINE;
    String keyName = "Software\\RC flight simulator";
    RegistryKey key = null;

    boolean activated = false;

    public LicenceManager()
    {
    }

    /** Opens the store's key; it stays null when the store does not exist yet. */
    public void open()
    {
        key = RegistryUtil.openKey( root, keyName, RegistryKey.ACCESS_WRITE );
    }

    public boolean exists()
    {
        return key != null;
    }

    public void create()
    {
        RegistryUtil.createAndFlush( root, keyName );
        open();
    }

    /** Returns null when the store or the value is missing. */
    public String read( String valueName )
    {
        return new RegistryUtil().getStringValue( root, keyName, valueName );
    }

    /** Returns false when the value could not be stored. */
    public boolean write( String valueName, String value )
    {
        if ( key == null )
            open();
        if ( key == null )
            return false;

        try {
            key.setValue( new RegStringValue( key, valueName, value ) );
            key.flushKey();
        } catch ( RegistryException re ) {
            return false;
        }
        return true;
    }

    /** Stores each default only where its value is missing, so a running trial keeps its time. */
    public void initialize( String timeKey, String timeDefault, String countKey, String countDefault )
    {
        if ( read( timeKey ) == null )
            write( timeKey, timeDefault );
        if ( read( countKey ) == null )
            write( countKey, countDefault );
    }

    public boolean isLicensed()
    {
        return isActivated();
    }

    public boolean isActivated()
    {
        return activated;
    }

    /** No code is known to be valid, so every code is refused. */
    public boolean activate( String code )
    {
        return false;
    }

    /** Nothing is ever activated here, so there is no deactivation number to give: 0. */
    public int deactivate()
    {
        activated = false;
        return 0;
    }

    /**
     * A number that stays the same on this computer: the CRC of the machine id, or of the host
     * name where there is no machine id.
     */
    public String getComputerId()
    {
        String id = null;
        try {
            BufferedReader reader = new BufferedReader( new FileReader( "/etc/machine-id" ) );
            id = reader.readLine();
            reader.close();
        } catch ( Exception e ) {
        }
        try {
            if ( id == null || id.trim().length() == 0 )
                id = InetAddress.getLocalHost().getHostName();
        } catch ( Exception e ) {
            id = "unknown";
        }
        CRC32 crc = new CRC32();
        crc.update( id.trim().getBytes() );
        return "" + crc.getValue();
    }
}
