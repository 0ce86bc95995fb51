/*
 * Shows a layout whose WebView loads one fixed remote page; no WebView settings are changed, so
 * defaults such as JavaScript being off apply.
 */
package com.melneza.touchlock;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class YeniUygulama_Touch extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yeni_uygulama_layout_new);
        WebView webView = findViewById(R.id.web_view_yeni_uygulama);
        webView.loadUrl("http://www.app-publisher.example/touchlock/yeniuygulama.php");
    }
}
