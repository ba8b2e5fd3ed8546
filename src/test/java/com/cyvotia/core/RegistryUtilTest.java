package com.cyvotia.core;

import static org.junit.Assert.*;

import org.junit.Test;

import com.cyvotia.Headless;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

/** The licence store's helpers over the registry (a stand-in keeping its keys under user.home). */
public class RegistryUtilTest {

	/** Before Registry is loaded: the stand-in names its file from user.home when its class loads. */
	static {
		Headless.tempHome();
	}

	static final RegistryKey ROOT = Registry.HKEY_LOCAL_MACHINE;

	/** As LicenceManager keeps the trial: create the key, write a value, read it back through a new reader. */
	@Test
	public void valueWrittenIsReadBack() {
		String key = "Software\\RegistryUtilTest\\" + System.nanoTime();
		assertNull(RegistryUtil.openKey(ROOT, key, RegistryKey.ACCESS_WRITE));
		RegistryUtil.createAndFlush(ROOT, key);
		assertNotNull(RegistryUtil.openKey(ROOT, key, RegistryKey.ACCESS_WRITE));
		RegistryUtil.setStringValue(ROOT, key, "v001", "600");
		assertEquals("600", new RegistryUtil().getStringValue(ROOT, key, "v001"));
		RegistryUtil.setStringValue(ROOT, key, "v001", "599");
		assertEquals("599", new RegistryUtil().getStringValue(ROOT, key, "v001"));
	}

	/** Missing keys and values read as null; deleting a value or key takes it away; none of it throws. */
	@Test
	public void missingAndDeletedEntriesReadAsNull() {
		String parent = "Software\\RegistryUtilTest" + System.nanoTime();
		assertNull(new RegistryUtil().getStringValue(ROOT, parent, "v002"));
		RegistryUtil.setStringValue(ROOT, parent, "v002", "2");
		assertNull(new RegistryUtil().getStringValue(ROOT, parent, "v002"));
		RegistryUtil.createAndFlush(ROOT, parent + "\\Sub");
		RegistryUtil.setStringValue(ROOT, parent + "\\Sub", "v002", "2");
		assertNull(new RegistryUtil().getStringValue(ROOT, parent + "\\Sub", "Version"));
		RegistryUtil.deleteValue(ROOT, parent + "\\Sub", "v002");
		assertNull(new RegistryUtil().getStringValue(ROOT, parent + "\\Sub", "v002"));
		RegistryUtil.deleteValue(ROOT, parent + "\\Sub", "v002");
		RegistryUtil.deleteSubKey(ROOT, parent, "Sub");
		assertNull(RegistryUtil.openKey(ROOT, parent + "\\Sub", RegistryKey.ACCESS_READ));
		RegistryUtil.deleteSubKey(ROOT, parent, "Sub");
	}

	/** The demo creates its subkey under the AOL key when that key is there, and quietly does nothing when not. */
	@Test
	public void demoCreatesItsSubKeyUnderAnExistingKey() {
		String key = "Software\\America Online\\AOL";
		RegistryUtil.main(new String[0]);
		assertNull(RegistryUtil.openKey(ROOT, key, RegistryKey.ACCESS_READ));
		RegistryUtil.createAndFlush(ROOT, key);
		RegistryUtil.main(new String[0]);
		assertNotNull(RegistryUtil.openKey(ROOT, key + "\\Demo111", RegistryKey.ACCESS_READ));
	}
}
