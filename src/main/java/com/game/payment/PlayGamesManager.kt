/*
 * Wraps Google Play Games Services sign-in, achievements, leaderboards and events behind one
 * singleton. The SDK is initialized once, when the object is first used, and each public call
 * except signInIfAuthenticated returns early if that setup failed; signIn reports the failure
 * through its callback, the others do nothing. Sign-in first checks for an existing session, falls
 * back to an explicit sign-in, and then loads the current player to report id and display name
 * through LoginCallback. Event loads hand the result to a DataCallBack or report an error message.
 * The achievement and leaderboard screens are launched with startActivityForResult using fixed
 * request codes.
 */
package com.game.payment

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.listener.DataCallBack

object PlayGamesManager {
    private var initialized = false

    /**
     * Runs once, on first access of the object. If the Play Games SDK class cannot be found or
     * initialization throws, the exception is logged and initialized stays false.
     */
    init {

        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk") // Check if SDK exists
            PlayGamesSdk.initialize(SDKImpl.getInstance().context)
            initialized = true
            Log.w("GSPlayGameV2Manager", "init finish")
        } catch (e: Exception) {
            Log.w("GSPlayGameV2Manager", "init ex " + e.message)
        }
    }
    /**
     * Request codes passed to startActivityForResult, so the calling activity's onActivityResult
     * can tell which Play Games screen returned.
     */
    private val RC_ACHIEVEMENT_UI = 9003
    private val RC_LEADERBOARD_UI = 9004
    fun signIn(activity: Activity, loginCallback: LoginCallback?) {
        if(!initialized){
            loginCallback?.onLoginFailed("17", "not init")
            return
        }
        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask ->
            val isAuthenticated = (isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated)
            // An already authenticated session goes straight to loading the player; otherwise
            // signIn() is tried, and it is only counted as a success if its result reports
            // authenticated.
            if (isAuthenticated) {
                // Continue with Play Games Services
                loadCurrentPlayer(activity, gamesSignInClient, loginCallback)
            } else {
               // Fall back to an explicit sign-in
               gamesSignInClient.signIn().addOnCompleteListener { signInTask ->
                    if (signInTask.isSuccessful && signInTask.result.isAuthenticated) {

                        loadCurrentPlayer(activity, gamesSignInClient, loginCallback)
                    } else {
                        // A failed task with no exception still reports a failure, with a fixed
                        // message.
                        if(signInTask.exception != null) {
                            Log.e("GSPlayGameV2Manager", "Sign-in failed: ${signInTask.exception?.message}")
                            loginCallback?.onLoginFailed("17", signInTask.exception?.message)
                        } else {
                            Log.e("GSPlayGameV2Manager", "Sign-in failed: Unknown error")
                            loginCallback?.onLoginFailed("17", "failed: Unknown error")
                        }
                    }
                }
            }
        }
    }

    /**
     * Final step of every successful sign-in path: a failed player query reports onLoginFailed
     * with the task's exception message, which may be null.
     */
    private fun loadCurrentPlayer(
        activity: Activity,
        gamesSignInClient: GamesSignInClient,
        loginCallback: LoginCallback?
    ) {
        PlayGames.getPlayersClient(activity).currentPlayer.addOnCompleteListener { playerTask ->
            if (!playerTask.isSuccessful) {
                loginCallback?.onLoginFailed("17", playerTask.exception?.message)
                return@addOnCompleteListener
            }
            Log.d("GSPlayGameV2Manager", "login success " + playerTask.result.playerId)
            if (loginCallback != null) {
                // Player id and display name come from the loaded player; the other arguments are
                // the fixed values "null", an empty string and "17".
                loginCallback.onLoginSuccess(playerTask.result.playerId, playerTask.result.displayName, "null", "", "17")
            }
        }
    }
    /**
     * Checks for an existing session and only calls signIn when one is found, so a missing session
     * ends in onLoginFailed and signIn never falls back to its explicit sign-in from here.
     */
    fun signInIfAuthenticated(activity: Activity, loginCallback: LoginCallback?) {
        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        gamesSignInClient.isAuthenticated()
            .addOnCompleteListener { task ->
                val isAuthenticated = (task.isSuccessful
                        && task.result != null && task.result!!.isAuthenticated)
                // Only proceed if authenticated
                if (isAuthenticated) {
                    signIn(activity, loginCallback)
                } else {
                    loginCallback?.onLoginFailed("17", "login not authenticated")
                }
            }
    }

    fun showAchievements(activity: Activity) {
        if(!initialized){
            return
        }
        PlayGames.getAchievementsClient(activity).achievementsIntent.addOnSuccessListener { intent -> startAchievementActivity(activity, intent) }
    }

    fun showLeaderboard(activity: Activity, leaderboardId: String) {
        if(!initialized){
            return
        }
        PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId).addOnSuccessListener { intent -> startLeaderboardActivity(activity, intent) }
    }

    fun updateAchievement(activity: Activity, type: Boolean , achievementsID: String, value: Int) {
        if(!initialized){
            return
        }
        // true increments the achievement by value; false unlocks it and ignores value.
        if(type){
            PlayGames.getAchievementsClient(activity).increment(achievementsID, value)
        } else {
            PlayGames.getAchievementsClient(activity).unlock(achievementsID)
        }
    }
    fun loadEvents(activity: Activity, eventCallBack:  DataCallBack?) {
        if(!initialized){
            return
        }
        // load(true) forces a fresh load instead of using cached data. On success the event buffer
        // from the annotated result is passed on, and the !! throws if the result holds no data.
        PlayGames.getEventsClient(activity).load(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                if (eventCallBack != null) {
                    eventCallBack.onSuccess(
                        task.result?.get()!!
                    )
                }
            } else {
                // Stays "10" when the exception is missing or not an ApiException; for an
                // ApiException it becomes its status code, for example "Error loading events 4".
                var message = "10"
                if (task.exception is ApiException) {
                    val apiException = task.exception as ApiException
                    message = apiException.statusCode.toString()
                }
                if (eventCallBack != null) {
                    eventCallBack.onFailure("Error loading events $message")
                }
                Log.d(
                  "GSPlayGameV2Manager", "Error loading events $message")
            }
        }
    }
    fun loadEventsByIds(activity: Activity, eventIds: Array<String>, eventCallback: DataCallBack?) {
        if(!initialized){
            return
        }
        // Same handling as loadEvents, but only for the given ids, passed through as varargs; an
        // empty array passes no ids.
        PlayGames.getEventsClient(activity).loadByIds(true, *eventIds).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                if (eventCallback != null) {
                    eventCallback.onSuccess(
                        task.result?.get()!!
                    )
                }
            } else {
                var message = "10"
                if (task.exception is ApiException) {
                    val apiException = task.exception as ApiException
                    message = apiException.statusCode.toString()
                }
                if (eventCallback != null) {
                    eventCallback.onFailure("Error loading events $message")
                }
                Log.d(
                    "GSPlayGameV2Manager", "Error loading events $message")
            }
        }

    }
    fun incrementEvent(activity: Activity, eventId: String, incrementAmount: Int) {
        if(!initialized){
            return
        }
        // Fire-and-forget: the returned task is not observed, so failures are not reported;
        // submitLeaderboardScore below works the same way.
        PlayGames.getEventsClient(activity).increment(eventId, incrementAmount)
    }
    fun submitLeaderboardScore(activity: Activity, leaderboardID: String, score: Long) {
        if(!initialized){
            return
        }
        PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardID, score)
    }

    private fun startAchievementActivity(activity: Activity, intent: Intent) {
        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI)
    }

    private fun startLeaderboardActivity(activity: Activity, intent: Intent) {
        activity.startActivityForResult(intent, RC_LEADERBOARD_UI)
    }
}
