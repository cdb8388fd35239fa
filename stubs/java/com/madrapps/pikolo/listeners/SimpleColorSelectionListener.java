// Stand-in for Pikolo's com.madrapps.pikolo.listeners.SimpleColorSelectionListener (empty bodies).
package com.madrapps.pikolo.listeners;

public class SimpleColorSelectionListener implements OnColorSelectionListener {
    @Override
    public void onColorSelected(int color) {
    }

    @Override
    public void onColorSelectionStart(int color) {
    }

    @Override
    public void onColorSelectionEnd(int color) {
    }
}
