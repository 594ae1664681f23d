/*
 * Tests ModelManifest on a temp folder: a written spec and generation read back equal, and read
 * throws IllegalArgumentException for edited manifests.
 */
package me.fensavel.whispertype.voice

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ModelManifestTest {
    private val directory: File = Files.createTempDirectory("model").toFile()

    private val spec = ModelSpec(
        id = "sample",
        title = "Sample",
        approxSizeMb = 0,
        layout = ModelLayout.Whisper("encoder.onnx", "decoder.onnx", "tokens.txt"),
        languagePolicy = LanguagePolicy.Selectable(listOf("", "en", "de"), defaultCode = ""),
        artifacts = listOf(ModelArtifact("encoder.onnx", ""), ModelArtifact("decoder.onnx", ""), ModelArtifact("tokens.txt", "")),
        maxSegmentMs = 20_000L,
    )

    @Test
    fun writeThenReadGivesTheSameModel() {
        ModelManifest.write(directory, spec, "7")

        // InstalledModelManifest pairs the spec with the generation string, so "7" must come back
        // unchanged.
        assertEquals(InstalledModelManifest(spec, "7"), ModelManifest.read(directory))
    }

    @Test
    fun readRejectsInvalidManifests() {
        ModelManifest.write(directory, spec, "1")
        val written = File(directory, ModelManifest.FILE_NAME).readText()
        // Each case starts again from the JSON as written, so every edit is tried alone against an
        // otherwise valid file.
        fun rejects(edit: JSONObject.() -> Unit) {
            File(directory, ModelManifest.FILE_NAME).writeText(JSONObject(written).apply(edit).toString())
            assertThrows(IllegalArgumentException::class.java) { ModelManifest.read(directory) }
        }

        rejects { put("files", JSONObject().put("model", "m.onnx").put("tokens", "tokens.txt")) }
        // Changing the backend together with the files is still refused for this spec.
        rejects {
            put("backend", "nemo_ctc")
            put("files", JSONObject().put("model", "m.onnx").put("tokens", "tokens.txt"))
        }
        // This spec's 20,000 reads back, but 28,001 is refused; with backend canary, 30,001 is
        // refused.
        rejects { put("maxSegmentMs", 28_001L) }
        rejects {
            put("backend", "canary")
            put("maxSegmentMs", 30_001L)
        }
        rejects { put("maxSegmentMs", "long") }
        rejects { put("version", 2) }
    }
}
