/*
 * Shows a full-screen web dialog on the main thread and reports its show and dismiss events to
 * native code. showDialog marks a pending show and posts creation of the dialog to the main
 * looper. dismissDialog can cancel that pending show or dismiss a dialog already created, and
 * isDialogShowing counts the pending state as showing. The tryingToShow flag and webDialog are
 * shared across threads and guarded by the controller's own monitor.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class PGDWebViewController
  implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener
{
  private boolean tryingToShow;
  private FullScreenWebDialog webDialog;
  public Activity activity;
  public String messageUrl, messageHtml, closeImageAsset;
  public int theme, closeImageResource;
  public double closeButtonDelay;
  private boolean showCancelled;


  /**
   * theme and closeImageResource stay at 0 here, and the dialog is requested before the controller
   * is returned.
   */
  public static PGDWebViewController showNewDialog(String messageUrl,
      String messageHtml, String closeImageAsset, double closeButtonDelay) {
    PGDWebViewController controller = new PGDWebViewController();
    controller.activity = ContextHolder.getActivity();
    controller.messageUrl = messageUrl;
    controller.messageHtml = messageHtml;
    controller.closeImageAsset = closeImageAsset;
    controller.closeButtonDelay = closeButtonDelay;
    controller.showDialog();
    return controller;
  }

  public void showDialog() {
    tryingToShow = true;

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        synchronized (PGDWebViewController.this) {
          // Rechecked under the lock because dismissDialog may have cleared the flag between the
          // post and this run.
          if (tryingToShow) {
            webDialog = new FullScreenWebDialog(activity, theme,
                messageUrl, messageHtml, closeImageAsset, closeImageResource,
                closeButtonDelay);
            webDialog.setOnShowListener(PGDWebViewController.this);
            webDialog.setOnDismissListener(PGDWebViewController.this);
            webDialog.show();
            tryingToShow = false;
          }
        }
      }
    });
  }

  /**
   * Cancels a pending show and dismisses the dialog if it has been created.
   */
  public void dismissDialog() {
    synchronized (PGDWebViewController.this) {
      tryingToShow = false;
      if (webDialog != null) {
        webDialog.dismiss();
      }
    }
  }

  public boolean isDialogShowing() {
    synchronized (PGDWebViewController.this) {
      return tryingToShow ||
          (webDialog != null && webDialog.isShowing());
    }
  }
  public native void onDialogLoaded();
  public native void onDialogDismissed();

  @Override
  public void onShow(DialogInterface dlg) {
    PGLog.log("PGDWebViewController", "calling: onDialogLoaded()");
    try {
      onDialogLoaded();
    } catch (Throwable t) {
      PGLog.log("PGDWebViewController",
                "onDialogLoaded() failed: " + t);
    }
  }

  @Override
  public void onDismiss(DialogInterface dlg) {
    synchronized (this) {
      // Clearing the reference under the lock lets isDialogShowing report false. The native
      // callback then runs outside the lock.
      webDialog = null;
    }
    PGLog.log("PGDWebViewController", "calling: onDialogDismissed()");
    try {
      onDialogDismissed();
    } catch (Throwable t) {
      PGLog.log("PGDWebViewController",
                "onDialogDismissed() failed: " + t);
    }
  }
}
