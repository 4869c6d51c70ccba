package com.fenrivio.app

import android.content.Context
import androidx.startup.Initializer
import app.speech.logEvent

class HLSInitializer : Initializer<HLSInitializer> {
    override fun create(context: Context): HLSInitializer {
        // Logs only when running under com.talpa.fenrivio. Under any other package, create does
        // nothing.
        if (context.packageName == "com.talpa.fenrivio") {
            context.applicationContext.logEvent("HLS_application_active")
        }
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return arrayListOf()
    }

}
