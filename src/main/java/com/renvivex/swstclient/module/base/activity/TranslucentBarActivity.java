package com.renvivex.swstclient.module.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.util.DeviceUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the play screens: they bring their own top bar, so they have no action bar; the content
 * is drawn under a translucent status bar, and the top bar and the extra view (if a screen has
 * them) are moved below it. The screen observes the event bus from onCreate to onDestroy; its
 * subscriptions go into disposables.
 */
public abstract class TranslucentBarActivity extends AppCompatActivity implements Component {

    protected final String TAG = getClass().getSimpleName();

    protected CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any content is set. Subclasses call super.onCreate before their
        // own setContentView, so the order holds.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Observing starts here and ends only in onDestroy, so the screen also hears the bus while
        // it is stopped.
        registerObserver();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions end before the activity is torn down, so no bus action reaches a destroyed
        // screen.
        removeObserver();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The views are looked up after inflation so subclasses can find them. Each call to
        // setContentView adds the status bar height again.
        placeBelowStatusBar(getTopBarView());
        placeBelowStatusBar(getExtraView());
    }

    private void placeBelowStatusBar(View view) {
        if (view != null) {
            // The status bar height is added to the existing top padding, because the content is
            // drawn under the translucent status bar.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getStatusBarHeight(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public int getStatusBarHeight() {
        return DeviceUtils.getStatusBarHeight(this);
    }

    /**
     * null means there is no top bar to move down. Subclasses that have one return it.
     */
    protected View getTopBarView() {
        return null;
    }

    protected View getExtraView() {
        return null;
    }

    @Override
    public void registerObserver() {
    }

    @Override
    public void removeObserver() {
        // clear, not dispose, so the container still accepts subscriptions if registerObserver
        // runs again.
        disposables.clear();
    }
}
