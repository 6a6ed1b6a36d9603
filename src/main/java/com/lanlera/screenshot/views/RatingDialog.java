package com.lanlera.screenshot.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.album.SettingsStore;

import com.lanlera.screenshot.R;

/** Asks the user to rate the app: "rate" opens the store page, "later" only closes. */
public class RatingDialog extends AlertDialog {

    public RatingDialog(final Context context) {
        super(context);
        setMessage(context.getString(R.string.rate_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.rate), (dialog, which) -> {
            SettingsStore.getInstance(context).setHasRate(true);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.later), (dialog, which) -> dismiss());
    }
}
