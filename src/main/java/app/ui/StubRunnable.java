/*
 * Holds two shared Runnable instances: first with kind 0 and second with kind 1. run returns at
 * once for every kind, so running either does nothing.
 */
package app.ui;

public final class StubRunnable implements Runnable {
  public static final StubRunnable first = new StubRunnable(0);
  public static final StubRunnable second = new StubRunnable(1);
  public final int kind;

  public StubRunnable(int kind) {
    this.kind = kind;
  }

  @Override
  public final void run() {
    // Neither variant has any work to do.
    switch (kind) {
      case 0: {
        return;
      }
      default: {
        return;
      }
    }
  }
}
