/*
 * Shows a web page inside the shared top-five container, loading the address saved under the
 * PARAMS_SPOTIFYLINK preference. newInstance stores a TouchyWebView.ViewPagerListener, which is
 * handed to the web view so its scrolling can be coordinated with a pager. When the view is
 * created, any earlier web view is destroyed and the container is cleared. After that, it either
 * loads the page or shows a placeholder when offline. A main-frame load error also swaps in the
 * placeholder. The pause, resume and destroy callbacks forward to the current web view, which is
 * kept in the webView field.
 */
package pt.aldalor.cascaiscidade.main_menu.top_five

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.TouchyWebView

class Spotify : Fragment() {
    /**
     * The current web view; it is null before the first online onViewCreated, while offline, and
     * after onDestroy.
     */
    var webView: TouchyWebView? = null
    /**
     * Set only through newInstance; it stays null when the fragment is built any other way, for
     * instance when the system recreates it with the no-argument constructor.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null

    private fun setListener(viewPagerListener: TouchyWebView.ViewPagerListener) {
        this.viewPagerListener = viewPagerListener
    }

    companion object {
        /**
         * The listener is kept in a field rather than in the fragment's arguments, so it lives
         * only as long as this instance.
         */
        fun newInstance(viewPagerListener: TouchyWebView.ViewPagerListener) : Fragment {
            val fragment = Spotify()
            fragment.setListener(viewPagerListener)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.top_five_container, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //need to remove webview first
        val oldWebView = view.findViewById<LinearLayout>(R.id.child_container).findViewById<TouchyWebView>(R.id.webview)
        // Destroyed before removeAllViews so a web view left in the container releases its
        // resources instead of only being detached.
        oldWebView?.destroy()

        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        // When offline, no web view is created, so webView keeps whatever value it had and the
        // placeholder branch runs instead.
        if (Utils.isOnline(activity!!))
        {
            // Returns null when the preference was never saved; that value is passed straight to
            // loadUrl below.
            val spotifyLink = App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null)

            // Inflated with a null parent; the cast requires the layout_webview root to be a
            // TouchyWebView.
            webView = layoutInflater.inflate(R.layout.layout_webview, null) as TouchyWebView
            val lytParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            Utils.setContentWithLeftSpace(activity!!, webView!!)

            //for listener do not intercept scrolling
            webView!!.setListener(viewPagerListener)

            // MATCH_PARENT in both directions makes the page fill the container.
            webView!!.layoutParams = lytParams

            // Script and DOM storage are enabled for pages that need JavaScript and web storage to
            // render.
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.setWebChromeClient(WebChromeClient())
            webView!!.setWebViewClient(WebViewClient())

            //scrollbars
            webView!!.isVerticalScrollBarEnabled = true
            // Together with useWideViewPort, the page is zoomed out to fit its width into the
            // view.
            webView!!.settings.loadWithOverviewMode = true
            webView!!.settings.useWideViewPort = true

            //error
            webView!!.webViewClient = object : WebViewClient() {
                // Left empty, so a finished load needs no extra handling.
                override fun onPageFinished(view: WebView, url: String) {
                }

                // This overload runs for errors on any resource of the page; only an error of the
                // main frame, while the fragment still has its view, swaps the whole container for
                // the placeholder.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame || getView() == null) return
                    oldWebView?.destroy()
                    requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()
                    val item = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                    Utils.setContentWithLeftSpace(activity!!, item)
                    item.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

                    //add to listview
                    requireView().findViewById<LinearLayout>(R.id.child_container).addView(item)
                }
            }

            // Loading starts before the view is added; the client set above already handles a
            // main-frame failure.
            webView!!.loadUrl(spotifyLink)

            // The web view is added only after it is fully configured.
            requireView().findViewById<LinearLayout>(R.id.child_container).addView(webView)
        }
        else
        {
            // The same placeholder is used when offline and when a main-frame load fails.
            val item = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, item)
            item.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            //add to listview
            view.findViewById<LinearLayout>(R.id.child_container).addView(item)
        }
    }

    /**
     * pauseTimers affects every WebView in the process, not only this one; onResume restarts them.
     */
    override fun onPause() {
        webView?.onPause()
        webView?.pauseTimers()
        super.onPause()
    }

    /**
     * Mirrors onPause in reverse order, restarting timers before resuming the view.
     */
    override fun onResume() {
        super.onResume()

        webView?.resumeTimers()
        webView?.onResume()
    }

    /**
     * The field is nulled after destroy, so any later pause or resume call on it becomes a no-op.
     */
    override fun onDestroy() {
        webView?.destroy()
        webView = null

        super.onDestroy()
    }
}
