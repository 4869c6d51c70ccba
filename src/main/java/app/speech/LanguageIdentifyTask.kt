/*
 * Runs language identification on one text through the shared HaveFun instance, logs a success or
 * failure event on the service context, and packs the outcome into a Bundle holding an int state,
 * the detected language code and a failure message.
 */
package app.speech

import android.os.Bundle
import android.util.Log
import com.fenrivio.core.HaveFun
import com.fenrivio.languageid.LanguageIdentify
import com.fenrivio.languageid.identifyLanguage

// @describe 识别文本语言，结果放入Bundle
class LanguageIdentifyTask(
    val service: SpeechService,
    val text: String
) {

    suspend fun run(): Bundle {
        val core = HaveFun.instance()
        val result = core.identifyLanguage(service.context, text)
        // 0 = 识别成功, 1 = 识别失败
        val state: Int
        // Any result other than Success counts as failure with state 1, but the message is set
        // only for UnIdentify, so other failures leave both strings null in the Bundle.
        when (result) {
            is LanguageIdentify.Success -> {
                service.context.logEvent("TR_lan_identify_sucess")
                state = 0
            }
            else -> {
                service.context.logEvent("TR_lan_identify_fail")
                state = 1
            }
        }
        val successLanguageId = if (result is LanguageIdentify.Success) result.languageCode else null
        val failureMessage = if (result is LanguageIdentify.UnIdentify) "unIdentify" else null
        Log.d("FenriVio", "languageIdentify#complate#language=$successLanguageId   errorMessage=$failureMessage")
        return Bundle().apply {
            putInt("language_id_state", state)
            putString("language_id_success_language", successLanguageId)
            putString("language_id_failure_message", failureMessage)
        }
    }

}
