package ru.peldalor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A document's screen; it shows nothing yet.
 */
public class DocActivity extends AppCompatActivity {
}
