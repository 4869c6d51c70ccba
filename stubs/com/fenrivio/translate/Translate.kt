// Stand-in for the maker's translation SDK (com.fenrivio.translate), which can't be had and which no
// served package replaces offline: it translates word by word through a small word table.
package com.fenrivio.translate

import com.fenrivio.core.HaveFun
import java.util.Locale

class TranslateResult<T>(val isSuccess: Boolean, val message: String?, val result: T?)

class Translation(val text: String, val source: String)

class MultiTranslation(val texts: Array<String>, val source: String)

// The same word at the same place in each language's list.
private val wordTable = mapOf(
    "en" to listOf("hello", "world", "good", "morning", "night", "day", "yes", "no", "cat", "dog", "house", "water", "friend", "book"),
    "fr" to listOf("bonjour", "monde", "bon", "matin", "nuit", "jour", "oui", "non", "chat", "chien", "maison", "eau", "ami", "livre"),
    "es" to listOf("hola", "mundo", "buenos", "mañana", "noche", "día", "sí", "no", "gato", "perro", "casa", "agua", "amigo", "libro"),
    "de" to listOf("hallo", "welt", "guten", "morgen", "nacht", "tag", "ja", "nein", "katze", "hund", "haus", "wasser", "freund", "buch")
)

private val word = Regex("\\p{L}+")

private fun language(tag: String) = Locale.forLanguageTag(tag).language

// The table's language that knows the most of the texts' words.
private fun sourceOf(texts: Array<String>): String? {
    val words = texts.flatMap { text -> word.findAll(text).map { it.value.lowercase() }.toList() }
    return wordTable.entries.map { (code, known) -> code to words.count { it in known } }
        .filter { it.second > 0 }.maxByOrNull { it.second }?.first
}

private fun <T> translateAll(
    sourceLanguage: String?,
    targetLanguage: String,
    texts: Array<String>,
    result: (Array<String>, String) -> T
): TranslateResult<T> {
    val source = sourceLanguage?.let { language(it) } ?: sourceOf(texts)
        ?: return TranslateResult(false, "The source language could not be found", null)
    val from = wordTable[source] ?: return TranslateResult(false, "Unsupported source language: $source", null)
    val to = wordTable[language(targetLanguage)]
        ?: return TranslateResult(false, "Unsupported target language: $targetLanguage", null)
    val translated = texts.map { text ->
        word.replace(text) { match ->
            val index = from.indexOf(match.value.lowercase())
            if (index < 0) match.value
            else if (match.value[0].isUpperCase()) to[index].replaceFirstChar { it.uppercase() } else to[index]
        }
    }
    return TranslateResult(true, null, result(translated.toTypedArray(), source))
}

fun translate(core: HaveFun, sourceLanguage: String?, targetLanguage: String, text: String) =
    translateAll(sourceLanguage, targetLanguage, arrayOf(text)) { texts, source -> Translation(texts[0], source) }

fun multiTranslate(core: HaveFun, sourceLanguage: String?, targetLanguage: String, texts: Array<String>) =
    translateAll(sourceLanguage, targetLanguage, texts) { translated, source -> MultiTranslation(translated, source) }
