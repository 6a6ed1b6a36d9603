/*
 * Stand-in for the image-editor module, which is not part of this tree: a small working editor that
 * shows the image, rotates it and saves the result as a JPEG.
 */
package com.lanlera.imageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EditImageActivity extends Activity {
    public static final String EXTRA_SOURCE = "source_uri";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_OUTPUT = "extra_output";
    public static final String EXTRA_IS_EDIT = "image_is_edit";

    private Bitmap bitmap;
    private ImageView imageView;
    private int rotations;

    public static Intent createIntent(Context context, String uri, String name, String outputPath) {
        return new Intent(context, EditImageActivity.class)
                .putExtra(EXTRA_SOURCE, uri).putExtra(EXTRA_NAME, name).putExtra(EXTRA_OUTPUT, outputPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button rotate = new Button(this);
        rotate.setText("Rotate");
        rotate.setOnClickListener(v -> rotate());
        root.addView(rotate);
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(v -> save());
        root.addView(save);
        setContentView(root);
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra(EXTRA_SOURCE)))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageView.setImageBitmap(bitmap);
    }

    public void rotate() {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        rotations = (rotations + 1) % 4;
        imageView.setImageBitmap(bitmap);
    }

    public void save() {
        String output = getIntent().getStringExtra(EXTRA_OUTPUT);
        boolean changed = rotations != 0;
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            MediaScannerConnection.scanFile(this, new String[]{output}, new String[]{"image/jpeg"}, null);
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_IS_EDIT, changed).putExtra(EXTRA_OUTPUT, output));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
