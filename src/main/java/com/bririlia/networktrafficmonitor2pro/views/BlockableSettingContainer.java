/*
 * A frame layout that, when blocked, is disabled, shows a feature-blocked image over its children,
 * and ignores setEnabled.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bririlia.networktrafficmonitor2pro.R;

public class BlockableSettingContainer extends FrameLayout implements Blockable {

    private ImageView mBlockFlag;
    private boolean mBlocked = false;
    
    public BlockableSettingContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unblocking clears the flag and removes the image but does not re-enable the container; a
     * later setEnabled call does that.
     */
    @SuppressLint("NewApi")
    @Override
    public void setBlocked(boolean blocked) {
        
        this.mBlocked = blocked;
        if(blocked)
            super.setEnabled(false);

        // A container already blocked keeps its one image.
        if(blocked && mBlockFlag == null) {
            mBlockFlag = new ImageView(getContext());
            mBlockFlag.setImageResource(R.drawable.feature_blocked);
            // The image is added last, so it draws above the earlier children.
            addView(mBlockFlag, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else if(!blocked) {
            if(mBlockFlag != null && mBlockFlag.getParent() != null) {
                removeView(mBlockFlag);
                mBlockFlag = null;
            }
        }
        
        return;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // While blocked, enable requests are dropped rather than saved, so unblocking does not
        // restore the state from before blocking.
        if(!mBlocked) {
            super.setEnabled(enabled);
        }
    }
    
}
