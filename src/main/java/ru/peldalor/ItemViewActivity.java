package ru.peldalor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An item's details screen; it shows nothing yet.
 */
public class ItemViewActivity extends AppCompatActivity {
}
