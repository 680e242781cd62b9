/*
 * Shows a wall ad as a full-window translucent dialog, unless open_external is set, in which case
 * the ad's ctv_url opens in the browser and show() does nothing. The constructor builds the
 * content at once, either reusing the passed AdWebView or creating one and loading the ad. Both
 * paths attach a WallLoadListener, and a WallDismissListener handles dismissal.
 */
package com.velbevan.ezadsystem;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velbevan.ezadsystem.util.AdUtil;

public class AdWallDialog extends Dialog {

	AdItem item;
	AdWebView webView;

	public AdWallDialog(Context context, AdItem ad, AdWebView webView) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.item = ad;
		this.webView = webView;
		
		setUpContent();
	}
	
	private void setUpContent() {
		
		try {

			// External ads open in the system browser, and the dialog builds no views and is
			// never shown.
			if(item.open_external) {

				try {

					AdUtil.openNativeBrowser(getContext(), item.ctv_url);

				}
				catch(Exception e) {

					Common.log(e);

				}

				dismiss();
				return;

			}
			
			// A passed-in view is assumed to be loaded and only gets the listener; otherwise a new
			// view loads the ad URL after updateURLParam.
			AdWebView wallView = this.webView;
			
			Context ctx = getContext();

			if(wallView == null) {
				
				setTitle("Loading...");
				wallView = new AdWebView(ctx, item);
				wallView.setListener(new WallLoadListener(this));

				String url = AdItem.updateURLParam(item.ctv_url);
				wallView.loadUrl(url);

			}
			else {
				wallView.setListener(new WallLoadListener(this));
			}

			RelativeLayout webViewContainer = new RelativeLayout(ctx);
			webViewContainer.addView(wallView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			// The 1 dp padding over the dark grey background draws a frame around the web view.
			int border = AdUtil.DP2PX(this.getContext(), 1);
			webViewContainer.setPadding(border, border, border, border);
			webViewContainer.setBackgroundColor(0xff303030);

			RelativeLayout dialogMainView = new RelativeLayout(ctx);
			

			
			// Ratios above 0.1 shrink the wall by padding. On a 1080×1920 screen, a width ratio of
			// 0.8 gives 864 px with 108 px on each side, and a height ratio of 0.5 gives 960 px
			// with 480 px top and bottom. Width always uses the shorter screen edge and height the
			// longer one, whatever the orientation.
			if( (item.wall_width_ratio > 0.1) && (item.wall_height_ratio > 0.1) ) {

				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				
				int minWallEdgeSize = Math.min(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
				int maxWallEdgeSize = Math.max(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());

				int edgeWallSizeH = (int)(minWallEdgeSize * item.wall_width_ratio);
				int paddingH = (minWallEdgeSize - edgeWallSizeH) / 2;
				
				int edgeWallSizeV = (int)(maxWallEdgeSize * item.wall_height_ratio);
				int paddingV = (maxWallEdgeSize - edgeWallSizeV) / 2;
				
				dialogMainView.setPadding(paddingH, paddingV, paddingH, paddingV);
				
			}


			dialogMainView.addView(webViewContainer, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			setContentView(dialogMainView);
			// Stores the view actually shown, so the field holds the created view when none was
			// passed.
			this.webView = wallView;			

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = LayoutParams.FILL_PARENT;
			params.height = LayoutParams.FILL_PARENT;
			getWindow().setAttributes(params);

			ColorDrawable colorDrawable = new ColorDrawable(0xa0000000);
			getWindow().setBackgroundDrawable(colorDrawable);			

			setOnDismissListener(new WallDismissListener(this));

		}
		catch(Exception e) {
			Common.log(e);		
		}
		
	}

	@Override
	public void show() {

		if(item.open_external) return;
		super.show();

	}


}
