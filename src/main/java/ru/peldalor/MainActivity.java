package ru.peldalor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The menu screen; it shows nothing yet.
 */
public class MainActivity extends AppCompatActivity {
}
