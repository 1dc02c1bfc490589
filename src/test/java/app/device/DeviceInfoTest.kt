/*
 * Robolectric tests of DeviceInfo's device id choice and its app facts. fresh() clears the
 * singleton so each call builds a new DeviceInfo, while the device.xml preferences stay, which
 * lets a test check that a stored id is read back. The id tests set oaid, extraId, the stored
 * value and ANDROID_ID to pin which source wins. The last test covers the version label, the root
 * check, launcher listing and URL opening.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.nirvana.android.ActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityManager.setActivity(activity)
    }

    private fun fresh(): DeviceInfo {
        // Sets the private static instance to null so getInstance creates a new object.
        DeviceInfo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return DeviceInfo.getInstance()
    }

    @Test
    fun deviceIdIsChosenInOrderAndKept() {
        val info = fresh()
        // oaid wins over extraId when both are set.
        info.oaid = "oaid-1234"
        info.extraId = "extra-5678"
        assertEquals("oaid-1234", info.getDeviceId(activity))
        // a new instance reads the stored id from device.xml
        assertEquals("oaid-1234", fresh().getDeviceId(activity))

        // With the stored id cleared, a new instance falls back to extraId.
        activity.getSharedPreferences("device.xml", Context.MODE_PRIVATE).edit().clear().commit()
        val second = fresh().apply { extraId = "extra-5678" }
        assertEquals("extra-5678", second.getDeviceId(activity))
    }

    @Test
    fun invalidIdsAreSkipped() {
        val prefs = activity.getSharedPreferences("device.xml", Context.MODE_PRIVATE)
        // The text "null" stored as an id, and the oaid and extraId set below, are all expected to
        // be passed over.
        prefs.edit().putString("device_id", "null").commit()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val info = fresh().apply { oaid = "unknown"; extraId = "00000000000000" }
        // The ANDROID_ID becomes a name-based UUID of its bytes, which is also stored as
        // device_id.
        val expected = UUID.nameUUIDFromBytes("a1b2c3d4".toByteArray()).toString()
        assertEquals(expected, info.getDeviceId(activity))
        assertEquals(expected, prefs.getString("device_id", null))

        prefs.edit().clear().commit()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // With this ANDROID_ID the id is not the hash; only its 36-character UUID length is
        // checked, and that it differs.
        val random = fresh().getDeviceId(activity)
        assertEquals(36, random.length)
        assertFalse(random == expected)
    }

    @Test
    fun appFacts() {
        val info = fresh()
        assertEquals("1.0(1)", info.versionLabel)
        assertFalse(info.isRooted)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.game"; name = "Main" }
        })
        val apps = ArrayList<String>()
        // One launcher entry yields a count of 1 and its package name in the list; a null list
        // gives -1.
        assertEquals(1, info.getLauncherApps(activity, apps))
        assertEquals(listOf("com.example.game"), apps)
        assertEquals(-1, info.getLauncherApps(activity, null))

        // openUrl reports true and starts an activity whose data is the given URL.
        assertTrue(DeviceInfo.openUrl(activity, "http://127.0.0.1/help"))
        assertEquals("http://127.0.0.1/help", shadowOf(activity).nextStartedActivity.dataString)
    }
}
