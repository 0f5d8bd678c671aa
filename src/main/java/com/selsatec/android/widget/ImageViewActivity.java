/*
 * Shows one image read from a file path or a content Uri. onCreate delegates to initViews, which
 * reads the Intent extras into protected fields, decodes the image into previewBitmap and hooks up
 * the action button. Subclasses reach the extras and views through these fields and the small
 * getters, and put the button's behaviour in compressAndSend. Because all setup happens in the
 * overridable initViews, a subclass that overrides it must call super or repeat the setup itself.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selsatec.chat.R;

/**
 * Shows an image. Its Intent carries EXTRA_IMAGE_DATA_TYPE (0: the image path is a file path,
 * 1: a Uri), EXTRA_IMAGE_PATH, and for the screens that send it the chat target (EXTRA_TO_UID)
 * and chat type (EXTRA_CHAT_TYPE).
 */
public class ImageViewActivity extends Activity {
    public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
    public static final String EXTRA_IMAGE_PATH = "imagePath";
    public static final String EXTRA_TO_UID = "toUid";
    public static final String EXTRA_CHAT_TYPE = "chatType";

    protected int imageDataType;
    protected String imagePath;
    protected Bitmap previewBitmap;
    protected String toUid;
    protected String chatTypeString;
    protected View saveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.image_view);
        Intent intent = getIntent();
        // A missing type extra defaults to 0, so the path is then read as a file path.
        imageDataType = intent.getIntExtra(EXTRA_IMAGE_DATA_TYPE, 0);
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        toUid = intent.getStringExtra(EXTRA_TO_UID);
        chatTypeString = intent.getStringExtra(EXTRA_CHAT_TYPE);
        try {
            // decodeFile and decodeStream return null for unreadable image data. Only a failure to
            // open the Uri, or a null path with type 1, reaches the catch. In every failing case
            // previewBitmap stays null and the view shows no image.
            previewBitmap = imageDataType == 1
                    ? BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imagePath)))
                    : BitmapFactory.decodeFile(imagePath);
        } catch (Exception e) {
            Log.w("ImageViewActivity", "cannot read " + imagePath, e);
        }
        ((ImageView) findViewById(R.id.image_view)).setImageBitmap(previewBitmap);
        saveView = findViewById(R.id.save_view);
        // The lambda calls compressAndSend when the button is clicked, so a subclass's override is
        // the one that runs.
        getActionButton().setOnClickListener(v -> compressAndSend());
    }

    protected String loadString(int resId) {
        return getString(resId);
    }

    protected ViewGroup getActionLayout() {
        return findViewById(R.id.action_layout);
    }

    protected Button getActionButton() {
        return findViewById(R.id.action_button);
    }

    /** What the action button does. */
    protected void compressAndSend() {
    }
}
