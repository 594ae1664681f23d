/*
 * Concatenates trimmed, non-empty transcript parts, putting a single space only where a pause
 * separates them and both neighbouring characters are in spaced scripts; the result then goes
 * through formatTranscript.
 */
package me.fensavel.whispertype.voice

fun joinTranscriptParts(parts: List<TranscriptPart>): String {
    val out = StringBuilder()
    // For example, "hello" then "world" after a pause gives "hello world", but without a pause
    // gives "helloworld"; "你好" then "世界" after a pause stays "你好世界".
    for (part in parts) {
        val text = part.text.trim()
        // Blank parts are skipped, so they cannot produce doubled spaces.
        if (text.isEmpty()) continue
        // A space is added only before a part that follows a pause, and not when either side is in
        // a script written without spaces.
        if (
            out.isNotEmpty() &&
            part.startsAfterPause &&
            !out[out.length - 1].isUnspacedScript() &&
            !text[0].isUnspacedScript()
        ) {
            out.append(' ')
        }
        out.append(text)
    }
    return formatTranscript(out.toString())
}

/**
 * Every segment counts as following a pause.
 */
fun joinTranscriptSegments(segments: List<String>): String =
    joinTranscriptParts(segments.map { TranscriptPart(it, startsAfterPause = true) })

/**
 * Compares single UTF-16 code units against these ranges, so a character outside the Basic
 * Multilingual Plane never matches.
 */
private fun Char.isUnspacedScript(): Boolean =
    code in 0x4E00..0x9FFF || // Han
        code in 0x3040..0x30FF || // Kana
        code in 0x3100..0x312F || // Bopomofo
        code in 0x31A0..0x31BF || // Bopomofo extensions
        code in 0x0E00..0x0E7F || // Thai
        code in 0x0E80..0x0EFF || // Lao
        code in 0x1780..0x17FF || // Khmer
        code in 0x1000..0x109F || // Myanmar
        code in 0x3000..0x303F || // CJK punctuation
        code in 0xFF01..0xFF65    // Full-width punctuation
