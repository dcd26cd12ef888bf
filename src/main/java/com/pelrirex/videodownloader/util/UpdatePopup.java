/*
 * Shows a dialog inviting the user to update, at most once until updateShown is cleared, and only
 * when the stored live version code exceeds 5. Its button opens this package's store page through
 * a market: link, and its close icon dismisses the dialog.
 */
package com.pelrirex.videodownloader.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrirex.videodownloader.R;

public class UpdatePopup {

    public static boolean updateShown = false;

    public static void showUpdatePopup(final Context context)
    {
        if(updateShown)
            return;

        // The flag is set before the version check. A call made while the version is still 5 or
        // lower therefore also blocks later calls until ExitDialog clears the flag.
        updateShown = true;

        if(AdConfig.liveAppVersionCode > 5)
        {
            // Wrapping the context in the Holo light no-action-bar dialog theme gives the dialog
            // that look whatever the caller's theme is.
            final Dialog dialog = new Dialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.update_popup);
            Button updatebtn = dialog.findViewById(R.id.updatebtn);
            ImageView closebtn = dialog.findViewById(R.id.image);
            closebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            updatebtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                // With no app to handle the market: link, only a toast appears and
                                // the dialog stays open.
                                Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );

            // show can throw, for example when the context is an activity that has already
            // finished. The exception is printed so the caller carries on.
            try {
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
