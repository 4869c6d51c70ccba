// Stand-in for the host app's analytics and remote config, which are not rebuilt here: the app's
// Application sets itself as applicationImpl when it starts, reads remote config from its own settings
// and writes each event to the log.
package com.zaz.translate.app

import android.app.Application
import android.content.Context
import android.util.Log
import java.util.HashMap

interface ApplicationImpl {
    suspend fun getBooleanFromRemoteConfig(context: Context, key: String): Boolean

    fun logEvent(
        context: Context,
        eventId: String,
        parameters: HashMap<String, String>,
        toAnalytics: Boolean,
        toServer: Boolean
    )
}

var applicationImpl: ApplicationImpl? = null

class HostApplication : Application(), ApplicationImpl {
    override fun onCreate() {
        super.onCreate()
        applicationImpl = this
    }

    // A key that is unset reads false.
    override suspend fun getBooleanFromRemoteConfig(context: Context, key: String): Boolean =
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).getBoolean(key, false)

    override fun logEvent(
        context: Context,
        eventId: String,
        parameters: HashMap<String, String>,
        toAnalytics: Boolean,
        toServer: Boolean
    ) {
        Log.i("Analytics", "$eventId $parameters")
    }
}
