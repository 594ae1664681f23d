/*
 * Reads and writes model.json, the descriptor kept in a model directory. read parses the JSON and
 * checks the version, backend, file roles, language policy and artifact list. It then builds a
 * ModelSpec, paired with the generation string. write turns a ModelSpec back into the same keys
 * that read expects, and does not check them first. The private helpers require string fields to
 * be real JSON strings and arrays to hold only strings.
 */
package me.fensavel.whispertype.voice

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ModelManifest {
    const val FILE_NAME = "model.json"
    const val VERSION = 1

    /**
     * Checks run in order, so the first one that fails sets the message; the checks shown here all
     * raise IllegalArgumentException.
     */
    fun read(directory: File): InstalledModelManifest {
        val manifestFile = File(directory, FILE_NAME)
        require(manifestFile.isFile) { "Model manifest is missing" }
        // readText sits inside the try, so a file that cannot be read is also reported as invalid
        // JSON.
        val root = try {
            JSONObject(manifestFile.readText(Charsets.UTF_8))
        } catch (error: Exception) {
            throw IllegalArgumentException("Model manifest is invalid JSON", error)
        }
        // A missing version becomes -1 and fails the equality check below.
        val version = root.optInt("version", -1)
        require(version == VERSION) { "Unsupported model manifest version: $version" }
        val backend = root.requiredString("backend")
        require(backend == "whisper" || backend == "nemo_ctc" || backend == "canary") {
            "Unsupported model backend: $backend"
        }
        val files = root.optJSONObject("files") ?: throw IllegalArgumentException("Model manifest files mapping is missing")
        // Role sets must match exactly. For example, a whisper manifest declaring encoder,
        // decoder, tokens and model is rejected for the extra role, just as one lacking decoder
        // is.
        val declaredRoles = files.keys().asSequence().toSet()
        val expectedRoles = when (backend) {
            "whisper", "canary" -> setOf("encoder", "decoder", "tokens")
            else -> setOf("model", "tokens")
        }
        require(declaredRoles == expectedRoles) {
            "Model manifest roles do not match backend '$backend'"
        }
        // The role set already matched, but requiredString still rejects a role whose path is
        // blank or not a string.
        val layout = when (backend) {
            "whisper" -> ModelLayout.Whisper(
                encoder = files.requiredString("encoder"),
                decoder = files.requiredString("decoder"),
                tokens = files.requiredString("tokens"),
            )
            "canary" -> ModelLayout.Canary(
                encoder = files.requiredString("encoder"),
                decoder = files.requiredString("decoder"),
                tokens = files.requiredString("tokens"),
            )
            else -> ModelLayout.NemoCtc(
                model = files.requiredString("model"),
                tokens = files.requiredString("tokens"),
            )
        }
        val languageJson = root.optJSONObject("language")
            ?: throw IllegalArgumentException("Model manifest language policy is missing")
        val languagePolicy = when (val mode = languageJson.requiredString("mode")) {
            "automatic" -> LanguagePolicy.Automatic(
                label = languageJson.requiredString("label"),
            )
            "fixed" -> LanguagePolicy.Fixed(
                code = languageJson.requiredString("code"),
                label = languageJson.requiredString("label"),
            )
            "selectable" -> {
                // Codes may be empty strings here, but the list must be non-empty and free of
                // duplicates. A missing defaultCode reads as an empty string, so it passes only if
                // codes contains an empty entry.
                val codes = languageJson.optJSONArray("codes").strings("language codes", allowEmptyValues = true)
                val defaultCode = languageJson.optionalString("defaultCode")
                require(
                    codes.isNotEmpty() &&
                        codes.distinct().size == codes.size &&
                        defaultCode in codes
                ) { "Invalid selectable language policy" }
                LanguagePolicy.Selectable(
                    codes = codes,
                    defaultCode = defaultCode,
                )
            }
            else -> throw IllegalArgumentException("Unsupported language policy")
        }
        // This is a cross-field rule: a NeMo CTC layout may not use a Selectable policy, while
        // Automatic and Fixed are allowed with any backend.
        require(layout !is ModelLayout.NemoCtc || languagePolicy !is LanguagePolicy.Selectable) {
            "NeMo CTC models do not support forced language selection"
        }
        // A missing array, a non-string entry or a blank entry fails inside strings; an empty
        // array fails on the next line.
        val artifacts = root.optJSONArray("artifacts").strings("artifacts")
        require(artifacts.isNotEmpty()) { "Model manifest artifacts are empty" }
        // id defaults to "import" and approxSizeMb to 0. Artifacts get an empty sha256 because the
        // manifest stores only paths. A maxSegmentMs that is present but not numeric reaches
        // validateMaxSegmentMs as -1.
        val spec = ModelSpec(
            title = root.requiredString("title"),
            id = root.optionalString("id", "import"),
            approxSizeMb = root.optInt("approxSizeMb", 0),
            layout = layout,
            languagePolicy = languagePolicy,
            artifacts = artifacts.map { ModelArtifact(path = it, sha256 = "") },
            description = root.optString("description", ""),
            sourceUrl = root.optString("sourceUrl", ""),
            license = root.optString("license", ""),
            revision = root.optString("revision", ""),
            maxSegmentMs = validateMaxSegmentMs(
                if (root.has("maxSegmentMs")) root.optLong("maxSegmentMs", -1L) else defaultMaxSegmentMs(layout),
                layout,
            ),
        )
        // generation is not validated and defaults to an empty string.
        return InstalledModelManifest(spec, root.optString("generation", ""))
    }

    /**
     * The backend name is picked in the same branch that writes the file roles, so each layout
     * emits exactly the role set that read expects for that backend.
     */
    fun write(directory: File, spec: ModelSpec, generation: String) {
        val files = JSONObject()
        val backend = when (val layout = spec.layout) {
            is ModelLayout.Whisper -> {
                files.put("encoder", layout.encoder)
                files.put("decoder", layout.decoder)
                files.put("tokens", layout.tokens)
                "whisper"
            }
            is ModelLayout.NemoCtc -> {
                files.put("model", layout.model)
                files.put("tokens", layout.tokens)
                "nemo_ctc"
            }
            is ModelLayout.Canary -> {
                files.put("encoder", layout.encoder)
                files.put("decoder", layout.decoder)
                files.put("tokens", layout.tokens)
                "canary"
            }
        }
        val artifacts = JSONArray()
        // Only paths are written, so any sha256 values are dropped and come back empty from read.
        spec.artifacts.forEach { artifacts.put(it.path) }
        val languagePolicy = JSONObject()
        when (val policy = spec.languagePolicy) {
            is LanguagePolicy.Automatic -> {
                languagePolicy.put("mode", "automatic")
                languagePolicy.put("label", policy.label)
            }
            is LanguagePolicy.Fixed -> {
                languagePolicy.put("mode", "fixed")
                languagePolicy.put("code", policy.code)
                languagePolicy.put("label", policy.label)
            }
            is LanguagePolicy.Selectable -> {
                languagePolicy.put("mode", "selectable")
                languagePolicy.put("codes", JSONArray(policy.codes))
                languagePolicy.put("defaultCode", policy.defaultCode)
            }
        }
        val json = JSONObject()
            .put("version", VERSION)
            .put("id", spec.id)
            .put("generation", generation)
            .put("title", spec.title)
            .put("backend", backend)
            .put("files", files)
            .put("artifacts", artifacts)
            .put("language", languagePolicy)
            .put("approxSizeMb", spec.approxSizeMb)
            .put("description", spec.description)
            .put("sourceUrl", spec.sourceUrl)
            .put("license", spec.license)
            .put("revision", spec.revision)
            .put("maxSegmentMs", spec.maxSegmentMs)
        // Replaces any existing manifest; the JSON uses two-space indentation and UTF-8, matching
        // the charset read uses.
        File(directory, FILE_NAME).writeText(json.toString(2), Charsets.UTF_8)
    }

    /**
     * Adds a non-blank rule on top of optionalString, so an absent key, which yields an empty
     * string, counts as missing.
     */
    private fun JSONObject.requiredString(key: String) =
        optionalString(key).also {
            require(it.isNotBlank()) { "Model manifest field '$key' is missing" }
        }

    private fun JSONObject.optionalString(
        key: String,
        default: String = "",
    ): String {
        // An absent key gives the default, but a present key holding a number or JSON null fails
        // the type check instead of falling back.
        if (!has(key)) return default
        val value = opt(key)
        require(value is String) { "Model manifest field '$key' must be a string" }
        return value
    }

    private fun JSONArray?.strings(field: String, allowEmptyValues: Boolean = false): List<String> {
        val values = this
            ?: throw IllegalArgumentException("Model manifest $field are missing")
        // Each entry is checked by index; one bad entry rejects the whole array rather than being
        // skipped.
        return List(values.length()) { index ->
            val value = values.opt(index)
            require(value is String && (allowEmptyValues || value.isNotBlank())) {
                "Model manifest $field contain an invalid string"
            }
            value
        }
    }
}
