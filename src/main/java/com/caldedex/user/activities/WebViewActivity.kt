/*
 * Shows a fixed web page inside the app with JavaScript and DOM storage enabled, and finishes when
 * the back icon is tapped.
 */
package com.caldedex.user.activities

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.caldedex.user.R

import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        iv_back.setOnClickListener {
            finish()
        }

        val webView = findViewById<WebView>(R.id.webView)
        webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }

        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        findViewById<WebView>(R.id.webView).loadUrl("https://ridefleet.example/site/privacy-policy-2/")
    }
}
