// Stand-in for CameraX (not usable here): the base of the use cases a camera provider binds.
package androidx.camera.core;

public abstract class UseCase {
  private volatile boolean bound;

  UseCase() {
  }

  /**
   * For the stand-in provider, not CameraX API: marks the use case bound or unbound, and starts its
   * work when bound.
   */
  public final void setBound(boolean bound) {
    this.bound = bound;
    if (bound) {
      onBound();
    }
  }

  final boolean isBound() {
    return bound;
  }

  /** The work a use case starts when bound; none by default. */
  void onBound() {
  }
}
