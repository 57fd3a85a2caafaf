package com.nortato.anytymswf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the camera's own web page, http://<host>/, where the camera itself is set up. */
public class InternetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        WebView webView = findViewById(R.id.internetwebview);
        // Links stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://" + MjpegActivity.CAMERA_HOST + "/");
    }
}
