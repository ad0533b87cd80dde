package ru.peldalor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A constructor category's screen; it shows nothing yet.
 */
public class ConstructorActivity extends AppCompatActivity {
}
