/*
 * An update prompt dialog that can only be made through its nested Builder, because both
 * constructors are private. The Builder creates the dialog, fills the title, message and confirm
 * action through the static accessors, and build returns that same instance. Both buttons dismiss
 * the dialog. Every dismissal posts an update-hint action on the event bus, and cancel also
 * records a tracking event. Back press and outside touches cannot cancel it, so a button must
 * close it.
 */
package com.renvivex.swstclient.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.UpdateAction;
import com.renvivex.swstclient.module.base.util.EventTracker;

/**
 * 提示有更新的Dialog
 *
 */
public class UpdateDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;

    private UpdateDialog(Context context) {
        this(context, R.style.ClientDialog);
    }

    private UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Views are looked up here in the constructor, so the Builder's setters can reach them
        // right after creation.
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.update_dialog_layout);

        // Reads the window attributes after the content is set, then sizes the window to wrap its
        // content and centers it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        titleView = findViewById(R.id.tv_title);
        confirmButton = findViewById(R.id.btn_confirm);
        messageView = findViewById(R.id.tv_message);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClicked);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void onCancelClicked(View view) {
        // Dismissing also fires the Builder's dismiss listener, so cancel leads to both the hint
        // post and this tracking event.
        dismiss();
        EventTracker.trackEventParam("client_version_update", "popup_selection", "Cancel");
    }

    public static class Builder {
        private UpdateDialog dialog;

        public Builder(Context context) {
            dialog = new UpdateDialog(context);
            // Dialog keeps a single dismiss listener, so calling setOnDismissListener later on the
            // built dialog would replace this one.
            dialog.setOnDismissListener(UpdateDialog.Builder::onDismissed);
        }

        private static void onDismissed(DialogInterface dialogInterface) {
            EventBus.getInstance().post(new UpdateAction("UpdateLogic.action_show_update_hint"));
        }

        /**
         * Dismisses before running the caller's listener, so confirming also triggers the dismiss
         * hint.
         */
        private void onConfirmClicked(View.OnClickListener listener, View view) {
            dialog.dismiss();
            listener.onClick(view);
        }

        public UpdateDialog build() {
            return dialog;
        }

        public Builder setConfirmListener(View.OnClickListener listener) {
            // Calling this again replaces the earlier confirm listener. Without it, this Builder
            // sets no click listener on the confirm button.
            getConfirmButton(dialog).setOnClickListener(view -> this.onConfirmClicked(listener, view));
            return this;
        }

        public Builder setMessage(String message) {
            getMessageView(dialog).setText(message);
            return this;
        }

        public Builder setTitle(int id) {
            getTitleView(dialog).setText(id);
            return this;
        }

        public Builder setTitle(String title) {
            getTitleView(dialog).setText(title);
            return this;
        }
    }

    /**
     * Package-private accessors through which the nested Builder reads the dialog's private views.
     */
    static Button getConfirmButton(UpdateDialog dialog) {
        return dialog.confirmButton;
    }

    static TextView getMessageView(UpdateDialog dialog) {
        return dialog.messageView;
    }

    static TextView getTitleView(UpdateDialog dialog) {
        return dialog.titleView;
    }
}
