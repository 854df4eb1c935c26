/*
 * Single-method callback that receives one string result from its caller.
 */
package app.dialog;

public interface StringCallback {
    void onResult(String result);
}
