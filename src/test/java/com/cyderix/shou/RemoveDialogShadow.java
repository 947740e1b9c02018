package com.cyderix.shou;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity.removeDialog forgets a managed dialog but leaves it on screen; Android's closes it.
 * The pages close their dialogs with removeDialog(id), so the host here does as Android does.
 */
@Implements(Activity.class)
public class RemoveDialogShadow extends ShadowActivity {

    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
