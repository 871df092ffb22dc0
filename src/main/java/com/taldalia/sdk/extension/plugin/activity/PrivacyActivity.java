/*
 * A gate in front of the channel's init. checkAndShowAgreement either sends the agreement event at
 * once, when the stored flag says the player already agreed, or opens this activity over the game
 * activity. onAppAttach must run first, because both the flag read and the agree button go through
 * appContext. Started with a url, the same activity only shows a web page and has no buttons.
 */
package com.taldalia.sdk.extension.plugin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldalia.sdk.EventHandler;
import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.log.TaldaLiaLog;
import com.taldalia.sdk.utils.SharedPreferencesUtils;

/**
 * The privacy agreement screen, and with a url the privacy policy (type 1) or user agreement (type 0)
 * page. Agreeing is stored and sent as event 991004, which starts the channel's init.
 */
public class PrivacyActivity extends Activity {
    private static final String KEY_AGREED = "privacy_agreed";
    private static final String EXTRA_TYPE = "privacy_type";
    private static final String EXTRA_URL = "privacy_url";
    /**
     * Set once by onAppAttach. Both the preference read and the preference write use it, not the
     * activity.
     */
    private static Context appContext;
    /**
     * 991004 is sent once per process, so a later resume does not init again.
     */
    private static boolean agreementSent = false;

    public static void onAppAttach(Context base) {
        appContext = base;
    }

    public static void checkAndShowAgreement() {
        // The flag is read as a Boolean with false as the default, so a fresh install shows the
        // screen.
        if ((Boolean) SharedPreferencesUtils.getParam(appContext, KEY_AGREED, false)) {
            // A stored agreement skips the screen entirely.
            if (!agreementSent) {
                sendAgreed();
            }
            return;
        }
        Activity game = TaldaLiaSDK.getInstance().getContext();
        // This starts from the game activity, so init must have run before this call.
        game.startActivity(new Intent(game, PrivacyActivity.class));
    }

    public static void showPrivacyDetail(Context context, int type, String url) {
        context.startActivity(new Intent(context, PrivacyActivity.class)
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_URL, url));
    }

    private static void sendAgreed() {
        TaldaLiaLog.d("privacy agreed");
        // The flag is set before the broadcast, so a listener that calls checkAndShowAgreement
        // again during 991004 does not send a second event.
        agreementSent = true;
        EventHandler.getInstance().onEvent(TaldaLiaSDK.getInstance().getContext(), 991004, true, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Any url switches to viewer mode. A missing type extra defaults to 0, which gives the
        // user agreement title.
        if (url != null) {
            setTitle(getIntent().getIntExtra(EXTRA_TYPE, 0) == 1 ? "隐私政策" : "用户协议");
            WebView webView = new WebView(this);
            webView.loadUrl(url);
            setContentView(webView);
            return;
        }
        setTitle("用户协议与隐私政策");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("欢迎进入游戏！在使用本游戏前，请仔细阅读《用户协议》与《隐私政策》。点击“同意”即表示您已阅读并同意上述协议。");
        layout.addView(text);
        Button agree = new Button(this);
        agree.setText("同意");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored before the event, so a later launch skips the screen even
                // if a listener throws.
                SharedPreferencesUtils.setParam(appContext, KEY_AGREED, true);
                sendAgreed();
                finish();
            }
        });
        layout.addView(agree);
        Button disagree = new Button(this);
        disagree.setText("不同意");
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only closes the screen and nothing is stored or sent, so the next
                // checkAndShowAgreement shows it again and init does not start.
                finish();
            }
        });
        layout.addView(disagree);
        setContentView(layout);
    }
}
