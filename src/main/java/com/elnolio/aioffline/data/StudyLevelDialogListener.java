package com.elnolio.aioffline.data;

import android.content.DialogInterface;

public final class StudyLevelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Forwards both the dialog and the pressed button index unchanged to StudyLevelManager.
        dialog.dismiss();
    }
}
