// Stand-in for the maker's text-to-speech SDK (com.fenrivio.text2speech), which can't be had: it drives
// Android's own TextToSpeech engine.
package com.fenrivio.text2speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

object TextSpeech {
    private var engine: TextToSpeech? = null
    private var initialized: CompletableDeferred<Boolean>? = null
    private var listener: UtteranceProgressListener? = null

    // The engine is made once, from the application context, and awaited until its onInit.
    private suspend fun engine(context: Context): TextToSpeech? {
        val ready = synchronized(this) {
            initialized ?: CompletableDeferred<Boolean>().also { ready ->
                initialized = ready
                engine = TextToSpeech(context.applicationContext) { status ->
                    ready.complete(status == TextToSpeech.SUCCESS)
                }.apply { listener?.let { setOnUtteranceProgressListener(it) } }
            }
        }
        return if (ready.await()) engine else null
    }

    fun setUtteranceProgressListener(listener: UtteranceProgressListener) {
        this.listener = listener
        engine?.setOnUtteranceProgressListener(listener)
    }

    suspend fun speak(context: Context, text: String, locale: Locale): Boolean {
        val tts = engine(context) ?: return false
        tts.setLanguage(locale)
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString()) == TextToSpeech.SUCCESS
    }

    suspend fun isLanguageAvailable(context: Context, locale: Locale): Boolean =
        (engine(context)?.isLanguageAvailable(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE

    suspend fun isSpeaking(context: Context): Boolean = engine(context)?.isSpeaking ?: false

    fun stopSpeak(): Boolean = engine?.stop() == TextToSpeech.SUCCESS
}
