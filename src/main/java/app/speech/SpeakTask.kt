package app.speech

import com.fenrivio.text2speech.TextSpeech
import java.util.Locale

class SpeakTask(
    val service: SpeechService,
    val text: String,
    val languageTag: String
) {

    suspend fun run(): Boolean {
        // The listener is set again before each speak so progress callbacks go to this service.
        TextSpeech.setUtteranceProgressListener(service.progressListener)
        return TextSpeech.speak(service.context, text, Locale.forLanguageTag(languageTag))
    }

}
