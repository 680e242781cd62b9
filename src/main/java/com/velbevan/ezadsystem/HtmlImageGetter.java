package com.velbevan.ezadsystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.velbevan.ezadsystem.util.AdBitmapRequest;

/**
 * AdDialog passes this as the ImageGetter of Html.fromHtml (its second argument): an &lt;img&gt;
 * in the ad's title or text starts empty, is fetched off the main thread and is put in the text
 * view once it has arrived. An image that fails to load stays empty, rather than showing the
 * framework's broken-image icon.
 */
class HtmlImageGetter implements Html.ImageGetter, AdBitmapRequest.AdBitmapRequestDelegate {
	final AdDialog owner;
	private final Context context;
	private final TextView view;

	HtmlImageGetter(AdDialog owner, Context context, TextView view) {
		this.owner = owner;
		this.context = context;
		this.view = view;
	}

	@Override
	public Drawable getDrawable(String source) {
		// Level 0 is empty and zero-sized until the image arrives.
		final LevelListDrawable drawable = new LevelListDrawable();
		drawable.setBounds(0, 0, 0, 0);

		try {
			// The drawable travels as user data, so onResult fills the very instance the text
			// already holds. If the start fails, it stays empty.
			new AdBitmapRequest("dialog_image", new String[] { source }, this, drawable).start();
		} catch (Exception e) {
			Common.log(e);
		}

		return drawable;
	}

	@Override
	public void onResult(AdBitmapRequest req) {
		try {
			final Bitmap bitmap = req.getBitmap(0);
			if (bitmap == null) {
				// A failed fetch leaves the placeholder empty at level 0.
				return;
			}

			final BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
			int width = image.getIntrinsicWidth();
			int height = image.getIntrinsicHeight();

			// A picture wider than the text view is scaled down to its width.
			final int maxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
			// maxWidth is 0 or less before the view is laid out; the image then keeps its own
			// size.
			if (maxWidth > 0 && width > maxWidth) {
				// Height shrinks by the same factor: 800x400 in a view 400 px wide gives 400x200.
				height = height * maxWidth / width;
				width = maxWidth;
			}

			final LevelListDrawable drawable = (LevelListDrawable) req.getUserData();
			// Level 1 holds the image; switching to it shows the image in place of the empty level
			// 0.
			drawable.addLevel(1, 1, image);
			drawable.setBounds(0, 0, width, height);
			drawable.setLevel(1);

			// Setting the same text again lays it out with the image's new size.
			view.setText(view.getText());
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
