/*
 * Shows a confirmation dialog before closing the app: no title, a transparent window background,
 * and full screen width. The close icon and No only dismiss the dialog. Yes dismisses it, clears
 * the static RemoteConfig.initialized and UpdatePopup.updateShown flags, and finishes this
 * activity together with those below it in the task.
 */
package com.pelrirex.videodownloader.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrirex.videodownloader.R;

public class ExitDialog {

    public void showExitDialog(final Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_exit);

        // A transparent window background lets the layout draw its own shape in place of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Copying the current attributes first keeps every window setting except the width and
        // height that are overridden next.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(layoutParams);

        ImageView ivClose = dialog.findViewById(R.id.iv_close);

        Button btnYes = dialog.findViewById(R.id.btn_yes);

        Button btnNo = dialog.findViewById(R.id.btn_no);

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // These static flags live as long as the process. Clearing them lets a relaunch in
                // the same process fetch the remote config again and show the update popup again.
                RemoteConfig.initialized = false;
                UpdatePopup.updateShown = false;
                activity.finishAffinity();

            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();

    }
}
