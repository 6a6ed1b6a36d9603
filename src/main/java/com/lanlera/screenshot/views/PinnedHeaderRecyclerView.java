package com.lanlera.screenshot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that draws the header of the section at the top of the list over the items.
 */
public class PinnedHeaderRecyclerView extends RecyclerView {
    private OnHeaderUpdateListener listener;
    private View headerView;

    public interface OnHeaderUpdateListener {
        View createHeaderView();

        void bindHeaderView(View headerView, PinnedHeaderAdapter.SectionItem section);
    }

    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        this.listener = listener;
        headerView = listener == null ? null : listener.createHeaderView();
        requestLayout();
    }

    private void updateHeader() {
        if (!(getAdapter() instanceof PinnedHeaderAdapter) || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int first = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        listener.bindHeaderView(headerView, ((PinnedHeaderAdapter) getAdapter()).getSectionAt(first));
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null && getChildCount() > 0) {
            updateHeader();
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
