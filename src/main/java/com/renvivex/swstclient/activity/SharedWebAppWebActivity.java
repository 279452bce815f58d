/*
 * Shows the web page of the shared-web-app session passed in the "session_notification" extra and
 * closes when that session stops. onCreate loads the session's URL into a WebView, reports ENTER
 * to the receiver through SharedWebAppLogic, then subscribes to session-stop events. onDestroy
 * ends the subscription, reports LEAVE for the same session and app ids, and destroys the WebView.
 * The session field is the state both ends share: ENTER and LEAVE are reported in pairs.
 */
package com.renvivex.swstclient.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStoppedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.ClientWebAppStatusChange;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.logic.SharedWebAppLogic;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Shows a shared web app's session (extra "session_notification", the session's start
 * notification) and tells the receiver when this client enters and leaves it; closes when the
 * session stops or the connection ends.
 */
public class SharedWebAppWebActivity extends AppCompatActivity {

    private static final String TAG = "SharedWebAppWebActivity";
    public static final String EXTRA_SESSION_NOTIFICATION = "session_notification";

    private AppSessionStartedNotification session;
    private WebView webView;
    private Disposable disposable;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = (AppSessionStartedNotification) getIntent().getSerializableExtra(EXTRA_SESSION_NOTIFICATION);
        if (session == null || TextUtils.isEmpty(session.getUrl())) {
            XLog.warn(TAG, "no session to show");
            // Clearing the session stops onDestroy, which still runs after this early finish, from
            // reporting LEAVE for a session that was never entered.
            session = null;
            finish();
            return;
        }
        setTitle(session.getAppName());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps the pages the app's links open inside this WebView instead
        // of passing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(session.getUrl());
        // ENTER is sent only once the page is set up, so every ENTER has a matching LEAVE in
        // onDestroy.
        SharedWebAppLogic.reportWebAppStatusChange(session.getSessionId(), session.getAppId(),
                ClientWebAppStatusChange.STATUS_ENTER);
        // Events arrive off the main thread; they are moved onto it because the handler calls
        // finish.
        disposable = EventBus.observe(SharedWebappAction.class, SharedWebappAction.SHARED_WEBAPP_SESSION_STOPPED,
                        SharedWebappAction.SHARED_WEBAPP_SESSION_STOPPED_BY_DISCONNECT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSessionStopped);
    }

    /**
     * A stop without a notification (the feature was switched off, or the connection ended)
     * closes any session.
     */
    private void onSessionStopped(SharedWebappAction action) {
        Message message = action.getMessage();
        // Only a stop notification naming another session is ignored. For example, a notification
        // for session "b" while "a" is shown returns here, but a disconnect closes the screen.
        if (message instanceof AppSessionStoppedNotification
                && !TextUtils.equals(((AppSessionStoppedNotification) message).getSessionId(), session.getSessionId())) {
            return;
        }
        XLog.debug(TAG, "session " + session.getSessionId() + " stopped, closing");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both fields stay null when onCreate finished early.
        if (disposable != null) {
            disposable.dispose();
        }
        if (session != null) {
            SharedWebAppLogic.reportWebAppStatusChange(session.getSessionId(), session.getAppId(),
                    ClientWebAppStatusChange.STATUS_LEAVE);
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
