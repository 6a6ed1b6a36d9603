package com.lanlera.screenshot.ads;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlera.screenshot.R;

/** A small dialog-styled screen that shows the message in the "result" extra until closed. */
public class CustomAdDialog extends AppCompatActivity {

    public interface OnDoneListener {
    }

    public interface AdDialogCallback {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_ad_dialog);
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("result"));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
