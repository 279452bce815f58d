/*
 * A GridView that shows a connection password as a row of cells, 6 in normal mode and 9 in
 * advanced mode, and turns hardware key presses into edits sent to a ConnectKeyboardController. On
 * key-up the view calls inputChar or deleteLast on the controller; setPassword, the PasswordView
 * method, passes the text to PasswordAdapter, which fills one character per cell. When the view
 * has focus, the adapter highlights the cell just after the last character. setAdvanced must run
 * before setPassword, because the adapter is only created there. Taps are detected by a
 * GestureDetector and forwarded to the listener given to setOnClickListener.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvivex.screensharepro.client2.R;
import com.renvivex.swstclient.controller.ConnectKeyboardController;

public class ConnectPasswordDisplayView extends GridView implements ConnectKeyboardController.PasswordView {
    private ConnectKeyboardController controller;
    private String password;
    private boolean focused = false;
    private boolean advanced;
    private Context context;

    public void setController(ConnectKeyboardController controller) {
        this.controller = controller;
    }

    /**
     * The cell highlight depends on focused, so the cells are redrawn; before the adapter exists,
     * only the flag is stored.
     */
    public void setHasFocus(boolean focused) {
        this.focused = focused;
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the listener passed to the overridden setOnClickListener; it is called only from the
     * gesture detector's single-tap handler.
     */
    private View.OnClickListener clickListener;


    private GestureDetector gestureDetector;


    public ConnectPasswordDisplayView(Context context) {
        this(context, null, 0);
        initGestureDetector();
    }

    public ConnectPasswordDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initGestureDetector();
    }

    public ConnectPasswordDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
        // Kept for the resource lookups in setAdvanced and for creating the adapter.
        this.context = context;
    }


    private PasswordAdapter adapter;

    /**
     * A new adapter replaces the old one on each call, so the cell count, size and text size
     * follow the current advanced flag.
     */
    private void setupAdapter(Context context) {
        adapter = new PasswordAdapter(context, advanced);
        setAdapter(adapter);
    }


    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                if (null != clickListener) {
                    clickListener.onClick(ConnectPasswordDisplayView.this);
                }
                return super.onSingleTapUp(ev);
            }
        });

    }

    /**
     * Returns false whenever Ctrl, Shift or Alt is held. Advanced mode accepts A–F, 0–9 and DEL;
     * normal mode accepts only 0–9 and DEL. The range checks work because these keycodes are
     * consecutive in KeyEvent.
     */
    private boolean isInputKey(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // 如果有组合键按下，直接忽略
        if (event.isCtrlPressed() || event.isShiftPressed() || event.isAltPressed()) {
            return false;
        }

        if (advanced) {
            return (KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_F)
                    || (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9)
                    || keyCode == KeyEvent.KEYCODE_DEL;
        } else {
            return (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9)
                    || keyCode == KeyEvent.KEYCODE_DEL;
        }
    }

    @Override
    public void setPassword(String pwd) {
        this.password = pwd;
        // Requires setAdvanced to have run first; adapter is null until then.
        adapter.setPassword(pwd);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only ACTION_UP is handled, so each key press gives one edit. The method returns true for
        // every key event, so no key reaches the IME or normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && isInputKey(event) && null != controller) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                controller.deleteLast();
            } else {
                // getUnicodeChar gives the unmodified character, for example 'a' for KEYCODE_A,
                // which is upper-cased to "A"; digits pass through as '0'–'9'.
                String keyChar = String.valueOf((char) Character.toUpperCase(event.getUnicodeChar()));
                controller.inputChar(keyChar);
            }
        }
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the detector first and is then handled by GridView as usual; the
        // detector's result does not change the return value.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Switching modes clears the password to an empty string; setting the same mode keeps it.
     * getLayoutParams must not be null here, so the view needs layout params before this call.
     */
    public void setAdvanced(boolean advanced) {
        if (advanced != this.advanced) {
            this.password = new String();
        }
        this.advanced = advanced;
        setNumColumns(advanced ? 9 : 6);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = advanced ? context.getResources().getDimensionPixelSize(R.dimen.advance_connect_code_view_width) : context.getResources().getDimensionPixelSize(R.dimen.normal_connect_code_view_width);
        setLayoutParams(layoutParams);
        setupAdapter(context);
        setPassword(password);
        invalidate();
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * Always reports a fixed number of cells, 6 or 9, whatever the password length, and reads
     * characters straight from text.
     */
    public class PasswordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        // 密码的长度
        private int count;
        private String text;
        private int itemWidth;
        private int itemHeight;
        private int textSize;

        public PasswordAdapter(Context context, boolean advanced) {
            inflater = LayoutInflater.from(context);
            count = advanced ? 9 : 6;//高级连接是9位密码
            itemWidth = advanced ? context.getResources().getDimensionPixelOffset(R.dimen.advance_connect_code_item_width)
                    : context.getResources().getDimensionPixelOffset(R.dimen.connect_code_view_width);
            itemHeight = advanced ? context.getResources().getDimensionPixelOffset(R.dimen.advance_connect_code_item_height)
                    : context.getResources().getDimensionPixelOffset(R.dimen.connect_code_view_height);
            textSize = advanced ? context.getResources().getDimensionPixelSize(R.dimen.text_size_16)
                    : context.getResources().getDimensionPixelSize(R.dimen.text_size_18);
        }

        public void setPassword(String pwd) {
            text = pwd;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Only newly inflated cells are sized and have soft input disabled; recycled cells
            // keep those settings. The layout root must be an EditText for the cast to succeed.
            if (view == null) {
                view = inflater.inflate(R.layout.item_connect_password, parent, false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                view.setLayoutParams(layoutParams);
                EditText editText = (EditText) view;
                editText.setShowSoftInputOnFocus(false);
            }

            String pwd = "";
            // For text "12", position 0 shows "1" and position 2 shows an empty cell.
            if (!TextUtils.isEmpty(text) && position < text.length()) {
                pwd = Character.toString(text.charAt(position));
            }
            TextView textView = (TextView) view;
            textView.setText(pwd);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // The active cell index is the text length. For "12", cell 2 is highlighted. A null
            // text highlights cell 0. A full 6-character password gives index 6, which matches no
            // cell, so no cell is highlighted.
            int lastInputPosition = text != null ? text.length() : 0;
            if (position == lastInputPosition && focused) {
                view.setBackgroundResource(R.drawable.bg_connect_password);
                view.setEnabled(true);
                // Posted so the focus request runs after getView returns and the cell has been
                // placed in the grid.
                view.post(view::requestFocus);
            } else {
                view.setBackgroundResource(R.drawable.bg_connect_password_unactive);
                view.setEnabled(false);
            }
            return view;
        }
    }
}
