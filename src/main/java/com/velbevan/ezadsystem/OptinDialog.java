/*
 * Builds an untitled consent dialog. An AdWebView shows a Korean HTML notice with the app name
 * filled in, placed between a header label and a row of Cancel and OK buttons. Each button gets a
 * click listener tied to this dialog, and the web view gets an OptinWebListener tied to it as
 * well. isOptIn reports the choice held in optIn. Every background colour shares one alpha value
 * taken from AdManager's opt-in alpha setting. Any exception during construction is logged,
 * leaving the dialog with whatever content had been set up before the failure.
 */
package com.velbevan.ezadsystem;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevan.ezadsystem.util.AdUtil;

public class OptinDialog extends Dialog {

    /** Set by OkClickListener before it dismisses; the dismiss listener reads it. */
    boolean optIn = false;

    public OptinDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            // Insert the app name into the HTML
            String html = htmlTemplate.replaceAll("_APP_NAME_", AdUtil.getAppName(context));

            // Web view
            final AdWebView webview = new AdWebView(context);
            WebSettings websettings = webview.getSettings();
            websettings.setDefaultTextEncodingName("UTF-8");

            // Before Gingerbread the HTML goes through loadDataWithBaseURL with a null base URL,
            // which does not read the data as URL-encoded, so no % escaping is applied on this
            // branch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } else {
                // loadData reads its data as URL-encoded, so each literal % becomes the entity
                // &#37;. In the template, the opt-out link's %3A becomes &#37;3A, which the HTML
                // parser turns back into %3A.
                html = html.replaceAll("%", "&#37;");
                String mimeType = "text/html";
                // From Jelly Bean on, the charset travels inside the MIME type and the encoding
                // argument stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mimeType = "text/html; charset=UTF-8";
                }
                webview.loadData(html, mimeType, null);
            }

            // Buttons
            Button cancelBtn = new Button(context);
            // An empty BitmapDrawable draws nothing, replacing the default button background
            // behind the underlined Cancel text.
            cancelBtn.setBackgroundDrawable(new BitmapDrawable());
            cancelBtn.setTextSize(15);
            Button okBtn = new Button(context);
            okBtn.setTextSize(17);

            // Listeners
            cancelBtn.setOnClickListener(new CancelClickListener(OptinDialog.this));
            okBtn.setOnClickListener(new OkClickListener(OptinDialog.this, context));

            cancelBtn.setText(Html.fromHtml("<u>Cancel</u>"));
            okBtn.setText(Html.fromHtml("<b>OK</b>"));

            cancelBtn.setTextColor(Color.parseColor("#909090"));

            // Layout
            int DP5 = AdUtil.DP2PX(context, 5);
            int DP10 = AdUtil.DP2PX(context, 10);

            // 알림 text
            TextView tv = new TextView(context);
            tv.setText("알림");
            tv.setTextColor(Color.parseColor("#aaaaaa"));
            tv.setTextSize(18);

            LayoutParams v_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
            v_lp.bottomMargin = v_lp.topMargin = v_lp.rightMargin = v_lp.leftMargin = DP10;

            LinearLayout headerView = new LinearLayout(context);
            // These ids exist so the web view's RelativeLayout rules can refer to the header and
            // the button row.
            headerView.setId(0x1000);
            headerView.addView(tv, v_lp);

            // Both buttons have MATCH_PARENT width and weight 1.0 in a horizontal LinearLayout, so
            // they split the row evenly.
            LayoutParams cancelBtn_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
            LayoutParams okBtn_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

            cancelBtn_lp.bottomMargin = cancelBtn_lp.topMargin = cancelBtn_lp.rightMargin = cancelBtn_lp.leftMargin = DP5;
            okBtn_lp.bottomMargin = okBtn_lp.topMargin = okBtn_lp.rightMargin = okBtn_lp.leftMargin = DP5;

            LinearLayout buttonsView = new LinearLayout(context);
            buttonsView.setId(0x1001);
            buttonsView.addView(cancelBtn, cancelBtn_lp);
            buttonsView.addView(okBtn, okBtn_lp);

            RelativeLayout dialogView = new RelativeLayout(context);

            RelativeLayout.LayoutParams headerView_lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams webview_lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams buttonsView_lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            webview_lp.setMargins(0, 0, 0, 0);

            headerView_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Anchoring the web view above the buttons and below the header makes it fill only the
            // space between them, so it cannot cover either.
            webview_lp.addRule(RelativeLayout.ABOVE, buttonsView.getId());
            webview_lp.addRule(RelativeLayout.BELOW, headerView.getId());
            buttonsView_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            dialogView.addView(headerView, headerView_lp);
            dialogView.addView(webview, webview_lp);
            dialogView.addView(buttonsView, buttonsView_lp);

            // The 1 px padding lets the dialog view's own darker background show as a thin border
            // around its coloured children.
            dialogView.setPadding(1, 1, 1, 1);

            double opt_bkg_alpha = AdManager.getInstance().getOptinAlpha();

            // Fall back to 0.8 when the configured alpha is out of range
            if (opt_bkg_alpha < 0.0d || opt_bkg_alpha > 1.0d) {
                opt_bkg_alpha = 0.8d;
            }

            // For example, alpha 0.8 gives (int)(255 * 0.8) = 204 = 0xCC. Masked to one byte and
            // shifted into the top 8 bits, it becomes 0xCC000000.
            int opt_bkg_alpha_i = (int)(255 * opt_bkg_alpha) & 0xff;

            opt_bkg_alpha_i = opt_bkg_alpha_i << 24;

            // Adding an RGB value fills the low 24 bits under the shared alpha. For example,
            // 0xCC000000 + 0x505050 = 0xCC505050, a translucent grey.
            dialogView.setBackgroundColor(opt_bkg_alpha_i + 0x000000);
            headerView.setBackgroundColor(opt_bkg_alpha_i + 0x505050);
            webview.setBackgroundColor(opt_bkg_alpha_i + 0x606060);
            buttonsView.setBackgroundColor(opt_bkg_alpha_i + 0x505050);

            // RelativeLayout, to set MATCH_PARENT width
            RelativeLayout rel = new RelativeLayout(context);
            // The transparent outer layout, together with the transparent window background set
            // below, leaves the 12 dp padding showing whatever lies behind the dialog.
            rel.setBackgroundColor(Color.parseColor("#00000000"));
            rel.addView(dialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            int DP12 = AdUtil.DP2PX(context, 12);

            rel.setPadding(DP12, DP12, DP12, DP12);

            setContentView(rel);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // Listener
            webview.setListener(new OptinWebListener(OptinDialog.this));

        } catch(Exception e) {
            // Errors are only logged, so a failed build still returns a dialog object, possibly
            // with no content view.
            Common.log(e);
        }
    }

    /**
     * Nothing in this class sets optIn, so the value returned depends on the click listeners. It
     * stays false until one of them sets it.
     */
    public boolean isOptIn() {
        return optIn;
    }

    private static final String htmlTemplate =
        "<html><body style='margin:0;'> <style type='text/css'> .txt_c01_ {padding:10px; background:#00000000; font-size:12px;} .txt01_ {color:#aaa;} .txt02_ {color:#aaa;} .txt03_ {padding:0; margin:0;} .txt03_ li {list-style:none; line-height:13px; font-size:11px; text-indent:-10px; padding-left:10px; color:#999;} a:link     { color:#ddd; text-decoration:underline; } a:visited  { color:#ddd; text-decoration:underline; } a:hover    { color:#ddd; text-decoration:underline; } a:active   { color:#ddd; text-decoration:underline; } </style> <div class='txt_c01_'>  <h3 class='txt01_'>서비스 이용 정책 및 정보 제공 동의</h3>  <p class='txt02_'>해당 약관은 고객님이 설치하신 App(_APP_NAME_)과 제휴된 Nimbus Network이 제공하는 광고의 수신여부 및 개인정보수집 동의 여부를 규정하는 것을 목적으로 합니다.</p>  <p class='txt02_'>아래 각항을 참조해주세요.</p>  <ul class='txt03_'>   <li>* 고객님이 설치하신 App(_APP_NAME_)을 통해 광고 및 정보 제공을 지원합니다.</li>   <li>* 고객님 단말기의 알림영역과 홈스크린 영역에 광고 및 정보가 게재됩니다.</li>   <li>* 서비스 정보 제공자의 모바일 페이지, 마켓 등으로 이동 및 바로가기 링크를 제공합니다.</li>   <li>* 광고의 수신 및 개인정보수집에 동의하시면 이용약관 팝업의 'OK'버튼을 선택하시고, 닫기를 원하시면 'Cancel'버튼을 선택하시면 됩니다.</li>   <li>* 서비스 이용 정책 및 정보 제공 동의 창을 다시 보기 원치 않으시려면, <a href='appcmd://donotexpose' onclick='window.close();'>여기</a>를 클릭하시면 됩니다.</li>   <li>* 개인정보 수집 및 이용에 대해 보다 자세한 내용을 원하시면 <a href='http://www.nimbus-network.example/policy/app_privacy.html' target='_blank'>여기</a>를 클릭하시면 되며, 향후 서비스 수신을 원치 않으실 경우 <a href='appcmd://optoutpage?page=http%3A%2F%2Fwww.nimbus-network.example%2Fuser%2Foptout.html' onclick='window.close();'>Opt-out Page</a>를 이용하시면 됩니다.</li>   <li>* Nimbus Network은 (주)예시상사가 제공하는 서비스입니다.</li>  </ul> </div></body></html>";
}
