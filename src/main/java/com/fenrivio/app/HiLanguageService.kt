/*
 * Bound service that initializes HaveFun on each bind with the key and secret from the Intent,
 * then hands back one lazily built SpeechService as the binder.
 */
package com.fenrivio.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.speech.SpeechService
import com.fenrivio.core.HaveFun

class HiLanguageService : Service() {

    // 获取SpeechService
    private val binder by lazy {
        SpeechService(applicationContext)
    }

    // @describe 获取binder
    override fun onBind(intent: Intent): IBinder {
        // Missing extras become empty strings before initialization.
        val appKey = intent.getStringExtra("app_key").orEmpty()
        val appSecret = intent.getStringExtra("app_secret").orEmpty()
        HaveFun.initialization(applicationContext, appKey, appSecret)
        return binder
    }
}
