package com.peldavo.peldavo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.peldavo.peldavo.view.AsyncImageView;

/**
 * Shows a cover: the thumbnail at once, then the full-size cover over it once it has loaded.
 */
public class CoverViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        AsyncImageView thumbnail = new AsyncImageView(this);
        AsyncImageView fullsize = new AsyncImageView(this);
        layout.addView(thumbnail);
        layout.addView(fullsize);
        setContentView(layout);

        thumbnail.loadImageFromURL(getIntent().getStringExtra("thumbnail"));
        fullsize.loadImageFromURL(getIntent().getStringExtra("fullsize"));
    }
}
