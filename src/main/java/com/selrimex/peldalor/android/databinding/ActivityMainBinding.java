/*
 * Wraps the inflated activity_main root as a FrameLayout. inflate inflates the layout with no
 * parent and passes its root to bind, which rejects null and casts, so getRoot returns that same
 * view.
 */
package com.selrimex.peldalor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selrimex.peldalor.android.R;

/**
 * Holds the root of activity_main; its splash and main parts are bound by SplashLayoutBinding and
 * MainLayoutBinding.
 */
public final class ActivityMainBinding {
  private final FrameLayout rootView;

  private ActivityMainBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  /**
   * A root that is not a FrameLayout fails the cast with a ClassCastException rather than
   * returning a binding.
   */
  public static ActivityMainBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ActivityMainBinding((FrameLayout) rootView);
  }
}
