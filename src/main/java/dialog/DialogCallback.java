package dialog;

/**
 * Hears the button that closes a dialog which ends the screen.
 */
public interface DialogCallback {

    /**
     * Called when the user presses the dialog's closing button.
     */
    void onExitByUser();
}
