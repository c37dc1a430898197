package com.quarafen.threedxforum.CommonUse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// The spinning circle shown while the fetch runs
public class ProgressBarCircle extends ProgressBar {

    /**
     * Layout inflation calls this two-argument constructor, so it must stay.
     */
    public ProgressBarCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
