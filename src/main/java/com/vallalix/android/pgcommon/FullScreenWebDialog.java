/*
 * Shows a full-screen dialog whose WebView holds either a URL or an HTML string, with an optional
 * close image pinned to the top-right corner. initializeContents builds the layout only once, on
 * the first call from onCreate, getWebView, getImageView or a direct call, so callers may reach
 * the views before the dialog is shown. When a close delay is set, building the layout hides the
 * close image and leaves a runnable, which onCreate later posts to show it. onStop runs a
 * caller-supplied runnable if one was set.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FullScreenWebDialog extends Dialog {
	
	protected final String messageUrl;
	protected final String messageHtml;
	protected final String closeImageAsset;
	protected final int closeImageResource;
	protected final Activity activity;
	protected final double closeButtonDelay;
	
	/**
	 * This flag is read only while the WebView is built, so it must be set before the first call
	 * that triggers initializeContents.
	 */
	public boolean initializeWithScrollBars = false;
	
	private WebView webView;
	private ImageView imageView;
	private Runnable showDelayedRunnable;
	private Runnable onStopRunnable;
	
	public FullScreenWebDialog(Activity activity, int theme, String messageUrl, String messageHtml, String closeImageAsset, int closeImageResource, double closeButtonDelay) {
		// A theme of 0 falls back to the platform's light, title-less fullscreen theme.
		super(activity, theme == 0 ? android.R.style.Theme_Light_NoTitleBar_Fullscreen : theme);
		this.activity = activity;
		this.messageUrl = messageUrl;
		this.messageHtml = messageHtml;
		this.closeImageAsset = closeImageAsset;
		this.closeImageResource = closeImageResource;
		this.closeButtonDelay = closeButtonDelay;
	}
	
	public FullScreenWebDialog(Activity activity, String messageUrl, String messageHtml, String closeImageAsset, double closeButtonDelay) {
		this(activity, 0, messageUrl, messageHtml, closeImageAsset, 0, closeButtonDelay);
	}
	
	public void setOnStopRunnable(Runnable onStopRunnable) {
		this.onStopRunnable = onStopRunnable;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Building the contents first is what creates showDelayedRunnable, so this call must come
		// before the delayed post below.
		initializeContents();
		
		if (showDelayedRunnable != null) {
			// The delay is given in seconds, so 2.5 becomes 2500 ms. The field is then cleared, so
			// the button is scheduled only once even if onCreate runs again.
			new Handler().postDelayed(showDelayedRunnable, (long) (closeButtonDelay*1000.0));
			showDelayedRunnable = null;
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop() {
		if (onStopRunnable != null) {
			onStopRunnable.run();
		}
	}
	
	public void initializeContents() {
		if (webView == null) {
			synchronized (this) {
				// The null check is repeated under the lock so that two callers cannot both build
				// the views.
				if (webView == null) {
					final Context context = getContext();
					webView = new WebView(context);
					webView.setHorizontalScrollBarEnabled(initializeWithScrollBars);
					webView.setHorizontalScrollbarOverlay(initializeWithScrollBars);
					webView.setVerticalScrollBarEnabled(initializeWithScrollBars);
					webView.setVerticalScrollbarOverlay(initializeWithScrollBars);
					webView.getSettings().setJavaScriptEnabled(true);

					if (messageUrl != null) {
						webView.loadUrl(messageUrl);
					} else {
						final String data;
						if (messageHtml != null) {
							data = messageHtml;
						} else {
							PGLog.log("NO DATA", "showing that error");
							data = "<html>\n<!-- Error: messageUrl and messageHtml are both null -->\n<body>No Data</body>\n</html>";
						}
						webView.loadDataWithBaseURL("http://", data, null, "base64", null);
					}
					RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

					RelativeLayout layout = new RelativeLayout(context);
					layout.addView(webView, webParams);

					// A resource id takes priority over an asset name. With neither one, no close
					// button is added.
					if (closeImageResource != 0) {
						imageView = new ImageView(context);
						imageView.setImageResource(closeImageResource);
					} else if (closeImageAsset != null) {
						imageView = new ImageView(context);
						imageView.setImageDrawable(AssetUtils.loadDrawableAsset(context, closeImageAsset));
					}
					if (imageView != null) {
						int buttonSize = getCloseButtonSize();
						RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
						closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			        	imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FullScreenWebDialog.this.dismiss();
							}
			        	});
						layout.addView(imageView, closeParams);
						// With a delay of 0.1 s or less, the button is shown at once.
						if (closeButtonDelay > 0.1){
							final ImageView finalImageView = imageView;
							imageView.setVisibility(View.GONE);
							showDelayedRunnable = new Runnable() {
						        public void run(){
						            finalImageView.setVisibility(View.VISIBLE);
						        }
						    };
						}
					}
					setContentView(layout);
				}
			}
		}
	}
	
	public int getCloseButtonSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// The side is one fifteenth of the longer screen edge; for example, 1920x1080 gives 128
		// px.
		return Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels)/15;
	}
	
	public WebView getWebView() {
		initializeContents();
		return webView;
	}
	
	public ImageView getImageView() {
		initializeContents();
		return imageView;
	}
}
