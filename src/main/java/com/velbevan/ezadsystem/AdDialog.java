/*
 * Modal ad prompt shown on a translucent window that dims what is behind it. onCreate sets an 80%
 * dim and installs the tree from buildContentView: a centred, scrollable rounded card framed in
 * item.dialog_color. The card holds an HTML title, an HTML description and an OK/Cancel pair whose
 * order and colours come from the AdItem. OK, Cancel and content clicks go to OkButtonListener,
 * CancelButtonListener and ContentClickListener, each constructed with this dialog. The listener
 * passed to the constructor is kept in a package-visible field, as are the content view and the
 * text column.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.velbevan.ezadsystem.util.AdUtil;

public class AdDialog extends Dialog {
	/**
	 * View id given to the button row in buildContentView.
	 */
	final static int CONTENT_LAYOUT_ID = 0x1001;
	AdItem item;
	View.OnClickListener listener;

	View contentView;
	/**
	 * The vertical title and description column. It is assigned in buildContentView and gets the
	 * content click listener when that option is on.
	 */
	View textContainer;

	public AdDialog(Context context, AdItem ad, View.OnClickListener aListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.item = ad;
		this.listener = aListener;
	}


	@SuppressLint("NewApi")
	private View buildContentView() {
		final RelativeLayout root = new RelativeLayout(getContext());

		final ScrollView scrollView = new ScrollView(getContext());

		final LinearLayout contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		final DialogTextView titleView = new DialogTextView(this, getContext());
		final DialogTextView descView = new DialogTextView(this, getContext());

		titleView.setTextColor(Color.WHITE);
		descView.setTextColor(Color.WHITE);

		titleView.setTextSize(22.0f);
		descView.setTextSize(16.0f);

		titleView.setGravity(Gravity.CENTER);
		descView.setGravity(Gravity.CENTER);

		// Each text view gets its own HtmlImageGetter built with that view, so img tags in its
		// HTML are resolved against it.
		final HtmlImageGetter titleImageGetter = new HtmlImageGetter(this, getContext(), titleView);
		final HtmlImageGetter descImageGetter = new HtmlImageGetter(this, getContext(), descView);

		titleView.setText(Html.fromHtml(item.title, titleImageGetter, null));
		descView.setText(Html.fromHtml(item.desc, descImageGetter, null));

		// An empty title or description is set to GONE, so it takes no space. The description's
		// 5dp top margin then sits at the top of the column.
		if (item.title == null || item.title.length() == 0) {
			titleView.setVisibility(View.GONE);
		}

		if (item.desc == null || item.desc.length() == 0) {
			descView.setVisibility(View.GONE);
		}

		layout.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = AdUtil.DP2PX(getContext(), 5);
		layout.addView(descView, params);
		textContainer = layout;

		final LinearLayout buttonContainer = new LinearLayout(getContext());

		// Both buttons share these params: an equal weight of 1 and 6dp side margins. The row has
		// 6dp of top padding.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		final int PADDING = AdUtil.DP2PX(getContext(), 6);
		buttonParams.rightMargin = PADDING;
		buttonParams.leftMargin = PADDING;
		buttonContainer.setPadding(0, PADDING, 0, 0);


		buttonContainer.setId(CONTENT_LAYOUT_ID);

		// OK is filled with the ad's colour and has white text. Cancel is white with dark grey
		// text. Both labels come from the platform strings, so they follow the device language.
		final Button okBtn = createButton(getContext(),
				getContext().getString(android.R.string.ok),
				this.item.dialog_color,
				Color.WHITE,
				new OkButtonListener(this));

		final Button cancelBtn = createButton(getContext(),
				getContext().getString(android.R.string.cancel),
				Color.WHITE,
				0xff404040,
				new CancelButtonListener(this));

		// dialog_ok_button_left decides the order; by default Cancel comes first and OK sits on
		// the right.
		if (item.dialog_ok_button_left) {
			buttonContainer.addView(okBtn, buttonParams);
			buttonContainer.addView(cancelBtn, buttonParams);
		} else {
			buttonContainer.addView(cancelBtn, buttonParams);
			buttonContainer.addView(okBtn, buttonParams);
		}

		if (item.dialog_enable_content_click) {
			layout.setOnClickListener(new ContentClickListener(this));
		}

		final int PADDING_H = AdUtil.DP2PX(getContext(), 15);
		final int PADDING_V = AdUtil.DP2PX(getContext(), 5);
		contentLayout.setPadding(PADDING_H, PADDING_V, PADDING_H, PADDING_V);
		contentLayout.addView(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		final LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonContainerParams.topMargin = buttonContainerParams.bottomMargin = AdUtil.DP2PX(getContext(), 10);
		buttonContainerParams.gravity = Gravity.CENTER;

		contentLayout.addView(buttonContainer, buttonContainerParams);

		// Card shape with a 10dp corner radius and a 4dp stroke in the ad's colour.
		Drawable d = AdUtil.getShape(
				AdUtil.DP2PX(getContext(), 10),//radius
				Integer.MIN_VALUE,//solid
				AdUtil.DP2PX(getContext(), 4),//stroke
				this.item.dialog_color);

		// setBackground exists only from Jelly Bean onward. Older releases use the deprecated
		// setBackgroundDrawable, and createButton follows the same split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			scrollView.setBackground(d);
		} else {
			scrollView.setBackgroundDrawable(d);
		}

		final int SCROLL_PADDING = AdUtil.DP2PX(getContext(), 10);
		scrollView.setPadding(SCROLL_PADDING, SCROLL_PADDING, SCROLL_PADDING, SCROLL_PADDING);
		scrollView.addView(contentLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		final int MARGIN = AdUtil.DP2PX(getContext(), 20);
		scrollParams.bottomMargin = scrollParams.topMargin = MARGIN;
		scrollParams.rightMargin = scrollParams.leftMargin = MARGIN;

		root.addView(scrollView, scrollParams);

		return root;

	}

	@SuppressLint("NewApi")
	private static Button createButton(Context aContext, final String aTitle,
			int bgColor,
			int fontColor,
			View.OnClickListener listener) {
		final Button btn = new Button(aContext);
		btn.setText(aTitle);
		btn.setOnClickListener(listener);

		btn.setTextSize(17.0f);
		btn.setTextColor(fontColor);

		final int PADDING_H = AdUtil.DP2PX(aContext, 30);
		final int PADDING_V = AdUtil.DP2PX(aContext, 9);
		btn.setPadding(PADDING_H, PADDING_V, PADDING_H, PADDING_V);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			btn.setBackground(AdUtil.getShape(
					AdUtil.DP2PX(aContext, 3),//radius
					bgColor,//solid
					0,//stroke
					bgColor));
		} else {
			btn.setBackgroundDrawable(AdUtil.getShape(
					AdUtil.DP2PX(aContext, 3),//radius
					bgColor,//solid
					0,//stroke
					bgColor));
		}

		return btn;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new LayoutParams replaces the window attributes instead of editing them. Only the dim
		// flag and a dim amount of 0.8 are set before the content is installed.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;

		this.getWindow().setAttributes(lpWindow);

		contentView = buildContentView();
		setContentView(contentView);
	}




}
