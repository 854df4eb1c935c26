/*
 * Pairs a full-size request with a thumbnail request and tracks a status for each under a shared
 * lock. begin starts the thumbnail first, unless the full result already succeeded, and then the
 * full request. The thumbnail may set its image only until the full request succeeds, and only the
 * full request's status changes and completion are reported upward. Each check also needs the
 * optional parent's permission, and full success or failure is forwarded to that parent.
 * setRequests must come before begin, clear, pause or isAnyResourceSet, which all dereference both
 * requests.
 */
package app.request;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

/**
 * A {@link RequestCoordinator} that allows a full image {@link Request} and a thumbnail
 * {@link Request} to act on one another's state updates.
 */
public class ThumbnailRequestCoordinator implements RequestCoordinator, Request {
  /**
   * Every status read and write happens while holding this lock, which is supplied by the caller.
   */
  private final Object requestLock;
  @Nullable private final RequestCoordinator parent;
  private volatile Request fullRequest;
  private volatile Request thumbRequest;
  @GuardedBy("requestLock")
  private RequestStatus fullStatus;
  @GuardedBy("requestLock")
  private RequestStatus thumbStatus;
  @GuardedBy("requestLock")
  private boolean beginning;

  public ThumbnailRequestCoordinator(Object requestLock, @Nullable RequestCoordinator parent) {
    this.requestLock = requestLock;
    this.parent = parent;
    fullStatus = RequestStatus.CLEARED;
    thumbStatus = RequestStatus.CLEARED;
  }

  public void setRequests(Request full, Request thumb) {
    this.fullRequest = full;
    this.thumbRequest = thumb;
  }

  @Override
  public boolean canSetImage(Request request) {
    synchronized (requestLock) {
      // The full request can always set its image, subject to the parent. The thumbnail can only
      // do so until the full status is SUCCESS, so a late thumbnail never replaces the full image.
      return parentCanSetImage()
          && (request.equals(fullRequest) || fullStatus != RequestStatus.SUCCESS);
    }
  }

  @GuardedBy("requestLock")
  private boolean parentCanSetImage() {
    return parent == null || parent.canSetImage(this);
  }

  @Override
  public boolean canNotifyCompletion(Request request) {
    synchronized (requestLock) {
      // Completion is reported only for the full request, and only while neither request holds a
      // resource.
      return parentCanNotifyCompletion() && request.equals(fullRequest) && !isAnyResourceSet();
    }
  }

  @Override
  public boolean canNotifyStatusChanged(Request request) {
    synchronized (requestLock) {
      // Status changes are reported only for the full request, and not while it is paused.
      return parentCanNotifyStatusChanged()
          && request.equals(fullRequest)
          && fullStatus != RequestStatus.PAUSED;
    }
  }

  @GuardedBy("requestLock")
  private boolean parentCanNotifyStatusChanged() {
    return parent == null || parent.canNotifyStatusChanged(this);
  }

  @GuardedBy("requestLock")
  private boolean parentCanNotifyCompletion() {
    return parent == null || parent.canNotifyCompletion(this);
  }

  @Override
  public boolean isAnyResourceSet() {
    synchronized (requestLock) {
      return thumbRequest.isAnyResourceSet() || fullRequest.isAnyResourceSet();
    }
  }

  @Override
  public void onRequestSuccess(Request request) {
    synchronized (requestLock) {
      // A thumbnail success only records its status and is not forwarded to the parent.
      if (request.equals(thumbRequest)) {
        thumbStatus = RequestStatus.SUCCESS;
        return;
      }
      fullStatus = RequestStatus.SUCCESS;
      if (parent != null) {
        parent.onRequestSuccess(this);
      }
      // Once the full image has landed, an unfinished thumbnail is cleared, since canSetImage
      // would now refuse it.
      if (!thumbStatus.isComplete()) {
        thumbRequest.clear();
      }
    }
  }

  @Override
  public void onRequestFailed(Request request) {
    synchronized (requestLock) {
      // Here the test is reversed: any request other than the full one counts as the thumbnail,
      // and its failure stays local.
      if (!request.equals(fullRequest)) {
        thumbStatus = RequestStatus.FAILED;
        return;
      }
      fullStatus = RequestStatus.FAILED;
      if (parent != null) {
        parent.onRequestFailed(this);
      }
    }
  }

  @Override
  public RequestCoordinator getRoot() {
    synchronized (requestLock) {
      // Walks up the parent chain to the topmost coordinator.
      return parent != null ? parent.getRoot() : this;
    }
  }

  @Override
  public void begin() {
    synchronized (requestLock) {
      // clear() resets this flag. The lock is reentrant, so if thumbRequest.begin() leads back
      // into clear() on this thread, the check below skips starting the full request.
      beginning = true;
      try {
        if (fullStatus != RequestStatus.SUCCESS && thumbStatus != RequestStatus.RUNNING) {
          thumbStatus = RequestStatus.RUNNING;
          thumbRequest.begin();
        }
        if (beginning && fullStatus != RequestStatus.RUNNING) {
          fullStatus = RequestStatus.RUNNING;
          fullRequest.begin();
        }
      } finally {
        // Resets the flag even when one of the begin calls throws.
        beginning = false;
      }
    }
  }

  @Override
  public void clear() {
    synchronized (requestLock) {
      beginning = false;
      // Both statuses become CLEARED before the children are cleared, so any callbacks fired
      // during those clears see the cleared state.
      fullStatus = RequestStatus.CLEARED;
      thumbStatus = RequestStatus.CLEARED;
      thumbRequest.clear();
      fullRequest.clear();
    }
  }

  @Override
  public void pause() {
    synchronized (requestLock) {
      // Requests whose status is already complete keep it; only unfinished ones are marked PAUSED
      // and paused.
      if (!thumbStatus.isComplete()) {
        thumbStatus = RequestStatus.PAUSED;
        thumbRequest.pause();
      }
      if (!fullStatus.isComplete()) {
        fullStatus = RequestStatus.PAUSED;
        fullRequest.pause();
      }
    }
  }

  @Override
  public boolean isRunning() {
    synchronized (requestLock) {
      // Running, resource-set and cleared all reflect the full request's status alone.
      return fullStatus == RequestStatus.RUNNING;
    }
  }

  @Override
  public boolean isResourceSet() {
    synchronized (requestLock) {
      return fullStatus == RequestStatus.SUCCESS;
    }
  }

  @Override
  public boolean isCleared() {
    synchronized (requestLock) {
      return fullStatus == RequestStatus.CLEARED;
    }
  }

  @Override
  public boolean isEquivalentTo(Request other) {
    if (!(other instanceof ThumbnailRequestCoordinator)) {
      return false;
    }
    ThumbnailRequestCoordinator that = (ThumbnailRequestCoordinator) other;
    // Compares both child pairs without taking the lock; a null child matches only a null child.
    return (fullRequest == null
            ? that.fullRequest == null
            : fullRequest.isEquivalentTo(that.fullRequest))
        && (thumbRequest == null
            ? that.thumbRequest == null
            : thumbRequest.isEquivalentTo(that.thumbRequest));
  }
}
