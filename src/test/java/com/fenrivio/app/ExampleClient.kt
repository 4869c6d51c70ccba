/*
 * Drives HiLanguageService as a client app would. startAndBind creates the service through
 * androidx.startup and onBind. The IBinder extensions write each request as a raw Parcel headed by
 * the interface token, send a numbered transaction and read the reply. call runs each transaction
 * on its own thread while the main thread keeps firing onInit on the newest TextToSpeech instance.
 * ProgressCallback records the progress events the service sends back, and these arrive only once
 * idleMainLooper runs the main looper's queued work.
 */
package com.fenrivio.app

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.speech.tts.TextToSpeech
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: a client app that binds HiLanguageService and calls every code of its interface on the
 * input given as system properties, doing the device's part of text-to-speech as well.
 * `mvn -q test -Dtest=ExampleClient -Dtext="Hello world|Good morning" -Dto=fr`
 */
@RunWith(RobolectricTestRunner::class)
class ExampleClient {
    @Test
    fun run() {
        val texts = System.getProperty("text", "Hello world|Good morning").split("|")
        // Without -Dfrom, null is sent and the service finds the source language itself, as "en"
        // for "Hello world".
        val from = System.getProperty("from")
        val to = System.getProperty("to", "fr")
        val speakLanguage = System.getProperty("speak", "en-US")
        // Each comma-separated tag becomes a voice that the shadow engine reports as available,
        // and isLanguageAvailable answers from these voices.
        System.getProperty("voices", "en-US").split(",").forEach {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it))
        }
        val service = startAndBind(logEvents = true)
        val callback = ProgressCallback()
        println("descriptor: ${service.descriptor()}")
        // The callback is registered before speak so that the utterance's onStart and onDone can
        // reach it.
        service.register(callback)
        texts.forEach { text -> println("translate \"$text\": ${describe(service.translate(text, from, to))}") }
        println("multiTranslate $texts: ${describe(service.multiTranslate(texts, from, to))}")
        texts.forEach { text -> println("languageIdentify \"$text\": ${describe(service.identify(text))}") }
        println("isLanguageAvailable $speakLanguage: ${service.isLanguageAvailable(speakLanguage)}")
        println("speak \"${texts[0]}\" $speakLanguage: ${service.speak(texts[0], speakLanguage)}")
        println("isSpeaking: ${service.isSpeaking()}")
        // Running the queued progress events sends them to the callback and leaves the looper
        // idle, so DeviceTextToSpeech then reports that nothing is speaking.
        idleMainLooper()
        println("isSpeaking when done: ${service.isSpeaking()}")
        println("stopSpeak: ${service.stopSpeak()}")
        service.unregister(callback)
        idleMainLooper()
        println("callbacks: ${callback.events}")
        println("logged events: ${loggedEvents()}")
    }

    /**
     * Keys are sorted so the output order is stable, and arrays are printed by content: a bundle
     * {b=2, a=[x, y]} gives "a=[x, y], b=2", and a null bundle gives null.
     */
    private fun describe(bundle: Bundle?) =
        bundle?.keySet()?.sorted()?.joinToString { key ->
            val value = bundle.get(key)
            "$key=${if (value is Array<*>) value.contentToString() else value}"
        }
}

private const val CALLBACK_DESCRIPTOR = "com.fenrivio.aidl.UtteranceProgressCallback"
/**
 * This token is written first into every call's data, and descriptor() is expected to return it.
 */
private const val DESCRIPTOR = "com.fenrivio.aidl.FenriVioInterface"

/** The device's part of Robolectric's TTS engine: it is speaking while its utterance's events wait. */
@Implements(TextToSpeech::class)
class DeviceTextToSpeech : ShadowTextToSpeech() {
    @Implementation
    protected fun isSpeaking(): Boolean =
        lastSpokenText != null && !isStopped && !shadowOf(Looper.getMainLooper()).isIdle
}

/** Sets the host's remote config, starts the manifest's InitializationProvider and binds the service. */
fun startAndBind(logEvents: Boolean): IBinder {
    val context = RuntimeEnvironment.getApplication()
    if (logEvents) {
        // This turns on HLS_log_event_enabled in the preferences file that the host reads its
        // remote config from. Nothing here clears it, so false only leaves the flag as it was.
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putBoolean("HLS_log_event_enabled", true).commit()
    }
    // Each start is a new process: androidx.startup runs an initializer once per process.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // Creating the provider runs its onCreate, which is where androidx.startup runs the
    // initializers that the manifest names.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talpa.fenrivio.androidx-startup")
    val intent = Intent(context, HiLanguageService::class.java)
        .putExtra("app_key", "example-key").putExtra("app_secret", "example-secret")
    // The binder from onBind is used directly, with no ServiceConnection. The same intent, with
    // its key and secret extras, is used for both create and bind.
    return Robolectric.buildService(HiLanguageService::class.java, intent).create().get().onBind(intent)
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** The events that reached the host app's analytics stand-in. */
fun loggedEvents(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg.substringBefore(' ') }

/**
 * Makes the call on a binder thread of its own, as a client's proxy reaches a service, while this
 * main thread answers the TTS engine's onInit as the device does.
 */
fun <T> IBinder.call(code: Int, write: Parcel.() -> Unit = {}, read: Parcel.() -> T): T {
    // The binder thread sets this, and the main thread reads it only after that thread has ended,
    // which join makes visible here.
    var result: Result<T>? = null
    val binderThread = thread {
        result = runCatching {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.write()
                transact(code, data, reply, 0)
                // This throws any exception the service wrote into the reply. runCatching keeps
                // it, and getOrThrow rethrows it on the calling thread.
                reply.readException()
                reply.read()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
    // The main thread polls every 10 ms until the call ends and calls onInit(SUCCESS) each round,
    // so a call that is waiting on a new engine's init can go on.
    while (binderThread.isAlive) {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        binderThread.join(10)
    }
    return result!!.getOrThrow()
}

/** getInterfaceDescriptor's transaction, which carries no token. */
fun IBinder.descriptor(): String? {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
        // Binder answers this code itself by writing its descriptor string, so there is no
        // exception header to read first.
        transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0)
        return reply.readString()
    } finally {
        reply.recycle()
        data.recycle()
    }
}

private fun Parcel.readBundleResult(): Bundle? =
    if (readInt() != 0) Bundle.CREATOR.createFromParcel(this).apply { size() } else null

fun IBinder.translate(text: String, from: String?, to: String) =
    call(1, { writeString(text); writeString(from); writeString(to) }) { readBundleResult() }

fun IBinder.multiTranslate(texts: List<String>, from: String?, to: String) =
    call(2, { writeStringList(texts); writeString(from); writeString(to) }) { readBundleResult() }

fun IBinder.identify(text: String) = call(3, { writeString(text) }) { readBundleResult() }

fun IBinder.isLanguageAvailable(languageTag: String) = call(4, { writeString(languageTag) }) { readBoolean() }

fun IBinder.isSpeaking() = call(5) { readBoolean() }

fun IBinder.speak(text: String, languageTag: String) =
    call(6, { writeString(text); writeString(languageTag) }) { readBoolean() }

fun IBinder.stopSpeak() = call(7) { readBoolean() }

/**
 * Nothing is read back, because the reply carries only the exception header, which call checks.
 */
fun IBinder.register(callback: IBinder) = call(8, { writeStrongBinder(callback) }) {}

fun IBinder.unregister(callback: IBinder) = call(9, { writeStrongBinder(callback) }) {}

/** A client app's progress callback, as its generated stub reads codes 1 to 3. */
class ProgressCallback : Binder() {
    val events = mutableListOf<String>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Codes other than 1 to 3 go to Binder's own handling, before any token check.
        val event = when (code) {
            1 -> "onStart"
            2 -> "onDone"
            3 -> "onError"
            else -> return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(CALLBACK_DESCRIPTOR)
        // The one argument is the utterance id, so events read like "onDone <id>".
        events += "$event ${data.readString()}"
        println("callback: ${events.last()}")
        reply?.writeNoException()
        return true
    }
}
