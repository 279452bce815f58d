package com.renvivex.swstclient.controller;

/**
 * Holds the connection code being typed, from the on-screen keypad or from hardware keys, and
 * hands every change to the view that shows it. The code has 6 characters, or 9 in advanced mode.
 */
public class ConnectKeyboardController {

    private static final int MAX_LENGTH = 6;
    private static final int MAX_LENGTH_ADVANCED = 9;

    private final PasswordView passwordView;
    private final StringBuilder password = new StringBuilder();
    private boolean advanced;

    public ConnectKeyboardController(PasswordView passwordView) {
        this.passwordView = passwordView;
    }

    /**
     * Switching mode clears the code, since a code of one mode means nothing in the other.
     */
    public void setAdvanced(boolean advanced) {
        // A call with the same mode keeps the code.
        if (advanced != this.advanced) {
            password.setLength(0);
        }
        this.advanced = advanced;
        // The view is refreshed even when nothing changed, so the first call shows the empty code.
        passwordView.setPassword(password.toString());
    }

    /**
     * Appends one character; ignored once the code is full.
     */
    public void inputChar(String c) {
        // The whole string is measured, so one that would overflow is rejected entirely. With 5
        // characters in normal mode, "12" is refused rather than cut to "1".
        if (password.length() + c.length() > (advanced ? MAX_LENGTH_ADVANCED : MAX_LENGTH)) {
            return;
        }
        password.append(c);
        passwordView.setPassword(password.toString());
    }

    public void deleteLast() {
        // An empty code is left as it is, and the view is not told.
        if (password.length() == 0) {
            return;
        }
        password.deleteCharAt(password.length() - 1);
        passwordView.setPassword(password.toString());
    }

    public String getPassword() {
        return password.toString();
    }

    /**
     * Whatever shows the code; called with the whole code after every change.
     */
    public interface PasswordView {
        void setPassword(String password);
    }
}
