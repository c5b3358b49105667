package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its Adapter when it is detached from the window,
 * so the Adapter does not keep the view attached to a finished activity.
 */
public class DetachingRecyclerView extends RecyclerView {


    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Passing a null adapter releases the old one, and true drops the recycled views held by
        // the pool, so nothing keeps this view reachable after detachment.
        this.swapAdapter(null, true);

    }
}
