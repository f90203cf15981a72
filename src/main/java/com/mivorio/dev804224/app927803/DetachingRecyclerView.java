/*
 * A RecyclerView that releases its adapter, and with it every view the adapter holds, each time it
 * is detached from its window.
 */
package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent's detach handling runs first; passing true to swapAdapter also removes and
     * recycles the child views already shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dereference the adapter (and all of the views it holds)
        swapAdapter(null, true);
    }
}
