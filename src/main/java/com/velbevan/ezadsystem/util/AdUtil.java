package com.velbevan.ezadsystem.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.webkit.CookieManager;

import com.velbevan.ezadsystem.Common;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * Small static helpers shared by the ad system.
 */
public final class AdUtil {

	private AdUtil() {}

	/** Called back with the id that identifies this device to the ad server. */
	public interface AdIdRequestCallback {
		void onRequestResult(String id);
	}

	public static int DP2PX(Context ctx, int dp) {
		// Rounded down by the cast: at density 1.5, 10 dp gives 15 px and 3 dp gives 4 (4.5 cut).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * A rounded rectangle; solidColor Integer.MIN_VALUE means no fill, strokeWidth 0 no stroke.
	 */
	public static GradientDrawable getShape(int radius, int solidColor, int strokeWidth, int strokeColor) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(radius);
		// MIN_VALUE marks no fill, so that exact color cannot be used as a fill.
		if (solidColor != Integer.MIN_VALUE)
			shape.setColor(solidColor);
		// A negative width also means no stroke.
		if (strokeWidth > 0)
			shape.setStroke(strokeWidth, strokeColor);
		return shape;
	}

	/** The value as a string, "" when missing. */
	public static String getJsonString(JSONObject json, String key) {
		String value = getJson(json, key);
		return (value != null) ? value : "";
	}

	/** The value as a string, null when missing. */
	public static String getJson(JSONObject json, String key) {
		if (json == null || key == null || !json.has(key)) return null;
		try {
			// getString turns a number or boolean into its text, so 5 gives "5".
			return json.getString(key);
		} catch (Exception e) {
			Common.log(e);
			return null;
		}
	}

	/** The value as an int, 0 when missing or not a number. */
	public static int getJsonInt(JSONObject json, String key) {
		if (json == null || key == null) return 0;
		// optInt also parses numeric strings, so "12" gives 12.
		return json.optInt(key, 0);
	}

	/** The id of a resource of the app's own package, 0 when there is none. */
	public static int getResourceID(Context ctx, String type, String name) {
		try {
			// getIdentifier itself returns 0 when no such resource exists.
			return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
		} catch (Exception e) {
			Common.log(e);
			return 0;
		}
	}

	public static boolean isInstalled(Context ctx, String pkg) {
		if (pkg == null || pkg.length() == 0) return false;
		try {
			// Flags 0: only existence matters. A missing package throws, which is read as false.
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the package holds the named activity. */
	public static boolean isValidActivity(Context ctx, String pkg, String actName) {
		if (pkg == null || actName == null || pkg.length() == 0 || actName.length() == 0) return false;
		try {
			// A missing package or activity throws, which is read as false.
			ctx.getPackageManager().getActivityInfo(new ComponentName(pkg, actName), 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getAppName(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			return ctx.getApplicationInfo().loadLabel(pm).toString();
		} catch (Exception e) {
			Common.log(e);
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static Locale getSystemLocale(Context ctx) {
		return ctx.getResources().getConfiguration().locale;
	}

	public static void openNativeBrowser(Context ctx, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets a context that is not an activity start the browser.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (Exception e) {
			Common.log(e);
		}
	}

	/** The value of the named cookie the web views keep for the domain, "" when absent. */
	public static String getCookieValue(String domain, String name) {
		try {
			// getCookie gives every cookie of the domain in one string, as "a=1; b=2".
			String cookies = CookieManager.getInstance().getCookie(domain);
			if (cookies == null) return "";
			for (String pair : cookies.split(";")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no name. The value keeps everything after the first =,
				// so "t=a=b" gives "a=b" for t.
				if (eq > 0 && pair.substring(0, eq).trim().equals(name))
					return pair.substring(eq + 1).trim();
			}
		} catch (Exception e) {
			Common.log(e);
		}
		return "";
	}

	/** Base64 (no wrap) of the UTF-8 bytes. */
	public static String encodeString(String s) {
		if (s == null) return "";
		try {
			// NO_WRAP keeps the output on one line: "hi" gives "aGk=".
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			Common.log(e);
			return "";
		}
	}

	/** The object stored in the app's private file, null when there is none. */
	public static Object readObjectFromFile(Context ctx, String name) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(ctx.openFileInput(name));
			return in.readObject();
		} catch (FileNotFoundException e) {
			// A missing file is expected and is not logged.
			return null;
		} catch (Exception e) {
			Common.log(e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { Common.log(e); }
			}
		}
	}

	public static void writeObjectToFile(Context ctx, Object object, String name) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file of the same name.
			out = new ObjectOutputStream(ctx.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			Common.log(e);
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) { Common.log(e); }
			}
		}
	}

	/**
	 * Play Services' advertising id is not available here: calls back at once with the device's
	 * own id (Settings.Secure.ANDROID_ID), or "" when there is none.
	 */
	public static void getAdId(Context ctx, AdIdRequestCallback callback) {
		String id = null;
		try {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Common.log(e);
		}
		// The callback runs synchronously, on the caller's thread, before this returns.
		if (callback != null)
			callback.onRequestResult((id != null) ? id : "");
	}
}
