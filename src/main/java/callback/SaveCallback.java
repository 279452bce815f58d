package callback;

/**
 * Hears how saving a received file ended; savedFile is the target it was written to.
 */
public interface SaveCallback {
    void onSaveError(Exception e);

    /**
     * Typed Object, so the receiver must cast it to the target type it expects.
     */
    void onSaveFinished(Object savedFile);
}
