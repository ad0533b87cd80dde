package com.selrimex.peldalor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import c2.a_2;

import com.selrimex.peldalor.android.R;

/**
 * Holds the activity_scanner views found by id. Each field is non-null, because bind throws before
 * construction if any view is missing.
 */
public final class ActivityScannerBinding {
  private final View rootView;

  public final Button backButton;

  public final TextView descText;

  public final PreviewView previewView;

  public final TextView titleText;

  private ActivityScannerBinding(View rootView, Button backButton, TextView descText,
      PreviewView previewView, TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.descText = descText;
    this.previewView = previewView;
    this.titleText = titleText;
  }

  public View getRoot() {
    return rootView;
  }

  public static ActivityScannerBinding inflate(LayoutInflater inflater) {
    // The layout has its own root, so it is inflated without a parent and that root is bound.
    View root = inflater.inflate(R.layout.activity_scanner, null, false);
    return bind(root);
  }

  /**
   * Views are checked in field order. The error names only the first missing id, even when later
   * ones are also missing.
   */
  public static ActivityScannerBinding bind(View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.back_button;
      Button backButton = a_2.a(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.desc_text;
      TextView descText = a_2.a(rootView, id);
      if (descText == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = a_2.a(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = a_2.a(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityScannerBinding(rootView, backButton, descText, previewView, titleText);
    }
    // The full resource name has the form package:id/entry, for example package:id/back_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
