/*
 * Base fragment that ties the Android lifecycle to shared app services. It logs creation and
 * destruction and reports page start and end to EventTracker on resume and pause. Event
 * subscriptions live between onActivityCreated and onDestroy: subclasses subscribe in
 * registerObserver, and removeObserver clears disposables. The hidden flag is saved in
 * onSaveInstanceState and reapplied in onCreate. A back-press callback is registered on every
 * start but built only once.
 */
package com.renvivex.swstclient.module.base.fragment;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.AppContext;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.util.EventTracker;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

/**
 * <p>
 * Fragment基类
 * </p>
 * <p>
 * - 在创建或被销毁时记录日志<br>
 * - 在{@link #registerObserver()}和{@link #removeObserver()}方法中分别注册和移除观察者<br>
 * </p>
 * <p>
 * Fragment内的其他主要事件：<br>
 * - {@link #onCreate(Bundle)}：恢复隐藏状态<br>
 * - {@link #onStart()}：首次创建时，调用{@link #onFirstStart()}方法<br>
 * - {@link #onSaveInstanceState(Bundle)}：保存隐藏状态<br>
 * </p>
 */
public class BaseFragment extends Fragment implements Component {

    /**
     * Bundle key for the hidden flag; written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "state_save_is_hidden";

    /**
     * Simple name of the runtime subclass. It is used as the log tag and as the page name sent to
     * EventTracker.
     */
    protected final String className = getClass().getSimpleName();
    /**
     * Holds the subclasses' subscriptions; removeObserver clears it, and onDestroy calls
     * removeObserver.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True from onCreate until the end of the next onStart. This makes onFirstStart run once per
     * creation, not on every return to the foreground.
     */
    private boolean justCreated;
    /**
     * Built on the first onStart and then reused; onDestroy removes it.
     */
    private OnBackPressedCallback backCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subscriptions start once the host activity exists and last until onDestroy.
        registerObserver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLog.debug(className, "onCreate:" + this);
        // Only a recreated fragment has saved state. The saved hidden flag is replayed as a hide
        // or show transaction, so visibility matches what it was before.
        if (savedInstanceState != null) {
            boolean isSavedHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (isSavedHidden) {
                transaction.hide(this);
            } else {
                transaction.show(this);
            }
            transaction.commit();
        }
        justCreated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the back callback from the dispatcher and nulls it, so registerBackCallback's
        // null check finds no leftover callback.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        removeObserver();
        XLog.debug(className, "onDestroy:" + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventTracker.onPageEnd(className);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventTracker.onPageStart(className);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the flag before calling super, so it is part of the bundle the framework saves.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: the first onStart after onCreate runs onFirstStart. After a stop and restart,
        // justCreated is already false, so onFirstStart is skipped.
        if (justCreated) {
            onFirstStart();
        }
        justCreated = false;
        // Called on every start, but the null check inside builds and adds the callback only once.
        registerBackCallback();
    }

    /**
     * 当Fragment首次启动时被调用
     */
    protected void onFirstStart() {
    }

    @Override
    public void registerObserver() {
        // sub class should implement this method
    }

    @Override
    public void removeObserver() {
        // clear() disposes every held subscription but keeps the container usable, so
        // registerObserver can add to it again. dispose() would instead make any later add dispose
        // at once.
        disposables.clear();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Tells the app context about each launch after the framework call; startActivityForResult
        // below does the same.
        AppContext.getDefault().onStartActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        AppContext.getDefault().onStartActivity(intent);
    }

    /**
     * 观察某个Action分发的事件
     * @param actionClazz       Action的类型
     * @param actionName        Action的具体名称
     * @return                  Action模型
     */
    protected <T extends Action> Observable<T> observeActions(Class<T> actionClazz, String... actionName) {
        // Behaves exactly like observeSingle: both pass the same arguments to EventBus.observe.
        return EventBus.observe(actionClazz, actionName);
    }

    /**
     * 接收指定Action的消息
     * @param actionClazz       Action的类型
     * @param actionName        Action的具体名称
     * @return                  Action模型
     */
    protected <T extends Action> Observable<T> observeSingle(Class<T> actionClazz, String... actionName) {
        return EventBus.observe(actionClazz, actionName);
    }

    /**
     * 观察所有Action，并进行转换
     * @param transformer    事件转换器
     * @return               Action模型
     */
    protected <E extends Action> Consumer<E> observeTransformed(Consumer transformer) {
        // Wraps a raw consumer through EventBus.wrapConsumer; the result is typed to E.
        return EventBus.wrapConsumer(transformer);
    }

    /**
     * 是否拦截当前Fragment返回事件
     * 部分fragment可以通过重写此方法拦截到fragment的back事件
     */
    public boolean shouldInterceptBack() {
        // When this returns true, the back callback swallows the press. The default, false, passes
        // the press on to the next handler.
        return false;
    }

    /**
     * 是否监听当前Fragment返回事件
     * 部分fragment可以通过重写此方法监听fragment的back事件
     */
    protected boolean isBackCallbackEnabled() {
        // Read only once, when the callback is built. Its value at the first start therefore
        // decides whether back presses ever reach this fragment.
        return false;
    }

    /**
     * 注册Fragment Back键监听
     */
    protected void registerBackCallback() {
        if (backCallback == null && requireActivity() != null) {
            backCallback = new OnBackPressedCallback(isBackCallbackEnabled()) {
                @Override
                public void handleOnBackPressed() {
                    // When not intercepted, the callback disables itself and re-dispatches the
                    // back press, so the next handler (or the activity) receives it instead of
                    // this callback looping; then it takes the next back press again.
                    if (!shouldInterceptBack()) {
                        setEnabled(false);
                        requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                }
            };
            // Adding with this fragment as lifecycle owner means the dispatcher uses the callback
            // only while the fragment is started, and drops it once the fragment is destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        }
    }
}
