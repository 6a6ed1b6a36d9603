package com.lanlera.screenshot.ads;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlera.screenshot.R;

/**
 * A small dialog-styled screen that shows the "result" extra, and the "message" extra under it when
 * given, until closed.
 */
public class CustomAdDialog extends AppCompatActivity {

    public interface OnDoneListener {
        void onDone();
    }

    public interface AdDialogCallback {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_ad_dialog);
        String result = getIntent().getStringExtra("result");
        String message = getIntent().getStringExtra("message");
        ((TextView) findViewById(R.id.message)).setText(TextUtils.isEmpty(message) ? result : result + "\n" + message);
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
