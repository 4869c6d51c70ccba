/*
 * Holds the application context, the set of remote progress callbacks, and a text-to-speech
 * progress listener that sends each start, done and error event to every callback while holding a
 * lock on that set.
 */
package app.speech

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import aidl.FenriVioStub
import aidl.UtteranceProgressCallback
import com.fenrivio.text2speech.TextSpeech
import java.util.Locale
import kotlinx.coroutines.runBlocking

class SpeechService(applicationContext: Context) : FenriVioStub() {
    val context = applicationContext
    /**
     * The listener touches utteranceListeners only inside its callbacks, so declaring it before
     * that field is fine: the set is initialized once the constructor finishes.
     */
    val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            synchronized(utteranceListeners) {
                utteranceListeners.forEach { callback ->
                    callback.onStart(utteranceId)
                }
            }
        }

        override fun onDone(utteranceId: String?) {
            synchronized(utteranceListeners) {
                utteranceListeners.forEach { callback ->
                    callback.onDone(utteranceId)
                }
            }
            // Logged once per finished utterance, after every callback has run.
            context.logEvent("TR_speak_success")
            println("UtteranceProgressListener222#onDone#utteranceId=$utteranceId  utteranceProgressListener=${utteranceListeners.isEmpty()}")
        }

        override fun onError(utteranceId: String?) {
            synchronized(utteranceListeners) {
                utteranceListeners.forEach { callback ->
                    callback.onError(utteranceId)
                }
            }
        }
    }

    /**
     * Callbacks are iterated here and cleared in the stub while holding this set's lock.
     */
    val utteranceListeners = hashSetOf<UtteranceProgressCallback>()

    /**
     * Blocks the caller through runBlocking, turns the tag into a Locale with forLanguageTag, and
     * logs one of two events per call.
     */
    fun isLanguageAvailable(language: String): Boolean {
        val isAvailable = runBlocking {
            TextSpeech.isLanguageAvailable(context, Locale.forLanguageTag(language))
        }
        if (isAvailable) context.logEvent("TR_TTS_lan_available_success")
        else context.logEvent("TR_TTS_lan_available_fail")
        return isAvailable
    }
}
