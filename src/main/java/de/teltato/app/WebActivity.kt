/*
 * Opens the URL extra in a WebView with JavaScript on and passes the page what the caller shared.
 * The SHARED_TEXT extra is put into the page by a script run when a page finishes loading; the
 * SHARED_URIS extra answers the page's file-chooser request. Each field is cleared on first use,
 * so later pages and later chooser requests get the page's normal behaviour.
 */
package de.teltato.app

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.IntentCompat
import org.json.JSONObject

/**
 * The in-app browser. A shared text is filled into the page's first empty, visible text field once
 * the page has loaded; shared files are handed to the page's first file chooser.
 */
class WebActivity : BaseActivity() {

    private var sharedText: String? = null
    private var sharedUris: List<Uri>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        sharedText = intent.getStringExtra("SHARED_TEXT")
        sharedUris = IntentCompat.getParcelableArrayListExtra(intent, "SHARED_URIS", Uri::class.java)
        val web = findViewById<WebView>(R.id.webview)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished can fire for each navigation; clearing sharedText first means
                // only the first finished page gets the text, even if the script finds no field.
                val text = sharedText ?: return
                sharedText = null
                // JSONObject.quote turns the text into a quoted JavaScript string literal with
                // quotes, newlines and backslashes escaped, so text like secret "1" stays one
                // argument.
                view.evaluateJavascript(FILL_SCRIPT.replace("%TEXT%", JSONObject.quote(text)), null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams?,
            ): Boolean {
                // false leaves the chooser to the WebView's default; true promises the callback is
                // called, which happens at once.
                val uris = sharedUris ?: return false
                sharedUris = null
                callback.onReceiveValue(uris.toTypedArray())
                return true
            }
        }
        // Loading starts only after both clients are set, so the first onPageFinished and chooser
        // request reach them.
        intent.getStringExtra("URL")?.let { web.loadUrl(it) }
    }

    companion object {
        /**
         * Picks the first matching field that is empty and has an offsetParent (so is not
         * display:none), fills it and fires a bubbling input event so page scripts see the change;
         * %TEXT% is replaced by the quoted text.
         */
        private const val FILL_SCRIPT = """(function(t){
var f=document.querySelectorAll('textarea,input:not([type]),input[type=text],input[type=search],input[type=url],input[type=email]');
for(var i=0;i<f.length;i++){var e=f[i];if(!e.value&&e.offsetParent!==null){e.focus();e.value=t;
e.dispatchEvent(new Event('input',{bubbles:true}));return true;}}return false;})(%TEXT%)"""
    }
}
