/*
 * Shows one stored product image full size: the caller's "image" extra is resolved against the
 * external storage root and Picasso draws that file into the preview view. Language and toolbar
 * are set up first, as on the other screens.
 */
package ua.com.miritor;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

/**
 * Shows a product image whole. The "image" extra is a path under the external storage root.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(getBaseContext())));
        setContentView(R.layout.activity_image_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The extra must be present, since a null child path makes the File constructor throw; a
        // value such as "shop/a.jpg" becomes that path under the root.
        File image = new File(Environment.getExternalStorageDirectory().getPath(), getIntent().getStringExtra("image"));
        // Picasso reads and decodes the file off the main thread and sets the view when it is
        // ready.
        Picasso.with(this).load(image).into((ImageView) findViewById(R.id.ivPreview));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
