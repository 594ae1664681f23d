/*
 * Robolectric checks of the Android resources. One verifies that the settings layout inflates with
 * every bound view, and that binding the wrong root fails by naming the first missing id. The
 * other verifies that VadAssets copies the VAD model out of the assets at the expected size and
 * rewrites a damaged copy.
 */
package me.fensavel.whispertype

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.ScrollView
import org.robolectric.RuntimeEnvironment
import java.io.File
import me.fensavel.whispertype.databinding.ActivitySettingsBinding
import me.fensavel.whispertype.voice.VadAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidResourcesTest {
    /**
     * Uses the app theme so AppCompat widgets in the layout can inflate.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_WhisperType)

    @Test
    fun settingsLayoutBindsEveryView() {
        val binding = ActivitySettingsBinding.inflate(LayoutInflater.from(context))

        assertEquals(R.id.switch_sentence_caps, binding.switchSentenceCaps.id)
        // A bare ScrollView has none of the layout's views, and the binding reports btn_delete as
        // the first required one it cannot find.
        val missing = assertThrows(NullPointerException::class.java) { ActivitySettingsBinding.bind(ScrollView(context)) }
        assertEquals("Missing required view with ID: me.fensavel.whispertype:id/btn_delete", missing.message)
    }

    @Test
    fun vadModelIsCopiedOutOfTheAssetsAndRepaired() {
        val model = VadAssets.ensureInstalled(context)!!
        assertEquals(VadAssets.SIZE_BYTES, model.length())

        // Overwriting the copy changes its size, so ensureInstalled must write it again at the
        // same path.
        model.writeText("stale")
        assertEquals(File(context.filesDir, "vad/silero_vad.onnx"), VadAssets.ensureInstalled(context))
        assertEquals(VadAssets.SIZE_BYTES, model.length())
    }
}
