package net.elmetra.westtraveltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.hzgames.service.MultiscreenService;

import org.elmetra.AppTestCase;
import org.junit.Test;

/** Job 8: the boot receiver records the boot time and starts the multiscreen service. */
public class BootCompleteTest extends AppTestCase {
	private Intent boot() {
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(context()).getNextStartedService();
	}

	@Test
	public void bootStoresTimeAndStartsBundledService() {
		Intent service = boot();
		assertEquals(MultiscreenService.class.getName(), service.getComponent().getClassName());
		SharedPreferences prefs = context().getSharedPreferences("boot", 0);
		assertTrue(prefs.getString("timestamp", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/**
	 * The app targets SDK 19, where a service may be started by action alone; Robolectric refuses
	 * such an intent whatever the target, so the refusal shows which intent the receiver used.
	 */
	@Test
	public void bootStartsRemoteServiceWhenItsPackageIsInstalled() {
		PackageInfo remote = new PackageInfo();
		remote.packageName = "cn.hzgames.multiscreen";
		shadowOf(context().getPackageManager()).installPackage(remote);
		try {
			boot();
			fail("the remote service was not asked for");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("{ act=cn.hzgames.service.remote.MultiscreenService }"));
		}
		assertFalse(context().getSharedPreferences("boot", 0).contains("timestamp"));
	}
}
