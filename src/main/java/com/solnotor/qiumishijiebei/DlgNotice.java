/*
 * Shows an HTML notice in a dialog sized from the screen width. The constructor sizes the window,
 * main_list and title_area, loads the HTML into a WebView added to webcontainer, and sets up the
 * two buttons for either a plain notice or an ad. The WebView's client gets mHandler, whose
 * messages start or stop the loading animation or close the dialog. In ad mode one button ends the
 * whole process and the back key cannot dismiss the dialog.
 */
package com.solnotor.qiumishijiebei;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class DlgNotice extends BaseDialog {
    public static final String DLG_NAME = "DlgNotice";
    
    public static void show(Context context, String title, String htmlContent) {
        DlgNotice dlg_notice = new DlgNotice(context, title, htmlContent, 
                false);
        dlg_notice.show();
    }

    public static void showAd(Context context, String title, String htmlContent) {
        DlgNotice dlg_notice = new DlgNotice(context, title, htmlContent, 
                true);
        dlg_notice.show();
    }
    
    @SuppressLint("SetJavaScriptEnabled") public DlgNotice(Context context, String title, String htmlContent, boolean isAd) {
        super(context, DLG_NAME, title, true, true);
        _setBackgroundTransparency(0.5f);
        
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Width is 468/480 of the screen width, and height is 604/480 of it, capped at the screen
        // height. The integer math multiplies before dividing, so a 1080 by 1920 px screen gives
        // 1053 by min(1920, 1359) = 1359.
        ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(468*dm.widthPixels/480, Math.min(dm.heightPixels, 604*dm.widthPixels/480));
        setContentView(LayoutInflater.from(context).inflate(R.layout.dlg_notice, null), lay);
        
        _setSupportCloseButton();
        
        // main_list gets the same size as the window, and the title height below is scaled from
        // its height.
        final View bg = this.findViewById(R.id.main_list);
        ViewGroup.LayoutParams layoutParam = bg.getLayoutParams();
        layoutParam.width = 468*dm.widthPixels/480;
        layoutParam.height = Math.min(dm.heightPixels, 604*dm.widthPixels/480);
        bg.setLayoutParams(layoutParam);
        
        // This is the ratio of the actual height to 604: in the 1359 px example it is 2.25, so the
        // title becomes 148 px after the int cast.
        float height_proportion = bg.getLayoutParams().height / (604f);

        View v2 = this.findViewById(R.id.title_area);
        lay = v2.getLayoutParams();
        lay.height = (int) (66 * height_proportion);
        v2.setLayoutParams(lay);
        
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.webcontainer);
        if (layout != null) {
            WebView webview;

            webview=new WebView(context);
            webview.setHorizontalScrollBarEnabled(false);
            webview.setVerticalScrollBarEnabled(false);
            webview.setBackgroundColor(Color.TRANSPARENT);
            MyWebViewClient webClient = new MyWebViewClient();
            webClient.SetContext(context);
            // mHandler is already set here, because field initializers run right after super()
            // returns and before this constructor body.
            webClient.SetHandler(mHandler);
            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(webClient);
            webview.getSettings().setJavaScriptEnabled(true);

            layout.addView(webview);
            webview.loadData(htmlContent, "text/html; charset=UTF-8", null);
        }
        
        if (isAd) {
            findViewById(R.id.btn_quit_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ends the whole app process, not just the dialog.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            ((Button)findViewById(R.id.btn_ret_app)).setText("返回游戏");
            // Returning true for BACK key-down consumes the press so the dialog never acts on it;
            // other keys and the BACK release fall through with false.
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK)  { // 屏蔽返回键
                            if(event.getAction() == KeyEvent.ACTION_DOWN) 
                                return true;
                    }
                    return false;
                }
            });
        } else {
            findViewById(R.id.btn_quit_app).setVisibility(View.GONE);
            ((Button)findViewById(R.id.btn_ret_app)).setText("知道了");
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive once dialogExists no longer reports this dialog are dropped.
            if(dialogExists(DLG_NAME)) {
                // 0 stops the loading animation, 2 closes the dialog with reason "webClient", and
                // 1 or any other code starts the animation.
                switch(msg.what){
                case 0:
                    stopLoadingAnimation();
                    break;
                case 1:
                    startLoadingAnimation();
                    break;
                case 2:
                    closeDialog("webClient");
                    break;
                default:
                    startLoadingAnimation();
                    break;
                }
            }
        }
    };
}
