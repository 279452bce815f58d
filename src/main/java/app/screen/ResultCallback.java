/*
 * Outcome callback where onSuccess gets an untyped result and onError gets the Exception raised.
 */
package app.screen;

public interface ResultCallback {
    void onError(Exception exception);

    void onSuccess(Object result);
}
