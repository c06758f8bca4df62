/*
 * A toggle button that can be blocked: setBlocked disables or re-enables it, and setEnabled calls
 * are ignored while it is blocked.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class BlockableToggleButton extends ToggleButton implements Blockable {

    private boolean mBlocked = false;

    public BlockableToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBlocked(boolean blocked) {
        // Unblocking re-enables the button even if it was disabled before blocking.
        super.setEnabled(!blocked);
        mBlocked = blocked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(!mBlocked) {
            super.setEnabled(enabled);
        }
    }
}
