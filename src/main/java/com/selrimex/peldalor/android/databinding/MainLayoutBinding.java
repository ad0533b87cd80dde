/*
 * Binds the main_layout views under a root the caller supplies. bind passes each of twenty-one
 * ids, in a fixed order, to a_2.a and stops at the first null result. It then either builds the
 * binding from all the results or throws, naming that id. Unlike the other bindings in this
 * package it has no inflate method, so the caller must inflate the layout first, and getRoot hands
 * back exactly the view given to bind.
 */
package com.selrimex.peldalor.android.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import c2.a_2;

import com.selrimex.peldalor.android.R;

/**
 * Holds the main_layout views found by id. Each field is non-null, because bind throws before
 * construction if any view is missing.
 */
public final class MainLayoutBinding {
  /**
   * The view bind was called with; it is never null-checked here and is not itself one of the ids
   * looked up.
   */
  private final View rootView;

  public final Button backButton;

  public final Button btnCamera;

  public final Button btnGallery;

  public final AppCompatButton btnSbpPay;

  /**
   * Typed as a LinearLayout, not a Button, so click handling for this entry attaches to a layout
   * container.
   */
  public final LinearLayout btnTPay;

  public final FrameLayout btnYandexContainer;

  public final Button closeChooserButton;

  public final Button closePaymentButton;

  public final Button payCard;

  public final TextView paySum;

  public final LinearLayout paymentProgress;

  public final ProgressBar progressBar;

  public final FrameLayout progressBarFrame;

  public final Button splashSkipButton;

  public final TextView textPayment;

  public final LinearLayout toolbar;

  public final WebView webView;

  public final FrameLayout wrapChooser;

  public final FrameLayout wrapPayment;

  public final LinearLayout wrapPaymentButton;

  public final LinearLayout wrapPaymentContent;

  /**
   * Only bind calls this private constructor, and only after every lookup returned non-null.
   */
  private MainLayoutBinding(View rootView, Button backButton,
      Button btnCamera,
      Button btnGallery,
      AppCompatButton btnSbpPay,
      LinearLayout btnTPay,
      FrameLayout btnYandexContainer,
      Button closeChooserButton,
      Button closePaymentButton,
      Button payCard,
      TextView paySum,
      LinearLayout paymentProgress,
      ProgressBar progressBar,
      FrameLayout progressBarFrame,
      Button splashSkipButton,
      TextView textPayment,
      LinearLayout toolbar,
      WebView webView,
      FrameLayout wrapChooser,
      FrameLayout wrapPayment,
      LinearLayout wrapPaymentButton,
      LinearLayout wrapPaymentContent) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.btnCamera = btnCamera;
    this.btnGallery = btnGallery;
    this.btnSbpPay = btnSbpPay;
    this.btnTPay = btnTPay;
    this.btnYandexContainer = btnYandexContainer;
    this.closeChooserButton = closeChooserButton;
    this.closePaymentButton = closePaymentButton;
    this.payCard = payCard;
    this.paySum = paySum;
    this.paymentProgress = paymentProgress;
    this.progressBar = progressBar;
    this.progressBarFrame = progressBarFrame;
    this.splashSkipButton = splashSkipButton;
    this.textPayment = textPayment;
    this.toolbar = toolbar;
    this.webView = webView;
    this.wrapChooser = wrapChooser;
    this.wrapPayment = wrapPayment;
    this.wrapPaymentButton = wrapPaymentButton;
    this.wrapPaymentContent = wrapPaymentContent;
  }

  public View getRoot() {
    return rootView;
  }

  /**
   * Throws NullPointerException instead of returning null. If both backButton and btnCamera are
   * missing, the message names only backButton, because it is checked first.
   */
  public static MainLayoutBinding bind(View rootView) {
    // Holds the id of the latest lookup, so after a break it is the id whose result was null. It
    // is declared outside the labeled block so the code after the block can read it.
    int id;
    // The labeled block lets each failed check jump past the constructor call straight to the
    // error path, without nested ifs or a flag.
    missingId: {
      id = R.id.backButton;
      Button backButton = a_2.a(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      Button btnCamera = a_2.a(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      Button btnGallery = a_2.a(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      // btn_sbp_pay and btn_t_pay are the only snake_case ids here. R.id names must match the
      // layout's ids exactly, so renaming one side without the other stops the build.
      id = R.id.btn_sbp_pay;
      AppCompatButton btnSbpPay = a_2.a(rootView, id);
      if (btnSbpPay == null) {
        break missingId;
      }

      id = R.id.btn_t_pay;
      LinearLayout btnTPay = a_2.a(rootView, id);
      if (btnTPay == null) {
        break missingId;
      }

      id = R.id.btnYandexContainer;
      FrameLayout btnYandexContainer = a_2.a(rootView, id);
      if (btnYandexContainer == null) {
        break missingId;
      }

      id = R.id.closeChooserButton;
      Button closeChooserButton = a_2.a(rootView, id);
      if (closeChooserButton == null) {
        break missingId;
      }

      id = R.id.closePaymentButton;
      Button closePaymentButton = a_2.a(rootView, id);
      if (closePaymentButton == null) {
        break missingId;
      }

      id = R.id.payCard;
      Button payCard = a_2.a(rootView, id);
      if (payCard == null) {
        break missingId;
      }

      id = R.id.paySum;
      TextView paySum = a_2.a(rootView, id);
      if (paySum == null) {
        break missingId;
      }

      id = R.id.paymentProgress;
      LinearLayout paymentProgress = a_2.a(rootView, id);
      if (paymentProgress == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = a_2.a(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBarFrame;
      FrameLayout progressBarFrame = a_2.a(rootView, id);
      if (progressBarFrame == null) {
        break missingId;
      }

      id = R.id.splashSkipButton;
      Button splashSkipButton = a_2.a(rootView, id);
      if (splashSkipButton == null) {
        break missingId;
      }

      id = R.id.textPayment;
      TextView textPayment = a_2.a(rootView, id);
      if (textPayment == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = a_2.a(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = a_2.a(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.wrapChooser;
      FrameLayout wrapChooser = a_2.a(rootView, id);
      if (wrapChooser == null) {
        break missingId;
      }

      id = R.id.wrapPayment;
      FrameLayout wrapPayment = a_2.a(rootView, id);
      if (wrapPayment == null) {
        break missingId;
      }

      id = R.id.wrapPaymentButton;
      LinearLayout wrapPaymentButton = a_2.a(rootView, id);
      if (wrapPaymentButton == null) {
        break missingId;
      }

      id = R.id.wrapPaymentContent;
      LinearLayout wrapPaymentContent = a_2.a(rootView, id);
      if (wrapPaymentContent == null) {
        break missingId;
      }

      // Reached only when all twenty-one results are non-null. The argument order mirrors the
      // constructor's parameters, and swapping two of one type, such as wrapChooser and
      // wrapPayment, would still compile but bind the wrong views.
      return new MainLayoutBinding(rootView, backButton, btnCamera, btnGallery, btnSbpPay, btnTPay, btnYandexContainer, closeChooserButton, closePaymentButton, payCard, paySum, paymentProgress, progressBar, progressBarFrame, splashSkipButton, textPayment, toolbar, webView, wrapChooser, wrapPayment, wrapPaymentButton, wrapPaymentContent);
    }
    // getResourceName turns the numeric id into its full name, so a failed R.id.webView appears as
    // package:id/webView in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
