// Stand-in for the maker's language identification SDK (com.fenrivio.languageid), which can't be had:
// it hands the text on to the optimaize language detector and its built-in profiles.
package com.fenrivio.languageid

import android.content.Context
import com.fenrivio.core.HaveFun
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader

sealed class LanguageIdentify {
    class Success(val languageCode: String) : LanguageIdentify()
    object UnIdentify : LanguageIdentify()
    class Failure(val error: Exception) : LanguageIdentify()
}

private val detector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard())
        .withProfiles(LanguageProfileReader().readAllBuiltIn())
        .minimalConfidence(0.5)
        .build()
}

// No language at least as likely as all the others together, empty text included, is UnIdentify.
suspend fun HaveFun.identifyLanguage(context: Context, text: String): LanguageIdentify = try {
    val language = detector.detect(text)
    if (language.isPresent) LanguageIdentify.Success(language.get().language) else LanguageIdentify.UnIdentify
} catch (e: Exception) {
    LanguageIdentify.Failure(e)
}
