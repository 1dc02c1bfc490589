// Stand-in for Play Games Services v2 (sign-in, players, achievements, leaderboards, events).
// The device's player comes from the system properties playgames.player.id / playgames.player.name;
// without them nothing is authenticated. Achievements, scores and event counts are kept in memory.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.event.EventBuffer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object PlayGamesSdk {
    /**
     * Does nothing in this stub.
     */
    @JvmStatic fun initialize(context: Context) {}
}

class AuthenticationResult(val isAuthenticated: Boolean)

class Player(val playerId: String, val displayName: String)

class AnnotatedData<T>(private val data: T) {
    fun get(): T = data
}

private fun player(): Player? {
    val id = System.getProperty("playgames.player.id") ?: return null
    return Player(id, System.getProperty("playgames.player.name") ?: id)
}

private fun <T> signedIn(result: (Player) -> T): Task<T> =
    player()?.let { Tasks.forResult(result(it)) } ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

class GamesSignInClient {
    fun isAuthenticated(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(player() != null))
    // Shows no sign-in screen: it succeeds only when the player property is set and otherwise
    // fails with SIGN_IN_REQUIRED.
    fun signIn(): Task<AuthenticationResult> = signedIn { AuthenticationResult(true) }
}

class PlayersClient {
    val currentPlayer: Task<Player> get() = signedIn { it }
}

class AchievementsClient {
    val achievementsIntent: Task<Intent> get() = Tasks.forResult(Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"))
    fun increment(id: String, numSteps: Int) { PlayGames.achievements.merge(id, numSteps, Int::plus) }
    fun unlock(id: String) { PlayGames.unlocked.add(id) }
}

class LeaderboardsClient {
    fun getLeaderboardIntent(id: String): Task<Intent> =
        Tasks.forResult(Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", id))
    fun submitScore(id: String, score: Long) { PlayGames.scores[id] = score }
}

class EventsClient {
    fun load(forceReload: Boolean): Task<AnnotatedData<EventBuffer>> = signedIn { AnnotatedData(EventBuffer(HashMap(PlayGames.events))) }
    fun loadByIds(forceReload: Boolean, vararg ids: String): Task<AnnotatedData<EventBuffer>> =
        signedIn { AnnotatedData(EventBuffer(ids.associateWith { PlayGames.events[it] ?: 0L })) }
    fun increment(id: String, amount: Int) { PlayGames.events.merge(id, amount.toLong(), Long::plus) }
}

object PlayGames {
    val achievements = HashMap<String, Int>()
    val unlocked = HashSet<String>()
    val scores = HashMap<String, Long>()
    val events = HashMap<String, Long>()

    @JvmStatic fun getGamesSignInClient(activity: Activity) = GamesSignInClient()
    @JvmStatic fun getPlayersClient(activity: Activity) = PlayersClient()
    @JvmStatic fun getAchievementsClient(activity: Activity) = AchievementsClient()
    @JvmStatic fun getLeaderboardsClient(activity: Activity) = LeaderboardsClient()
    @JvmStatic fun getEventsClient(activity: Activity) = EventsClient()
}
