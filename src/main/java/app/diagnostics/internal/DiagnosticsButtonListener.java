/*
 * Opens the consent dialog from the launcher's Diagnostics button, so the user can change the
 * choice made at first launch.
 */
package app.diagnostics.internal;

import android.app.Activity;
import android.view.View;

public final class DiagnosticsButtonListener implements View.OnClickListener {
    public final Activity activity;

    public DiagnosticsButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CrashDiagnostics.showConsentDialog(activity);
    }
}
