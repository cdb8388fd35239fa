// Stand-in for Pikolo's com.madrapps.pikolo.listeners.OnColorSelectionListener.
package com.madrapps.pikolo.listeners;

public interface OnColorSelectionListener {
    void onColorSelected(int color);

    void onColorSelectionStart(int color);

    void onColorSelectionEnd(int color);
}
