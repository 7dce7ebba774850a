package com.elnolio.aioffline.data;

import android.content.DialogInterface;

public final class StudyLevelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Closes the dialog; the pressed button is not used.
        dialog.dismiss();
    }
}
