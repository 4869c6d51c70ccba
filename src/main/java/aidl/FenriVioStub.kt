/*
 * Binder stub that decodes incoming calls for translation, language identification and
 * text-to-speech, branching on the transaction code in onTransact. Each branch checks the
 * interface token and reads its arguments in a fixed order. It then casts itself to SpeechService
 * to reach the context, the callback set or the availability check, does the work on the binder
 * thread (suspend work through runBlocking), and writes the reply. Translation and identification
 * results go back as a Bundle after a 1 marker, and boolean answers as 1 or 0. Register and
 * unregister change the callback set that SpeechService.progressListener iterates.
 */
package aidl

import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import app.speech.LanguageIdentifyTask
import app.speech.SpeakTask
import app.speech.SpeechService
import app.speech.logEvent
import com.fenrivio.core.HaveFun
import com.fenrivio.text2speech.TextSpeech
import com.fenrivio.translate.multiTranslate
import com.fenrivio.translate.translate
import java.io.IOException
import kotlinx.coroutines.runBlocking

abstract class FenriVioStub : android.os.Binder(), android.os.IInterface {
    init {
        // Attaching this object under DESCRIPTOR lets queryLocalInterface return it to callers in
        // the same process, so their calls skip parceling.
        this.attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): android.os.IBinder {
        return this
    }

    companion object {
        private const val DESCRIPTOR = "com.fenrivio.aidl.FenriVioInterface"
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match the client proxy's
         * numbering; they are not declared in numeric order (isSpeaking is +4, speak +5, stopSpeak
         * +6, register +7, unregister +8), and the literal codes 10 and 11 handled below are the
         * +9 and +10 slots.
         */
        val TRANSACTION_translate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0)
        val TRANSACTION_multiTranslate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1)
        val TRANSACTION_languageIdentify = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2)
        val TRANSACTION_isLanguageAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3)
        val TRANSACTION_registerUtteranceProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7)
        val TRANSACTION_unregisterUtteranceProgress =
            (android.os.IBinder.FIRST_CALL_TRANSACTION + 8)
        val TRANSACTION_speak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5)
        val TRANSACTION_stopSpeak = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6)
        val TRANSACTION_isSpeaking = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4)
    }

    /**
     * Returns true for every code it handles, and any other code falls through to
     * Binder.onTransact. Each branch must read its arguments in exactly the order the proxy wrote
     * them, because a Parcel is a sequential stream.
     */
    override fun onTransact(
        code: Int,
        data: android.os.Parcel,
        reply: android.os.Parcel,
        flags: Int
    ): Boolean {
        when (code) {
            TRANSACTION_translate -> {
                // enforceInterface throws SecurityException when the caller's interface token
                // differs from DESCRIPTOR, so no argument is read for a mismatched caller.
                data.enforceInterface(DESCRIPTOR)
                // text and targetLanguage are asserted with !!, so a null from the caller throws
                // NullPointerException before any work; sourceLanguage may be null and is passed
                // on unchanged.
                val text: String = data.readString()!!
                val sourceLanguage: String? = data.readString()
                val targetLanguage: String = data.readString()!!
                val service = this as SpeechService
                Log.d(
                    "FenriVio",
                    "translate#start#text=$text  sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage"
                )
                val result: Bundle = try {
                    val translateResult = translate(HaveFun.instance(), sourceLanguage, targetLanguage, text)
                    // State is 0 only when the call reports success and the translated text is
                    // non-empty; for example, a success carrying an empty string gives state 1,
                    // and errorMessage then takes the result's message.
                    val state =
                        if (translateResult.isSuccess && !TextUtils.isEmpty(translateResult.result?.text)) 0 else 1
                    val translation = translateResult.result?.text
                    val errorMessage = if (state == 0) null else translateResult.message
                    val source = translateResult.result?.source
                    Log.d(
                        "FenriVio",
                        "translate#finish#text=$text  state=$state  translation=$translation  errorMessage=$errorMessage  source=$source"
                    )
                    service.context.logEvent(if (state == 0) "TR_translate_success" else "TR_translate_fail")
                    Bundle().apply {
                        putInt("translate_state", state)
                        putString("translate_success_translation", translation)
                        putString("translate_failure_message", errorMessage)
                        putString("translate_success_source_language", source)
                    }
                } catch (e: IOException) {
                    // IOException failures are logged with errorcode 1 and reported as state 1
                    // with the exception's message; the translation and source keys are left
                    // unset, so a reader gets null for them.
                    e.printStackTrace()
                    service.context.logEvent("TR_translate_fail", hashMapOf("errorcode" to "1"))
                    Bundle().apply {
                        putInt("translate_state", 1)
                        putString("translate_failure_message", e.message)
                    }
                } catch (e: Exception) {
                    // Any other exception gets the same reply but is logged without the errorcode
                    // parameter.
                    e.printStackTrace()
                    service.context.logEvent("TR_translate_fail")
                    Bundle().apply {
                        putInt("translate_state", 1)
                        putString("translate_failure_message", e.message)
                    }
                }
                // Reply layout: the no-exception header, then 1 to say a Bundle follows, then the
                // Bundle itself; the client reads them in that order.
                reply.writeNoException()
                reply.writeInt(1)
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }
            TRANSACTION_multiTranslate -> {
                data.enforceInterface(DESCRIPTOR)
                // A null list fails at !! with NullPointerException, just as a null targetLanguage
                // does.
                val textList = data.createStringArrayList()!!
                val sourceLanguage: String? = data.readString()
                val targetLanguage: String = data.readString()!!
                val texts = textList.toTypedArray()
                Log.d(
                    "FenriVio",
                    "translate#start#text=$texts  sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage"
                )
                val result: Bundle = try {
                    val translateResult = multiTranslate(HaveFun.instance(), sourceLanguage, targetLanguage, texts)
                    // State 0 needs only a non-null texts array, so an empty array still counts as
                    // success; unlike translate, this branch logs no analytics event.
                    val state = if (translateResult.isSuccess && translateResult.result?.texts != null) 0 else 1
                    val translations = translateResult.result?.texts
                    val errorMessage = if (state == 0) null else translateResult.message
                    Log.d(
                        "FenriVio",
                        "translate#finish#text=$texts  state=$state  translation=$translations  errorMessage=$errorMessage"
                    )
                    val source = translateResult.result?.source
                    Bundle().apply {
                        putInt("translate_state", state)
                        // The translations use the same key as the single-text branch but hold a
                        // String array, so the client must read them with getStringArray.
                        putStringArray("translate_success_translation", translations)
                        putString("translate_failure_message", errorMessage)
                        putString("translate_success_source_language", source)
                    }
                } catch (e: Exception) {
                    // Every exception, IOException included, becomes state 1 with the exception's
                    // message.
                    e.printStackTrace()
                    Bundle().apply {
                        putInt("translate_state", 1)
                        putString("translate_failure_message", e.message)
                    }
                }
                reply.writeNoException()
                reply.writeInt(1)
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }
            TRANSACTION_languageIdentify -> {
                data.enforceInterface(DESCRIPTOR)
                val text: String = data.readString()!!
                val service = this as SpeechService
                // runBlocking holds the binder thread until identification ends; a null result is
                // answered with a 0 marker and no Bundle.
                val result: Bundle? = runBlocking { LanguageIdentifyTask(service, text).run() }
                reply.writeNoException()
                if (result != null) {
                    reply.writeInt(1)
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                } else {
                    reply.writeInt(0)
                }
                return true
            }
            TRANSACTION_isLanguageAvailable -> {
                data.enforceInterface(DESCRIPTOR)
                val language: String = data.readString()!!
                // The availability check also logs a success or fail event inside SpeechService;
                // the boolean is written as 1 or 0.
                val result: Boolean = (this as SpeechService).isLanguageAvailable(language)
                reply.writeNoException()
                reply.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_isSpeaking -> {
                data.enforceInterface(DESCRIPTOR)
                val service = this as SpeechService
                // Run inside runBlocking, so the binder thread waits for the answer before writing
                // the reply.
                val result: Boolean = runBlocking { TextSpeech.isSpeaking(service.context) }
                reply.writeNoException()
                reply.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_speak -> {
                data.enforceInterface(DESCRIPTOR)
                val text: String = data.readString()!!
                val language: String = data.readString()!!
                val service = this as SpeechService
                // The reply carries SpeakTask's boolean, and the binder thread is blocked until
                // that task returns.
                val result: Boolean = runBlocking { SpeakTask(service, text, language).run() }
                reply.writeNoException()
                reply.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_stopSpeak -> {
                data.enforceInterface(DESCRIPTOR)
                (this as SpeechService).context.logEvent("TR_stop_speak")
                // The stop event is logged before stopSpeak runs, so it is recorded even when
                // stopping returns false.
                val result: Boolean = TextSpeech.stopSpeak()
                reply.writeNoException()
                reply.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_registerUtteranceProgress -> {
                data.enforceInterface(DESCRIPTOR)
                // asInterface wraps the received binder, and a null binder yields a null callback
                // that is not added; added callbacks get onStart, onDone and onError from
                // SpeechService.progressListener.
                val callback: aidl.UtteranceProgressCallback? =
                    aidl.UtteranceProgressCallback.Stub.asInterface(data.readStrongBinder())
                val service = this as SpeechService
                if (callback != null) {
                    service.utteranceListeners.add(callback)
                }
                println(
                    "UtteranceProgressListener#registerUtteranceProgress#callback=$callback  " +
                        "${service.utteranceListeners.size}  ${service.utteranceListeners.firstOrNull()}"
                )
                reply.writeNoException()
                return true
            }
            TRANSACTION_unregisterUtteranceProgress -> {
                data.enforceInterface(DESCRIPTOR)
                val callback: aidl.UtteranceProgressCallback? =
                    aidl.UtteranceProgressCallback.Stub.asInterface(data.readStrongBinder())
                val service = this as SpeechService
                println(
                    "UtteranceProgressListener#unregisterUtteranceProgress#callback=$callback  " +
                        "${service.utteranceListeners.size}  ${service.utteranceListeners.firstOrNull()}"
                )
                // The callback is only checked for null and is not compared with the set's
                // entries, so any non-null callback empties the set, while a null one leaves it as
                // it is.
                if (callback != null) {
                    // Unregistering drops every registered callback
                    synchronized(service.utteranceListeners) {
                        service.utteranceListeners.clear()
                    }
                }
                reply.writeNoException()
                return true
            }
            // A nonzero int marks that a Bundle follows; it is consumed so the parcel is fully
            // read, and the answer is always 0.
            10 -> {
                data.enforceInterface(DESCRIPTOR)
                // The bundle argument is read and ignored
                if (data.readInt() != 0) {
                    Bundle.CREATOR.createFromParcel(data)
                }
                reply.writeNoException()
                reply.writeInt(0)
                return true
            }
            11 -> {
                data.enforceInterface(DESCRIPTOR)
                // The bundle argument is read and ignored
                if (data.readInt() != 0) {
                    Bundle.CREATOR.createFromParcel(data)
                }
                reply.writeNoException()
                reply.writeInt(0)
                return true
            }
            // Answers descriptor queries with DESCRIPTOR, so a client can confirm which interface
            // this binder serves.
            android.os.IBinder.INTERFACE_TRANSACTION -> {
                reply.writeString(DESCRIPTOR)
                return true
            }
        }
        return super.onTransact(code, data, reply, flags)
    }
}
