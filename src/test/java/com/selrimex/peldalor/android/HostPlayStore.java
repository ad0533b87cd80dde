package com.selrimex.peldalor.android;

import android.content.Context;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Play Store is a host that is absent here: its update answer and its review flow come from
 * Play Core's own fake managers, which the test sets up.
 */
@Implements(AppUpdateManagerFactory.class)
public class HostPlayStore {
  public static FakeAppUpdateManager store;

  @Implementation
  public static AppUpdateManager create(Context context) {
    return store;
  }

  @Implements(ReviewManagerFactory.class)
  public static class Reviews {
    public static ReviewManager store;

    @Implementation
    public static ReviewManager create(Context context) {
      return store;
    }
  }
}
