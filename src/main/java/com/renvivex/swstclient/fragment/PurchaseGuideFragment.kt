/*
 * Shows a dialog that hosts a WebView loading a remote purchase guide page, with a loading
 * indicator and a close button. onCreateView inflates the layout, configures the WebView and wires
 * the close button. onViewCreated then sizes the dialog window and loads the page with a query
 * string that carries a send mode and the current UI language. The WebView client shows or hides
 * the loading indicator as pages start and finish, and swaps in a bundled asset page on load, HTTP
 * or SSL errors. It also hands links containing "order" to an external activity.
 */
package com.renvivex.swstclient.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.LocaleList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment

import com.renvivex.log.loglib.XLog
import com.renvivex.swstclient.R
import com.renvivex.swstclient.module.base.util.IntentUtils
import com.renvivex.swstclient.module.res.view.LoadingView

@Suppress("DEPRECATION")
class PurchaseGuideFragment : DialogFragment() {
    private lateinit var closeView: View
    private lateinit var contentView: WebView
    private lateinit var loadingView: LoadingView

    /**
     * Optional callback invoked from onDestroy; it stays null if setOnDismissListener is never
     * called.
     */
    private var onDismissListener: OnDismissListener? = null

    companion object {
        private const val TAG = "PurchaseGuideFragment"
        private const val KEY_MODE = "mode"
        private const val KEY_LANG = "lang"
        private const val KEY_EMAIL = "email"
        private const val KEY_SITE = "site"

        /**
         * Base address that onViewCreated appends the buildUrlParams query string to.
         */
        const val USED_URL = "https://order-pay.example/mobile/function"
        private const val DEBUG_URL = "https://order-pay.example/mobile/function"
        /**
         * Bundled asset page that the error callbacks below load in place of the failing page.
         */
        private const val LOCAL_URL = "file:///android_asset/html/function.html"
        @JvmStatic
        fun newInstance() = PurchaseGuideFragment()
    }

    fun setOnDismissListener(onDismissListener: OnDismissListener?) {
        this.onDismissListener = onDismissListener
    }

    /**
     * Returns a query string such as ?mode=send&lang=en-US. It prefers the app-level locale set
     * through AppCompatDelegate and falls back to the system default list when none is set.
     */
    private fun buildUrlParams(): String {
        // Get current UI language
        val currentLocales = AppCompatDelegate.getApplicationLocales()
        val currentLang = if (!currentLocales.isEmpty) {
            currentLocales.get(0)
        } else {
            LocaleList.getDefault().get(0)
        }

        // A null locale gives an empty lang value, so the query string then ends with lang=.
        val lang = currentLang?.run { "${language}-${country}" } ?: ""

        return StringBuilder().apply {
            append("?")
            append("$KEY_MODE=send&")
            append("$KEY_LANG=$lang")
        }.toString()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initContentView() {
        // Remote debugging of WebView contents follows the app's debuggable flag, so it is enabled
        // only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (contentView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        contentView.settings.apply {
            databaseEnabled = true
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        // loadingView is assigned only after this client is installed. That order works because
        // the callbacks fire only once onViewCreated calls loadUrl, after onCreateView has
        // finished.
        contentView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                XLog.debug(TAG, "onPageFinished: $url")
                loadingView.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                XLog.debug(TAG, "onPageStarted: $url")
                loadingView.visibility = View.VISIBLE
            }

            // Both onReceivedError overloads, onReceivedHttpError and onReceivedSslError all
            // replace the current page with LOCAL_URL. The two onReceivedError overloads serve the
            // request-based API and the older errorCode-based one.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                view?.loadUrl(LOCAL_URL)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                view?.loadUrl(LOCAL_URL)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                view?.loadUrl(LOCAL_URL)
            }

            // Both shouldOverrideUrlLoading overloads delegate to interceptRequestIfNeed. A null
            // URL becomes an empty string, which never matches, so navigation stays inside the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                XLog.debug(TAG, "shouldOverrideUrlLoading: $url")
                return interceptRequestIfNeed(url ?: "")
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                view?.loadUrl(LOCAL_URL)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                XLog.debug(TAG, "shouldOverrideUrlLoading: ${request?.url}")
                return interceptRequestIfNeed(request?.url?.toString() ?: "")
            }
        }
    }

    /**
     * Returns true when the URL contains the text order, after launching it with ACTION_VIEW
     * through IntentUtils, so the WebView does not navigate there. Any other URL returns false and
     * loads in place.
     */
    private fun interceptRequestIfNeed(url: String): Boolean {
        if (url.contains("order")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            IntentUtils.startActivity(context, intent)
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XLog.debug(TAG, "onCreate")
        // Applies the NoBackDialog theme with no title bar; setShowsDialog makes the fragment
        // render inside a Dialog rather than inline.
        setStyle(STYLE_NO_TITLE, R.style.NoBackDialog)
        setShowsDialog(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        XLog.debug(TAG, "onCreateView")
        val layout = inflater.inflate(R.layout.dialog_purchase_guide, container, false)

        contentView = layout.findViewById(R.id.content)
        initContentView()

        closeView = layout.findViewById(R.id.close)
        closeView.setOnClickListener {
            // Stops any in-flight load before dismissing, so no further page callbacks are
            // expected for it.
            contentView.stopLoading()
            dismiss()
        }

        loadingView = layout.findViewById(R.id.loading_view)
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        XLog.debug(TAG, "onDestroy")
        // The listener fires on destroy rather than on dismiss, so it also runs when the fragment
        // is torn down without the close button being pressed.
        onDismissListener?.onPurchaseGuideFragmentDismissed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        XLog.debug(TAG, "onDestroyView")
        // contentView is unset if onCreateView never ran. The check avoids an
        // UninitializedPropertyAccessException when touching the lateinit property.
        if (this::contentView.isInitialized) {
            contentView.stopLoading()
            contentView.destroy()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog: Dialog? = this.dialog
        if (dialog != null) {
            val window = dialog.window
            // Sizes the window to 90% of screen width and 80% of screen height; for a 1080x2400
            // display that is 972x1920 pixels.
            window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), (resources.displayMetrics.heightPixels * 0.8).toInt())
        }

        val params = buildUrlParams()
        val requestUrl = "$USED_URL$params"
        XLog.debug(TAG, "request url: $requestUrl")
        contentView.loadUrl(requestUrl)
        // Shown at once, so the indicator is visible even before onPageStarted fires.
        loadingView.visibility = View.VISIBLE
        XLog.debug(TAG, "onViewCreated")
    }

    /**
     * Implemented by the host to learn when the guide dialog has been destroyed.
     */
    interface OnDismissListener{
        fun onPurchaseGuideFragmentDismissed()
    }
}
