package pt.aldalor.cascaiscidade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

/**
 * In-app web page. Arguments: "INFO_THEME", the toolbar title, and "URL", the page.
 */
class WebviewSimple : Fragment() {
    /**
     * Null before onCreateView and after onDestroy. The lifecycle calls use ?. to cover those
     * times.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.webview_simple, container, false)

        // A missing INFO_THEME gives an empty title.
        Utils.navigationBar(v, arguments?.getString("INFO_THEME") ?: "", requireActivity())

        webView = v.findViewById(R.id.webview)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        // Links open inside this view instead of the browser.
        webView!!.webViewClient = WebViewClient()
        webView!!.loadUrl(arguments?.getString("URL") ?: "")

        return v
    }

    override fun onResume() {
        super.onResume()
        // Resumes what onPause paused in the page.
        webView?.onResume()
    }

    override fun onPause() {
        // The page is paused before the fragment itself.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // MainActivity may call this again after the fragment's own onDestroy, so the view is
        // destroyed once.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
