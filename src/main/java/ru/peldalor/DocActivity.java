/*
 * Shows a document with a back arrow that finishes the activity. The title and text come from the
 * title and caption intent extras, and the toolbar's own title is hidden, so only the text view
 * shows the title.
 */
package ru.peldalor;

import android.os.Bundle;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A document (a promo's, from PromoItemsAdapter): its title and its text (caption).
 */
public class DocActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(view -> finish());

        ((TextView) findViewById(R.id.textTitle)).setText(getIntent().getCharSequenceExtra("title"));
        ((TextView) findViewById(R.id.textDesc)).setText(getIntent().getStringExtra("caption"));
    }
}
