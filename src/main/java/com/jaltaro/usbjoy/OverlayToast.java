/*
 * Shows a short text message in a system overlay window for a few seconds. Construction builds a
 * TextView inside a FrameLayout, posts an AttachViewTask to the main looper, and starts a thread
 * running DelayedDismissTask, which sleeps and then calls dismiss. dismiss posts a DetachViewTask
 * that removes the container. The shown flag keeps one instance from being shown twice.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OverlayToast {
	FrameLayout container;
	TextView messageView;
	private Handler handler = new Handler(Looper.getMainLooper());
	boolean shown = false;
	Context context;

	public OverlayToast(Context context, String text, int secs) {
		this.context = context;

		// Durations outside 1 to 10 seconds fall back to 3, so 0 or 11 becomes 3 while 5 stays 5.
		if (secs < 1 || secs > 10)
			secs = 3;

		showFor(text, secs);
	}

	final void attachView() {
		try {
			// The window takes neither focus nor touches, so input keeps going to whatever lies
			// beneath it.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);

			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(this.container, params);
			this.shown = true;
		} catch (Exception e)
		{}
	}

	private void buildView(String text) {
		try {
			this.container = new FrameLayout(this.context);
			this.messageView = new TextView(this.context);
			this.messageView.setBackgroundColor(Color.argb(255, 40, 0, 0));
			this.messageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			this.messageView.setPadding(20, 10, 20, 10);
			this.messageView.setText(text);
			this.messageView.setTextSize(30f);
			this.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.container.addView(this.messageView);
		} catch (Exception e) {
		}
	}

	private void showFor(String text, int secs) {
		if (!this.shown) {
			this.shown = true;
			buildView(text);

			this.handler.post(new AttachViewTask(this));

			// The wait runs on its own thread, so the sleep never blocks the main looper.
			Thread dismissThread = new Thread(new DelayedDismissTask(this, secs));
			dismissThread.start();
		}
	}

	final void dismiss() {
		this.shown = false;
		this.handler.post(new DetachViewTask(this));
	}

	final void detachView() {
		try {
			((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).removeView(this.container);
		} catch (Exception e)
		{}
	}
}
