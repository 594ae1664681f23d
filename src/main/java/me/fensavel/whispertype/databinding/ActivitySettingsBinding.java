/*
 * Binds the settings screen layout to typed fields by looking up each required child view by its
 * resource id once, so callers can use the widgets without repeated lookups. Callers either
 * inflate the layout through one of the two inflate methods, which both end in bind, or pass an
 * already inflated root to bind directly. bind resolves seventeen views in a fixed order and stops
 * at the first absent one, turning that view's id into a resource name for the error. The
 * resulting object holds only these view references and no other state.
 */
package me.fensavel.whispertype.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.fensavel.whispertype.R;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, typed as ScrollView because bind casts the view it
     * is given to that type.
     */
    private final ScrollView rootView;
    public final Button btnDelete; public final Button btnDownload; public final Button btnImport; public final Button btnUse;
    public final TextView languageHelp; public final TextView languageLabel; public final Spinner languagePicker;
    public final TextView modelDescription; public final Spinner modelPicker; public final ProgressBar modelProgress; public final TextView modelStatus;
    public final SwitchCompat switchAutoSpace; public final SwitchCompat switchDoubleSpace; public final SwitchCompat switchEnterNewLine; public final SwitchCompat switchHaptic; public final SwitchCompat switchIncognito; public final SwitchCompat switchSentenceCaps;

    /**
     * Private, so instances come only from bind, after every view has been checked to be non-null.
     */
    private ActivitySettingsBinding(ScrollView rootView, Button btnDelete, Button btnDownload, Button btnImport, Button btnUse, TextView languageHelp, TextView languageLabel, Spinner languagePicker, TextView modelDescription, Spinner modelPicker, ProgressBar modelProgress, TextView modelStatus, SwitchCompat switchAutoSpace, SwitchCompat switchDoubleSpace, SwitchCompat switchEnterNewLine, SwitchCompat switchHaptic, SwitchCompat switchIncognito, SwitchCompat switchSentenceCaps) {
        this.rootView = rootView; this.btnDelete = btnDelete; this.btnDownload = btnDownload; this.btnImport = btnImport; this.btnUse = btnUse; this.languageHelp = languageHelp; this.languageLabel = languageLabel; this.languagePicker = languagePicker; this.modelDescription = modelDescription; this.modelPicker = modelPicker; this.modelProgress = modelProgress; this.modelStatus = modelStatus; this.switchAutoSpace = switchAutoSpace; this.switchDoubleSpace = switchDoubleSpace; this.switchEnterNewLine = switchEnterNewLine; this.switchHaptic = switchHaptic; this.switchIncognito = switchIncognito; this.switchSentenceCaps = switchSentenceCaps;
    }
    @NonNull @Override public ScrollView getRoot() { return rootView; }
    /**
     * Inflates with no parent and without attaching, so the caller must place the returned root
     * into a window or view hierarchy itself.
     */
    @NonNull public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) { return inflate(inflater, null, false); }
    /**
     * The layout is always inflated with attach set to false and added by hand afterwards, so
     * attachToParent set to true requires a non-null parent or addView throws.
     */
    @NonNull public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) { View root = inflater.inflate(R.layout.activity_settings, parent, false); if (attachToParent) parent.addView(root); return bind(root); }
    @NonNull public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup break straight to the error path while id still
        // holds the id being searched. For example, if language_picker is absent, the four buttons
        // and two text views have already been found and id equals R.id.language_picker at the
        // break.
        missing: {
            id = R.id.btn_delete; Button btnDelete = ViewBindings.findChildViewById(rootView, id); if (btnDelete == null) break missing; id = R.id.btn_download; Button btnDownload = ViewBindings.findChildViewById(rootView, id); if (btnDownload == null) break missing; id = R.id.btn_import; Button btnImport = ViewBindings.findChildViewById(rootView, id); if (btnImport == null) break missing; id = R.id.btn_use; Button btnUse = ViewBindings.findChildViewById(rootView, id); if (btnUse == null) break missing; id = R.id.language_help; TextView languageHelp = ViewBindings.findChildViewById(rootView, id); if (languageHelp == null) break missing; id = R.id.language_label; TextView languageLabel = ViewBindings.findChildViewById(rootView, id); if (languageLabel == null) break missing; id = R.id.language_picker; Spinner languagePicker = ViewBindings.findChildViewById(rootView, id); if (languagePicker == null) break missing; id = R.id.model_description; TextView modelDescription = ViewBindings.findChildViewById(rootView, id); if (modelDescription == null) break missing; id = R.id.model_picker; Spinner modelPicker = ViewBindings.findChildViewById(rootView, id); if (modelPicker == null) break missing; id = R.id.model_progress; ProgressBar modelProgress = ViewBindings.findChildViewById(rootView, id); if (modelProgress == null) break missing; id = R.id.model_status; TextView modelStatus = ViewBindings.findChildViewById(rootView, id); if (modelStatus == null) break missing; id = R.id.switch_auto_space; SwitchCompat switchAutoSpace = ViewBindings.findChildViewById(rootView, id); if (switchAutoSpace == null) break missing; id = R.id.switch_double_space; SwitchCompat switchDoubleSpace = ViewBindings.findChildViewById(rootView, id); if (switchDoubleSpace == null) break missing; id = R.id.switch_enter_new_line; SwitchCompat switchEnterNewLine = ViewBindings.findChildViewById(rootView, id); if (switchEnterNewLine == null) break missing; id = R.id.switch_haptic; SwitchCompat switchHaptic = ViewBindings.findChildViewById(rootView, id); if (switchHaptic == null) break missing; id = R.id.switch_incognito; SwitchCompat switchIncognito = ViewBindings.findChildViewById(rootView, id); if (switchIncognito == null) break missing; id = R.id.switch_sentence_caps; SwitchCompat switchSentenceCaps = ViewBindings.findChildViewById(rootView, id); if (switchSentenceCaps == null) break missing;
            // Reached only when all seventeen lookups returned non-null; the cast throws
            // ClassCastException if the root passed in is not a ScrollView.
            return new ActivitySettingsBinding((ScrollView) rootView, btnDelete, btnDownload, btnImport, btnUse, languageHelp, languageLabel, languagePicker, modelDescription, modelPicker, modelProgress, modelStatus, switchAutoSpace, switchDoubleSpace, switchEnterNewLine, switchHaptic, switchIncognito, switchSentenceCaps);
        }
        // getResourceName turns the numeric id back into its package, type and entry name so the
        // message names the absent view; it throws Resources.NotFoundException if the id is
        // unknown to the resources.
        String missingId = rootView.getResources().getResourceName(id); throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
