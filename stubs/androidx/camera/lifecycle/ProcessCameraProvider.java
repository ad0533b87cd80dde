// Stand-in for CameraX (not usable here): binds use cases to a lifecycle owner, and unbinds them
// when the owner is destroyed. The provider is ready at once, so its future is already done.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

  private ProcessCameraProvider() {
  }

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return new DoneFuture(INSTANCE);
  }

  /** Must be called on the main thread, where lifecycle observers are added. */
  public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
      UseCase... useCases) {
    lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      if (event == Lifecycle.Event.ON_DESTROY) {
        unbind(useCases);
      }
    });
    for (UseCase useCase : useCases) {
      useCase.setBound(true);
    }
  }

  public void unbind(UseCase... useCases) {
    for (UseCase useCase : useCases) {
      useCase.setBound(false);
    }
  }

  /** A future that holds its value from the start: listeners run at once on their executor. */
  private static final class DoneFuture implements ListenableFuture<ProcessCameraProvider> {
    private final ProcessCameraProvider value;

    DoneFuture(ProcessCameraProvider value) {
      this.value = value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
      executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public ProcessCameraProvider get() {
      return value;
    }

    @Override
    public ProcessCameraProvider get(long timeout, TimeUnit unit) {
      return value;
    }
  }
}
