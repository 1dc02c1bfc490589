/*
 * Checks how Logger picks its level. The YYLogLevel config is read only on the first initLevel
 * after a reset, a value that is not a number leaves the level already set, and setLevel decides
 * which of debug, info, warn and error reach the log under tag T. For example, at level 1 debug is
 * dropped and info kept, and at level 3 warn is dropped and error kept.
 */
package app.device

import com.nirvana.channel.ConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Before
    fun reset() {
        // Clearing the private static levelConfig by reflection lets this test's initLevel read
        // the config again. Without it, the first test's reading would carry over to the others.
        Logger::class.java.getDeclaredField("levelConfig").apply { isAccessible = true }.set(null, null)
        Logger.setLevel(1)
        ShadowLog.clear()
    }

    private fun logged() = ShadowLog.getLogsForTag("T").map { it.msg }

    @Test
    fun levelComesFromSettingOnce() {
        ConfigHelper.configs["YYLogLevel"] = "0"
        Logger.initLevel()
        // This value is ignored because initLevel already took 0 above, so debug still logs.
        ConfigHelper.configs["YYLogLevel"] = "4"
        Logger.initLevel()
        Logger.debug("T", "d")
        assertEquals(listOf("d"), logged())
    }

    @Test
    fun nonNumberKeepsLevel() {
        ConfigHelper.configs["YYLogLevel"] = "verbose"
        Logger.initLevel()
        Logger.debug("T", "d")
        Logger.info("T", "i")
        Logger.setLevel(3)
        Logger.warn("T", "w")
        Logger.error("T", "e")
        assertEquals(listOf("i", "e"), logged())
        // Calling reset() mid-test clears the stored reading and brings the level back to 1, so
        // "+" is checked on its own. It also keeps level 1, so only info shows.
        reset()
        ConfigHelper.configs["YYLogLevel"] = "+"
        Logger.initLevel()
        Logger.debug("T", "d")
        Logger.info("T", "i")
        assertEquals(listOf("i"), logged())
    }
}
