package app.speech

import com.fenrivio.text2speech.TextSpeech
import java.util.Locale

class SpeakTask(
    val engine: SpeechService,
    val text: String,
    val languageTag: String
) {

    suspend fun run(): Boolean {
        // The listener is set again before each speak so progress callbacks go to this engine.
        TextSpeech.setUtteranceProgressListener(engine.progressListener)
        return TextSpeech.speak(engine.context, text, Locale.forLanguageTag(languageTag))
    }

}
