/*
 * Slides a content layout up from the bottom of the screen inside a PopupWindow and slides it back
 * down. Calls must come in order: setContentView, then make, which configures the window, measures
 * the layout to get the slide distance and shows the window with the layout still invisible, then
 * show to animate it into view. hide and hideAndDismiss reverse the slide by the same measured
 * height, or dismiss at once if show never ran. The context and the root layout are both held
 * through weak references.
 */
package com.velbevan.ezadsystem;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public class AdPopupWindow {
	protected WeakReference _context;
	protected WindowManager _windowManager;
	protected WeakReference _rootView; 
	protected PopupWindow _popupWindow;
	/**
	 * Content height without vertical padding, measured in make and used as the slide distance in
	 * both directions.
	 */
	protected int _rootHeight = 0;
	protected boolean _closeAtTouch = false;
	/**
	 * Set in show(); hide and hideAndDismiss read it to choose between animating and dismissing at
	 * once.
	 */
	boolean isShowing = false;
	/**
	 * Keeps dismiss to at most one real PopupWindow.dismiss per instance.
	 */
	boolean isDismissed = false;

	public AdPopupWindow(Context context) {
		_context = new WeakReference(context);
		_popupWindow = new PopupWindow(context);
		getPopup().setTouchInterceptor(new TouchInterceptor(this));

		this._windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
	}


	/**
	 * Needs setContentView first; returns null once the layout has been garbage collected.
	 */
	final AdPopupLayout getRootLayout()
	{
		return (AdPopupLayout)_rootView.get();
	}

	public void dismiss()
	{
		try
		{
			if (!isDismissed)
			{
				// Set before the call, so even if dismiss throws, later calls will not retry.
				isDismissed = true;

				getPopup().dismiss();
			}
		}
		catch (Exception e)
		{
			Common.log(e);
		}
	}

	public PopupWindow getPopup() {
		return _popupWindow;
	}

	public void hide()
	{
		final AdPopupLayout rootLayout = getRootLayout();

		// Never slid into view, so there is nothing to animate and the window is dismissed
		// directly.
		if (!isShowing)
		{
			dismiss();
		}
		else
		{

			// Moves down by _rootHeight pixels, e.g. content 300 px tall travels from 0 to 300
			// over 500 ms.
			Animation hideAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, _rootHeight);
			hideAnimation.setDuration(500);
			// Keeps the layout at its off-screen end position instead of snapping back;
			// HideAnimationListener handles what happens afterwards.
			hideAnimation.setFillAfter(true);
			hideAnimation.setAnimationListener(new HideAnimationListener(this));

			if (rootLayout != null) {
				rootLayout.clearAnimation();
				rootLayout.startAnimation(hideAnimation);
			}
		}
	}

	public void hideAndDismiss()
	{
		final AdPopupLayout rootLayout = getRootLayout();

		if (!isShowing)
		{
			dismiss();
		}
		else
		{

			Animation hideAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, _rootHeight);
			hideAnimation.setDuration(500);
			// No fillAfter here; completion is left to DismissAnimationListener.
			hideAnimation.setAnimationListener(new DismissAnimationListener(this));

			if (rootLayout != null) {
				rootLayout.clearAnimation();
				rootLayout.startAnimation(hideAnimation);
			}
		}
	}

	public boolean isShow() {
		return isShowing;
	}

	/**
	 * Hook for subclasses; nothing in this class calls it.
	 */
	protected void onDismiss() {}

	/**
	 * Called from preShow before the window is configured.
	 */
	protected void onShow() {}

	public void make(View anchor, int yOffset) {
		this.preShow();

		// The window spans the full width, so the x offset stays 0.
		int xPos = 0;

		AdPopupLayout rootLayout = getRootLayout();
		if (rootLayout != null) {
			rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Unspecified specs give the natural size, e.g. measured 320 with 10 px top and bottom
			// padding yields _rootHeight 300.
			rootLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			_rootHeight = rootLayout.getMeasuredHeight() - 
			rootLayout.getPaddingTop() - rootLayout.getPaddingBottom();
			// kept invisible until show() slides it in
			rootLayout.setVisibility(View.INVISIBLE);
			// With Gravity.BOTTOM, yOffset is measured up from the bottom edge of the anchor's
			// window.
			getPopup().showAtLocation(anchor, Gravity.BOTTOM, xPos, yOffset);
			Common.debug_log("show PopupWindow !!");
		}
	}

	protected void preShow() {
		// Fails fast if make runs before setContentView.
		if (_rootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onShow();

		PopupWindow window = getPopup();
		if (window != null) {
			window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			// PopupWindow needs a non-null background to handle outside touches.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setWidth(WindowManager.LayoutParams.FILL_PARENT);
			window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			window.setTouchable(true);
			// Not focusable, so key input stays with the screen behind while touches, including
			// outside ones, still reach the popup.
			window.setFocusable(false);
			window.setOutsideTouchable(true);
			window.setContentView(this.getRootLayout());
		}
	}

	public void setCloseAtTouch(boolean closeAtTouch) {
		_closeAtTouch = closeAtTouch;
	}

	public void setContentView(AdPopupLayout root) {
		_rootView = new WeakReference(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		try {
			getPopup().setOnDismissListener(onDismissListener);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns false when the layout has been collected or starting the animation throws.
	 */
	public boolean show() {
		try{
			final AdPopupLayout rootLayout = getRootLayout();
			if (rootLayout != null) {
				rootLayout.setVisibility(View.VISIBLE);
				isShowing = true;
				// The reverse of hide: starts _rootHeight pixels below and ends at its laid-out
				// position.
				Animation showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, _rootHeight, Animation.ABSOLUTE, 0);

				showAnimation.setDuration(500);
				rootLayout.clearAnimation();
				rootLayout.startAnimation(showAnimation);
				return true;
			}
		}
		catch (Exception e) {
			Common.log(e);
		}

		Common.debug_log("AdPopupLayout show failed !!");
		return false;
	}
}
