/*
 * Shows one bonus web page in a WebView with its title above it, choosing both by the static
 * BonusMain.selectedIndex. Nine page addresses and nine title strings are kept in parallel arrays,
 * so one index picks a matching pair. A WebViewClient shows the progress bar while a page loads
 * and hides it when loading finishes. On a load error it stops loading, goes back, blanks the
 * view, and offers a dialog whose button restarts this activity with its original intent.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BonusContent extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
    TextView bonusNameView;
    String[] bonusTitles;

    public void goToDia(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_content);
        // The bar is shown at once so it is visible before the first page starts loading. Only
        // onPageFinished hides it.
        progressBar = findViewById(R.id.progressBarAfter);
        progressBar.setVisibility(View.VISIBLE);
        bonusNameView = findViewById(R.id.bonusName);
        // Position i here matches bonusTitles[i] and the index read from BonusMain. Both arrays
        // must keep the same length and order.
        String[] url = {
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/1.kpop.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/2.slang.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/3.party.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/4.kdrama.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/5.interview.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/6.student.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/7.romance.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/8.bts.html",
                "https://bonus-content.example/speakitContentEngKor3/Bonuses/9.gastro.html"
        };
        bonusTitles = new String[]{
                getResources().getString(R.string.bonusTitle1),
                getResources().getString(R.string.bonusTitle2),
                getResources().getString(R.string.bonusTitle3),
                getResources().getString(R.string.bonusTitle4),
                getResources().getString(R.string.bonusTitle5),
                getResources().getString(R.string.bonusTitle6),
                getResources().getString(R.string.bonusTitle7),
                getResources().getString(R.string.bonusTitle8),
                getResources().getString(R.string.bonusTitle9)};
        webView = findViewById(R.id.webView0);
        // Passing true also clears the cached disk files, so each opening fetches the page from
        // the network again.
        webView.clearCache(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                // Any exception from stopLoading is caught and dropped, so the recovery steps
                // below still run.
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                if (view.canGoBack()) {
                    view.goBack();
                }
                // about:blank is loaded last so that the WebView's own error page does not stay
                // visible under the dialog.
                view.loadUrl("about:blank");
                // The dialog is built with this activity as its context so it appears over the
                // page.
                AlertDialog alertDialog = new AlertDialog.Builder(BonusContent.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Check your internet connection and try again.");
                // "Try Again" restarts the activity to reload the page
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() runs first so the old instance leaves the back stack.
                        // getIntent() reuses the same extras, and the new instance picks the page
                        // from BonusMain.selectedIndex again.
                        finish();
                        startActivity(getIntent());
                    }
                });
                alertDialog.show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // load the bonus page selected in BonusMain
        int selected = BonusMain.selectedIndex;
        // A page loads only when selected is between 0 and 8. For example, selected 2 loads the
        // third address with bonusTitle3. A value of 9 or -1 loads nothing, and the progress bar
        // stays visible because no page finishes.
        for (int i = 0; i < 9; i++) {
            if (i == selected) {
                webView.loadUrl(url[i]);
                bonusNameView.setText(bonusTitles[i]);
            }
        }
    }
}
