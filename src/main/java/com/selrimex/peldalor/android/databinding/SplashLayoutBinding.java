/*
 * Holds typed references to the eight child views of the splash layout, so callers reach them
 * through fields instead of repeated lookups. inflate adds the layout to a required parent, then
 * hands that parent to bind. bind looks up each view by id and builds the object only when every
 * one is found. A missing view makes bind throw a NullPointerException naming its resource.
 * getRoot returns the view the lookups ran against.
 */
package com.selrimex.peldalor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import c2.a_2;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.selrimex.peldalor.android.R;

public final class SplashLayoutBinding {
  /**
   * The view passed to bind; when created through inflate this is the parent itself, not a newly
   * inflated child.
   */
  private final View rootView;

  public final AppCompatButton btnError;

  public final LinearLayout containerError;

  public final LinearProgressIndicator loadProgressBar;

  public final ConstraintLayout loadScreen;

  public final AppCompatTextView tvError;

  public final VideoView videoLogo;

  public final ImageView videoLogoPlaceholderEnd;

  public final ImageView videoLogoPlaceholderStart;

  private SplashLayoutBinding(View rootView, AppCompatButton btnError,
      LinearLayout containerError, LinearProgressIndicator loadProgressBar,
      ConstraintLayout loadScreen, AppCompatTextView tvError,
      VideoView videoLogo, ImageView videoLogoPlaceholderEnd,
      ImageView videoLogoPlaceholderStart) {
    this.rootView = rootView;
    this.btnError = btnError;
    this.containerError = containerError;
    this.loadProgressBar = loadProgressBar;
    this.loadScreen = loadScreen;
    this.tvError = tvError;
    this.videoLogo = videoLogo;
    this.videoLogoPlaceholderEnd = videoLogoPlaceholderEnd;
    this.videoLogoPlaceholderStart = videoLogoPlaceholderStart;
  }

  public View getRoot() {
    return rootView;
  }

  public static SplashLayoutBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // A null parent is rejected up front because the layout is inflated straight into it and the
    // parent becomes the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a parent makes the inflater attach the new views to it, so the return value is not
    // kept and bind searches the parent instead.
    inflater.inflate(R.layout.splash_layout, parent);
    return bind(parent);
  }

  public static SplashLayoutBinding bind(View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing the one reported is the
      // first, e.g. btnError before tvError.
      id = R.id.btnError;
      AppCompatButton btnError = a_2.a(rootView, id);
      if (btnError == null) {
        break missingId;
      }

      id = R.id.containerError;
      LinearLayout containerError = a_2.a(rootView, id);
      if (containerError == null) {
        break missingId;
      }

      id = R.id.loadProgressBar;
      LinearProgressIndicator loadProgressBar = a_2.a(rootView, id);
      if (loadProgressBar == null) {
        break missingId;
      }

      id = R.id.loadScreen;
      ConstraintLayout loadScreen = a_2.a(rootView, id);
      if (loadScreen == null) {
        break missingId;
      }

      id = R.id.tvError;
      AppCompatTextView tvError = a_2.a(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.video_logo;
      VideoView videoLogo = a_2.a(rootView, id);
      if (videoLogo == null) {
        break missingId;
      }

      id = R.id.video_logo_placeholder_end;
      ImageView videoLogoPlaceholderEnd = a_2.a(rootView, id);
      if (videoLogoPlaceholderEnd == null) {
        break missingId;
      }

      id = R.id.video_logo_placeholder_start;
      ImageView videoLogoPlaceholderStart = a_2.a(rootView, id);
      if (videoLogoPlaceholderStart == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null views.
      return new SplashLayoutBinding(rootView, btnError, containerError, loadProgressBar,
          loadScreen, tvError, videoLogo, videoLogoPlaceholderEnd, videoLogoPlaceholderStart);
    }
    // id still holds the value set just before the failing lookup; getResourceName turns it into a
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
