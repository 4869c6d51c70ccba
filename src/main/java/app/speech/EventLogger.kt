/*
 * Fire-and-forget event logging: logEvent returns at once, and a coroutine on a shared main scope
 * checks a remote-config flag before forwarding the event to applicationImpl.
 */
package app.speech

import android.content.Context
import android.util.Log
import com.zaz.translate.app.applicationImpl
import java.util.HashMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

private val mainScope by lazy {
    MainScope()
}

fun Context.logEvent(serverEventId: String, parameters: HashMap<String, String> = HashMap()) {
    mainScope.launch {
        // A null applicationImpl counts as disabled.
        val logEnabled =
            applicationImpl?.getBooleanFromRemoteConfig(applicationContext, "HLS_log_event_enabled") ?: false
        Log.d("HLS", "logEnabled=${logEnabled}")
        if (logEnabled) {
            applicationImpl?.logEvent(
                applicationContext, serverEventId, parameters, true, false
            )
        }
    }
}
