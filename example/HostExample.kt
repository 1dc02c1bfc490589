// The start: a host plays a game's part against MainAgent (mvn -B test -Pexample). Host (src/test) starts the
// server stand-in, fills the framework settings and the billing catalogue, and runs a plain game activity that
// hands itself to ActivityManager and forwards its lifecycle to MainAgent.
import com.game.payment.SessionManager
import com.torrora.android.sdk.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun play() {
        System.setProperty("playgames.player.id", "g-1")
        System.setProperty("playgames.player.name", "Player One")
        val game = Host.start()
        val agent = game.agent
        agent.initialize()
        Host.waitFor { SessionManager.isInitialized() }
        Host.logIn(game, "player@example.com")
        Host.waitFor { agent.events.any { it.startsWith("login") } }
        agent.reportCreateRole(Host.ROLE)
        agent.reportLoginRole(Host.ROLE)
        agent.reportLevelUp(Host.ROLE)
        Host.waitFor { Host.server.roleReports().size == 3 }
        Host.pay(game, "x|0|0|y|7")
        Host.waitFor { Host.calls.isNotEmpty() }
        agent.logout("")
        Host.waitFor { agent.events.last() == "logout" }
        agent.events.forEach { println("channel event: $it") }
        Host.calls.forEach { println("payment callback: $it") }
        println("server orders: ${Host.server.orders()}")
        Host.server.stop()
    }
}
