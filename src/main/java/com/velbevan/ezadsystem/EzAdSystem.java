package com.velbevan.ezadsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

/**
 * The controller class for EzAdSystem library.
 * 
 * @version 1.3.2
 */
public final class EzAdSystem {
	
    /**
     * Opaque ARGB colours (alpha 0xff) offered for setStoreColor.
     */
    public final static int STORE_BACK_COLOR_GRAY = 0xff797979;
    public final static int STORE_BACK_COLOR_RED = 0xffff6d6d;
    public final static int STORE_BACK_COLOR_YELLOW = 0xffffc100;
    public final static int STORE_BACK_COLOR_GREEN = 0xff8aa94a;
    public final static int STORE_BACK_COLOR_BLUE = 0xff1692b5;
    
    public final static int STORE_TITLE_COLOR_DEFAULT = Color.WHITE;

    /**
     * The method which add additional available locales
     * 
     * @param locale The locale to add
     */
    public static void addAvailableLocale(Locale locale) {
		AdManager.getInstance().addAvailableLocale(locale);
	}
    
    /**
     * The method to add additional request parameters.
     * 
     * @param key The key of additional request data
     * @param value The value of additional request data
     * 
     */
    public static void addRequestData(String key, String value) {
		AdManager.getInstance().addRequestData(key, value);
	}
    
    /**
     * Calls the ad manager's bye routine.
     * 
     * @param context The context
     */
    public static void bye(Context context) {
    	AdManager.getInstance().bye(context);
    }
    
    
    /**
     * Create EzAdSystem.
     * 
     * <b>Note</b>
     * 
     * This method calls {@link AdManager#initialize(Context)}
     * 
     * @param context A context, which is usually the first activity or 'getContext()'; 
     * 
     */
    public static void create(Context context) {
    	// Clears the bye-dialog guard so a new session can request it. Any exception from
    	// initialize is swallowed and leaves no sign.
    	try {
    		pendingByeDialog = false;
    		AdManager.getInstance().initialize(context);
    	} catch (Exception e) {
    		
    	}
	}
    
    public static void destroyAllPopup() {
    	AdManager.getInstance().destroyAllPopup();
    }
    
    /**
     * Same as destroyAllPopup.
     */
    @Deprecated
    public static void destroyBubble() {
    	AdManager.getInstance().destroyAllPopup();
    }
    
    /**
     * The method to set user's event when your app has started.
     * 
     * @param activity The parent activity.
     */
    public static void hello(Activity activity) {
    	AdManager.getInstance().hello(activity);
	}
    
    /**
     * Request a Bubble ad .
     * 
     * @param activity The parent activity.
     */
    public static void requestBubble(Activity activity) {
    	// Exceptions are swallowed here; the caller learns of failures only through a listener.
    	try {
    		AdManager.getInstance().requestBubble(activity, null);
    	} catch (Exception e) {
    		// do nothing
    	}
    }
    
    /**
     * Request a Bubble ad .
     * 
     * @param activity The parent activity.
     * @param listener The callback listener
     */
    public static void requestBubble(Activity activity, OnResultListener listener) {
		try {
			AdManager.getInstance().requestBubble(activity, listener);
		} catch (Exception e) {
			
		}
    }
    
    /**
     * Request the 'ByeWorld' dialog.
     * 
     * This method calls {@link EzAdSystem#requestBye(Activity, String, String, boolean)}
     * 
     * The title of the closing button is "닫기", 
     * and the title of the application termination button is "앱종료".
     *
     * @param activity The parent activity
     */
    public static void requestBye(Activity activity) {
    	// Uses the default Korean titles and finishes the activity after exit.
    	requestBye(activity, "닫기", "앱종료", true);
    }
    
    /**
     * Guard against stacking bye dialogs. Set just before the request, and cleared by create().
     */
    static boolean pendingByeDialog = false;
    
    /**
     * Request the 'ByeWorld' dialog.
     *
     * @param activity The parent activity
     * @param closeTitle The title of the close button
     * @param byeTitle The title of the application termination button
     * @param finishAfterExit Whether the activity is finished after exit
     */
    public static void requestBye(Activity activity, String closeTitle, String byeTitle, boolean finishAfterExit) {
    	// While a bye dialog is pending, repeated requests are logged and dropped.
    	if (pendingByeDialog == true) {
    		Common.logi("Pending wall dialog... !!");
    		return;
    	}
    	StoreWindow dialog = new StoreWindow(activity);
    	// Button order is the close button first, then the exit button.
    	dialog.setButtons(new StoreButtonItem[] {
    			new StoreButtonItem(closeTitle, new WallCloseClickListener(dialog)),
    			new StoreButtonItem(byeTitle, new WallByeClickListener(dialog, activity)) });
    	
    	dialog.setOnDismissListener(new WallByeDismissListener());
    	dialog.setOnResultListener(new WallByeResultListener(dialog, activity, finishAfterExit));
    	// Set before requestBye so a call made while the request is running is refused.
    	pendingByeDialog = true;
    	dialog.requestBye();
    }
    
	/**
	 * Request the dialog ad.
	 * 
	 * Same as {@link EzAdSystem#requestDialog(Activity, OnResultListener)} without a listener.
	 * 
	 * @param activity The parent activity
	 * 
	 */
	public static void requestDialog(Activity activity) {
		// Unlike requestBubble, exceptions from AdManager reach the caller.
		AdManager.getInstance().requestDialog(activity, null);
	}
	
	/**
	 * Request the dialog ad.
	 * 
	 * @param activity The parent activity
	 * @param listener A callback for a particular event. null can be set
	 * 
	 */
	public static void requestDialog(Activity activity, OnResultListener listener) {
		AdManager.getInstance().requestDialog(activity, listener);
	}
	
	/**
     * Request the In-App Store Dialog.
     * 
     * @param activity The parent activity
     */
    public static void requestStore(Activity activity) {
    	requestStore(activity, "닫기");
    }
    
    /**
     * Request the In-App Store Dialog.
     * 
     * @param activity The parent activity
     * @param closeTitle The title of the close button 
     */
    public static void requestStore(Activity activity, String closeTitle) {
    	// Only one button, and no pending guard, so each call builds a new window.
    	StoreWindow dialog = new StoreWindow(activity);
    	dialog.setButtons(new StoreButtonItem[] { new StoreButtonItem(closeTitle, new StoreCloseClickListener(dialog)) });
    	dialog.setOnResultListener(new StoreResultListener(dialog, activity));
    	dialog.requestStore();
    }
    
    
    /**
     * Request the wall ad.
     *  
     * @param context The parent context
     */
    public static void requestWall(Context context) {
    	AdManager.getInstance().requestWall(context, null);
    }
    
    /**
     * Request the wall ad.
     * 
     * @param context The parent context
     * @param listener A listener which listens results
     * 
     */
    public static void requestWall(Context context, OnResultListener listener) {
		AdManager.getInstance().requestWall(context, listener);
	}
	/**
	 * The method to send opt-in.
	 * 
	 * 
	 * This method can be used when you need to collect opt-in from user with custom UI.
	 * 
	 * 
	 */
	public static void sendOptin() {
		AdManager.getInstance().sendOptin();
	}
	
	/**
	 * The method to send opt-out.
	 */
	public static void sendOptout() {
		AdManager.getInstance().sendOptout();
	}
	
	
	
	/**
	 * The method to set bubble's bottom margin.
	 * 
	 * @param marginBottom The bottom margin
	 * 
	 */
	public static void setBubbleBottomMargin(int marginBottom) {
		AdManager.getInstance().setBubbleBottomMargin(marginBottom);
	}
	
	/**
	 * Set the CID for identifying the specific client ( customer ).
	 * 
	 * @param cid The cid
	 * 
	 * @see EzAdSystem#create(Context)
	 */
    public static void setCID(int cid) {
		AdManager.getInstance().setCid(cid);
	}
    
    /**
     * The method to set a value to transparency of Opt-in dialog.
     * 
     * The input value is between 0.0 ~ 1.0.<br />
     * 0.0 means fully transparent and 1.0 means no transparency.
     * 
     * @param alpha The value to set to a transparency.
     * 
     */
	public static void setOptinDialogAlpha(double alpha) {
		// 0.0 is fully transparent and 1.0 fully opaque.
		AdManager.getInstance().setOptinDialogAlpha(alpha);
	}
	
	/**
	 * The method to set the theme color for the Store Dialog
	 * 
	 * @param backColor The background color of Store Dialog
	 * @param titleColor The background color of Store Dialog Title
	 * 
	 * @see Color
	 * @see EzAdSystem#STORE_BACK_COLOR_RED
	 * @see EzAdSystem#STORE_BACK_COLOR_BLUE
	 * @see EzAdSystem#STORE_BACK_COLOR_GRAY
	 * @see EzAdSystem#STORE_BACK_COLOR_YELLOW
	 * @see EzAdSystem#STORE_BACK_COLOR_GREEN
	 */
    public static void setStoreColor(int backColor, int titleColor) {
		AdManager.getInstance().setStoreColor(backColor, titleColor);
	}
    
    /**
     * Set test mode.<br />
     * This method sets the current status to test mode when it set to ture.
     * 
     * @param isTest
     */
    public static void setTestMode(boolean isTest) {
		AdManager.getInstance().setTestMode(isTest);
	}
    
    /**
     * The method to display the Opt-In dialog.
     * 
     * @param activity The parent activity
     */
    public static void showOptin(Activity activity) {
    	AdManager.getInstance().showOptin(activity);
    }
    
}
