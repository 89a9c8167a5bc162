/*
 * RecyclerView that drops its adapter when taken off the window; the three constructors only pass
 * through to RecyclerView.
 */
package fr.norvivan.ringtones;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the current item views as the adapter is replaced with null.
        swapAdapter(null, true);
    }
}
