/*
 * Shows the installed models so the user can make one active, delete it, set its language, or
 * import a new one from a zip, and it also toggles the keyboard's on/off preferences. showModels
 * reloads the list from ModelStore and selects an id. showModel then redraws the description,
 * status and language picker for the selected entry, and refreshes languageCodes, which the
 * language listener indexes by position. importModel runs on Dispatchers.IO: it unpacks into a
 * staging folder in cacheDir and renames it into the models folder. The switches write straight to
 * the default SharedPreferences, which VoiceInputService reads.
 */
package me.fensavel.whispertype

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.fensavel.whispertype.databinding.ActivitySettingsBinding
import me.fensavel.whispertype.voice.LanguagePolicy
import me.fensavel.whispertype.voice.LocalAsrEngine
import me.fensavel.whispertype.voice.ModelManifest
import me.fensavel.whispertype.voice.ModelStore
import me.fensavel.whispertype.voice.ResolvedModel

/** The settings screen: installed models, their language, and the keyboard's switches. */
class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var store: ModelStore
    /**
     * Cancelled in onDestroy, so a running import coroutine ends with the screen instead of
     * touching a destroyed view.
     */
    private val scope = MainScope()
    /**
     * Kept in the same order as modelPicker's adapter, so a picker position indexes it directly;
     * only showModels replaces it.
     */
    private var models = emptyList<ResolvedModel>()
    /**
     * Kept in the same order as languagePicker's labels; an empty code stands for auto-detect, or
     * for an Automatic policy's single entry.
     */
    private var languageCodes = emptyList<String>()
    /**
     * Null when no model is installed: the picker's position is then -1, and getOrNull returns
     * null instead of throwing.
     */
    private val selected get() = models.getOrNull(binding.modelPicker.selectedItemPosition)

    /**
     * Carries the string resource shown in the toast; it is the only exception the import
     * coroutine catches, so importModel maps every expected failure to it.
     */
    private class ImportFailure(val messageId: Int) : Exception()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = ModelStore(this)
        binding.modelPicker.onSelected { showModel() }
        // Spinner also fires this when show() calls setSelection, so the current selection is
        // compared with the effective language first. For example, with a Selectable default of
        // "en" and nothing stored, redrawing selects "en", and nothing is written.
        binding.languagePicker.onSelected { position ->
            val model = selected ?: return@onSelected
            val code = languageCodes[position]
            if (code != LocalAsrEngine.languageFor(model.spec.languagePolicy, store.language(model.spec.id))) {
                store.setLanguage(model.spec.id, code)
            }
        }
        // showModel is called again so the status line switches to the active text at once.
        binding.btnUse.setOnClickListener { selected?.let { store.activeId = it.spec.id; showModel() } }
        // Reloads the list and tries to reselect the active id; if that id is gone, indexOfFirst
        // gives -1 and show() falls back to the first entry.
        binding.btnDelete.setOnClickListener { selected?.let { it.directory.deleteRecursively(); showModels(store.activeId) } }
        binding.btnImport.setOnClickListener {
            // The chosen document comes back in onActivityResult under IMPORT_REQUEST.
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
            @Suppress("DEPRECATION")
            startActivityForResult(pick, IMPORT_REQUEST)
        }
        binding.btnDownload.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sherpa_models_docs))))
        }
        @Suppress("DEPRECATION")
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val switches = listOf(
            binding.switchAutoSpace to "auto_space", binding.switchDoubleSpace to "double_space",
            binding.switchEnterNewLine to "enter_new_line", binding.switchHaptic to "haptic",
            binding.switchIncognito to "incognito", binding.switchSentenceCaps to "sentence_caps",
        )
        // The stored value, defaulting to false, is applied before the listener is set, so this
        // initial assignment writes nothing back.
        for ((switch, key) in switches) {
            switch.isChecked = preferences.getBoolean(key, false)
            switch.setOnCheckedChangeListener { _, checked -> preferences.edit().putBoolean(key, checked).apply() }
        }
        // Opens with the active model selected, or the first one when none is active.
        showModels(store.activeId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Adapts Spinner's two-method listener to a single callback on the selected position; clearing
     * the selection is ignored.
     */
    private fun Spinner.onSelected(action: (Int) -> Unit) {
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Replaces the adapter on every call; a selection of -1 (not found) is clamped to 0, the first
     * label.
     */
    private fun Spinner.show(labels: List<String>, selection: Int) {
        adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(maxOf(0, selection))
    }

    private fun showModels(selectId: String?) {
        models = store.installed()
        // indexOfFirst gives -1 for a null or uninstalled id, and show() turns that into 0.
        binding.modelPicker.show(models.map { it.spec.title }, models.indexOfFirst { it.spec.id == selectId })
        showModel()
    }

    private fun showModel() {
        val model = selected
        binding.modelDescription.text = model?.spec?.description.orEmpty()
        binding.modelStatus.text = when {
            model == null -> ""
            model.spec.id == store.activeId -> getString(R.string.model_status_active)
            else -> getString(R.string.model_status_installed)
        }
        // Pairs of code and label. Automatic gives a single entry with code "" and the policy's
        // label; Selectable labels its empty code with the auto-detect string.
        val languages = when (val policy = model?.spec?.languagePolicy) {
            null -> emptyList()
            is LanguagePolicy.Automatic -> listOf("" to policy.label)
            is LanguagePolicy.Fixed -> listOf(policy.code to policy.label)
            is LanguagePolicy.Selectable -> policy.codes.map { it to it.ifEmpty { getString(R.string.language_auto_detect) } }
        }
        languageCodes = languages.map { it.first }
        // languageFor yields null for Automatic, and the ?: "" below maps that onto its single ""
        // entry. A Fixed "de" policy gives languageCodes ["de"] and index 0.
        val current = model?.let { LocalAsrEngine.languageFor(it.spec.languagePolicy, store.language(it.spec.id)) }
        binding.languagePicker.show(languages.map { it.second }, languageCodes.indexOf(current ?: ""))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other requests, a cancelled picker, and results without a document.
        if (requestCode != IMPORT_REQUEST || resultCode != RESULT_OK || uri == null) return
        binding.modelProgress.visibility = View.VISIBLE
        binding.modelStatus.setText(R.string.model_importing)
        // Runs on the main thread; only importModel hops to the IO dispatcher, so showModels and
        // the views are touched on the main thread.
        scope.launch {
            val message = try {
                showModels(withContext(Dispatchers.IO) { importModel(uri) })
                R.string.toast_model_ready
            } catch (failure: ImportFailure) {
                // Restores the status text that model_importing replaced, without reloading the
                // list.
                showModel()
                failure.messageId
            }
            binding.modelProgress.visibility = View.GONE
            Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Unpacks the zip aside, checks its manifest and files, and moves it into the models folder
     * under a new generation; returns the model's id. The installed models stay as they were when
     * it fails.
     */
    private fun importModel(uri: Uri): String {
        // cacheDir/import is cleared first, so files left by an earlier attempt cannot pass the
        // checks below.
        val staging = File(cacheDir, "import").apply { deleteRecursively() }
        try {
            try {
                // A null stream becomes an IOException, so it is reported as a read error like any
                // other.
                val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
                ZipInputStream(input).use { zip ->
                    for (entry in generateSequence { zip.nextEntry }) {
                        // The check below appends a separator to the staging path, so a sibling
                        // such as cacheDir/import2 does not pass as a prefix match.
                        val target = File(staging, entry.name)
                        // An entry may not reach outside the folder it is unpacked in.
                        if (!target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) throw ImportFailure(R.string.error_import_invalid)
                        // Directory entries write nothing; the folders a file needs are made just
                        // before it is written.
                        if (entry.isDirectory) continue
                        target.parentFile?.mkdirs()
                        target.outputStream().use { zip.copyTo(it) }
                    }
                }
            } catch (error: IOException) {
                // Only IOExceptions land here; the ImportFailure for an escaping entry passes
                // through with its invalid-archive message.
                throw ImportFailure(R.string.error_import_read)
            }
            val spec = try {
                // Manifest problems surface as IllegalArgumentException and are reported as an
                // invalid archive.
                ModelManifest.read(staging).spec
            } catch (invalid: IllegalArgumentException) {
                throw ImportFailure(R.string.error_import_invalid)
            }
            // Every path the layout requires and every listed artifact must be a regular file in
            // the staging folder before anything in the models folder is touched.
            if (!(spec.layout.requiredPaths + spec.artifacts.map { it.path }).all { File(staging, it).isFile }) {
                throw ImportFailure(R.string.error_import_invalid)
            }
            val target = File(store.modelsDirectory, spec.id)
            // The old folder is parked under this name so it can be restored if the new one cannot
            // be moved in.
            val replaced = File(store.modelsDirectory, ".replaced-${spec.id}")
            try {
                store.modelsDirectory.mkdirs()
                // Clears a parked copy left by an earlier attempt, so the rename below has a free
                // target.
                replaced.deleteRecursively()
                if (target.exists() && !target.renameTo(replaced)) throw IOException("Cannot move $target aside")
                if (!staging.renameTo(target)) {
                    // Puts the previous model back, leaving the installed set as it was.
                    replaced.renameTo(target)
                    throw IOException("Cannot move the model to $target")
                }
                // Records the spec with a generation taken from the current time in milliseconds,
                // after the folder is in place.
                ModelManifest.write(target, spec, System.currentTimeMillis().toString())
                replaced.deleteRecursively()
            } catch (error: IOException) {
                // Any failure during the swap or the manifest write is reported with the storage
                // error message.
                throw ImportFailure(R.string.error_import_io)
            }
            return spec.id
        } finally {
            // After a successful rename the staging folder no longer exists, so this only removes
            // the leftovers of a failed import.
            staging.deleteRecursively()
        }
    }

    private companion object {
        /**
         * Matched in onActivityResult to recognise the import picker's result.
         */
        const val IMPORT_REQUEST = 1
    }
}
