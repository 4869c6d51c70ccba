// Stand-in for the maker's SDK core (com.fenrivio.core), which can't be had: it only keeps the one
// core that the translation, language identification and text-to-speech calls run on.
package com.fenrivio.core

import android.content.Context

class HaveFun private constructor() {

    companion object {
        @Volatile
        private var core: HaveFun? = null

        // The key and secret name the client's account at the maker; this stand-in has no account
        // service to check them with.
        fun initialization(context: Context, appKey: String, appSecret: String) {
            core = HaveFun()
        }

        fun instance(): HaveFun = core ?: throw IllegalStateException("HaveFun is not initialized")
    }
}
