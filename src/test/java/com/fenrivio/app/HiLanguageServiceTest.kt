/*
 * Checks HiLanguageService end to end through the ExampleClient helpers. Each test binds a fresh
 * service, sends interface codes and asserts on the returned Bundle keys, the booleans or the
 * Analytics log. The expected words, languages and messages follow the stub SDKs' word table and
 * language profiles and Robolectric's TTS shadow.
 */
package com.fenrivio.app

import android.speech.tts.TextToSpeech
import app.speech.SpeechService
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class HiLanguageServiceTest {

    @Test
    fun translateUsesTheTableAndReportsWhatItLacks() {
        val service = startAndBind(logEvents = true)
        // With no source given, "Hello world" is matched against the word table as English. Each
        // word is swapped by its position and keeps its capital, which gives "Bonjour monde".
        val result = service.translate("Hello world", null, "fr")!!
        assertEquals(0, result.getInt("translate_state"))
        assertEquals("Bonjour monde", result.getString("translate_success_translation"))
        assertEquals("en", result.getString("translate_success_source_language"))
        // Japanese has no word list, so the call fails with state 1 and a message that names ja.
        val failure = service.translate("Hello world", "en", "ja")!!
        assertEquals(1, failure.getInt("translate_state"))
        assertTrue(failure.getString("translate_failure_message")!!.contains("ja"))
        // The main looper is idled before the log is read, so logging left on the looper has run.
        idleMainLooper()
        assertTrue(loggedEvents().contains("TR_translate_success"))
    }

    @Test
    fun multiTranslateGivesOneTranslationEachText() {
        val result = startAndBind(logEvents = false).multiTranslate(listOf("good morning", "good night"), "en", "de")!!
        assertEquals(0, result.getInt("translate_state"))
        // Translation goes word by word through the table: good is its third entry, guten in
        // German, and night is its fifth, nacht.
        assertArrayEquals(arrayOf("guten morgen", "guten nacht"), result.getStringArray("translate_success_translation"))
    }

    @Test
    fun languageIdentifyNamesTheLanguageOrSaysUnIdentify() {
        val service = startAndBind(logEvents = false)
        val french = service.identify("Je voudrais une tasse de café avec du lait, s'il vous plaît.")!!
        assertEquals(0, french.getInt("language_id_state"))
        assertEquals("fr", french.getString("language_id_success_language"))
        // Empty text finds no language, so it comes back as state 1 with the message unIdentify
        // and no language.
        val empty = service.identify("")!!
        assertEquals(1, empty.getInt("language_id_state"))
        assertNull(empty.getString("language_id_success_language"))
        assertEquals("unIdentify", empty.getString("language_id_failure_message"))
    }

    @Test
    fun isLanguageAvailableAsksTheInstalledVoices() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val service = startAndBind(logEvents = false)
        assertTrue(service.isLanguageAvailable("en-US"))
        assertFalse(service.isLanguageAvailable("fr-FR"))
    }

    @Test
    fun speakingIsReportedAndCanBeStopped() {
        val service = startAndBind(logEvents = false)
        assertTrue(service.speak("Hello", "en-US"))
        // This is true because the utterance's progress events have not run yet.
        assertTrue(service.isSpeaking())
        assertTrue(service.stopSpeak())
        assertFalse(service.isSpeaking())
    }

    @Test
    fun progressReachesTheRegisteredCallbackUntilItIsUnregistered() {
        val service = startAndBind(logEvents = false)
        val callback = ProgressCallback()
        service.register(callback)
        assertTrue(service.speak("Hello", "en-US"))
        idleMainLooper()
        assertEquals(2, callback.events.size)
        // The utterance id is new for each speak, so it is taken from the first event.
        val utteranceId = callback.events[0].removePrefix("onStart ")
        assertEquals(listOf("onStart $utteranceId", "onDone $utteranceId"), callback.events)
        // The engine reports a failed utterance to the listener that speak set.
        (service as SpeechService).progressListener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        assertEquals("onError $utteranceId", callback.events.last())
        service.unregister(callback)
        assertTrue(service.speak("Hello again", "en-US"))
        idleMainLooper()
        // The count stays at three because, after unregister, the second utterance's events reach
        // no callback.
        assertEquals(3, callback.events.size)
    }

    @Test
    fun descriptorAndReservedCodesAnswer() {
        val service = startAndBind(logEvents = false)
        assertEquals("com.fenrivio.aidl.FenriVioInterface", service.descriptor())
        // Codes 10 and 11 are each sent one int, here 0, and must answer 0.
        assertEquals(0, service.call(10, { writeInt(0) }) { readInt() })
        assertEquals(0, service.call(11, { writeInt(0) }) { readInt() })
    }

    @Test
    fun activationIsLoggedAtAppStartOnlyWhenRemoteConfigEnablesIt() {
        startAndBind(logEvents = false)
        idleMainLooper()
        assertFalse(loggedEvents().contains("HLS_application_active"))
        startAndBind(logEvents = true)
        idleMainLooper()
        // The log still holds the first start's events, so this holds only because the second
        // start, with the flag set, logged the activation itself.
        assertTrue(loggedEvents().contains("HLS_application_active"))
    }
}
