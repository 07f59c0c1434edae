/*
 * A single-method listener that receives a changed float value.
 */
package se.ixriro.widgets;

public interface ValueCallback {
    void onValueChanged(float value);
}
