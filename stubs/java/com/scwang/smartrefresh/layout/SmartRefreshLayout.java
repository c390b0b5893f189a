// Stand-in for SmartRefreshLayout 1.x (SmartRefreshLayout), written for this app: only the members it calls.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Holds one content view (e.g. a RecyclerView). Pulling the content down past the header height
 * while it is at its top starts a refresh; pulling it up past the footer height while it can't
 * scroll further down, or scrolling a RecyclerView to its end, starts a load-more, unless there is
 * no more data or a refresh or load-more is already running. The listeners end each one with the
 * finish* calls. A small text header shows above the content while pulled down or refreshing; a
 * text footer sits below the content while loading, and while there is no more data if the footer
 * follows the content once loading has finished.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;
    private static final long ANIMATION_MS = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final int headerHeight;
    private final int footerHeight;
    private TextView header;
    private TextView footer;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean noMoreData;
    private boolean loadFailed;
    private boolean footerFollowWhenLoadFinished;
    /** Whether the footer takes a strip at the bottom (content shortened) instead of waiting below the edge. */
    private boolean footerPinned;

    private float offset;
    private float downY;
    /** 0: no drag, 1: pulling down (refresh), -1: pulling up (load more). */
    private int dragMode;
    private ValueAnimator animator;

    private final RecyclerView.OnScrollListener endListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0 && !recyclerView.canScrollVertically(1) && canLoadMore()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canLoadMore()) {
                            startLoadMore();
                        }
                    }
                });
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Header and footer heights are fixed here at 60dp and 44dp and can't be set from
        // attributes, while SmartRefreshLayout defaults to 100dp and 60dp and reads
        // srlHeaderHeight and srlFooterHeight.
        headerHeight = dp(60);
        footerHeight = dp(44);
        header = newLabel(context, "下拉可以刷新");
        addView(header);
        footer = newLabel(context, "上拉加载更多");
        addView(footer);
    }

    // ---- RefreshLayout ----

    @Override
    public boolean autoRefresh() {
        if (refreshing || loading) {
            return false;
        }
        // Posted, so a listener set right after this call still gets the refresh.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no refresh listener this stub returns true from autoRefresh but never opens
                // the header, while SmartRefreshLayout still enters the refresh and finishes it by
                // itself after about three seconds.
                if (!refreshing && !loading && refreshListener != null) {
                    startRefresh();
                }
            }
        });
        return true;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        updateFooter();
        return this;
    }

    @Override
    public RefreshLayout setEnableFooterFollowWhenLoadFinished(boolean enabled) {
        this.footerFollowWhenLoadFinished = enabled;
        updateFooter();
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        if (refreshing) {
            header.setText(success ? "刷新完成" : "刷新失败");
        }
        refreshing = false;
        // This stub starts closing the header at once, while SmartRefreshLayout waits a short
        // minimum time and holds the header's finish state for a moment before closing.
        if (dragMode == 0) {
            animateTo(0);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        loading = false;
        loadFailed = !success;
        updateFooter();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        loading = false;
        return setNoMoreData(true);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isNoMoreData() {
        return noMoreData;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    // ---- state ----

    private boolean canRefresh() {
        return refreshListener != null && !refreshing && !loading;
    }

    private boolean canLoadMore() {
        return loadMoreListener != null && !refreshing && !loading && !noMoreData;
    }

    private void startRefresh() {
        refreshing = true;
        header.setText("正在刷新...");
        animateTo(headerHeight);
        refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        loading = true;
        loadFailed = false;
        updateFooter();
        animateTo(0);
        loadMoreListener.onLoadMore(this);
    }

    private void updateFooter() {
        if (loading) {
            footer.setText("正在加载...");
        } else if (noMoreData) {
            footer.setText("没有更多数据了");
        } else if (loadFailed) {
            footer.setText("加载失败");
        } else {
            footer.setText(dragMode == -1 && -offset >= footerHeight ? "释放立即加载" : "上拉加载更多");
        }
        boolean pinned = loading || (noMoreData && footerFollowWhenLoadFinished);
        if (pinned != footerPinned) {
            footerPinned = pinned;
            requestLayout();
        }
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || contentView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                return startDragIfPulled(ev.getY() - downY);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragMode = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (dragMode == 0 && !startDragIfPulled(dy)) {
                    return true;
                }
                if (dragMode == 1) {
                    // The pull here follows the finger linearly at half rate up to a hard cap,
                    // while SmartRefreshLayout damps it along a curve that only approaches its
                    // maximum.
                    setOffset(Math.min(Math.max(0f, (dy - touchSlop) * DRAG_RATE), headerHeight * 2.5f));
                    header.setText(offset >= headerHeight ? "释放立即刷新" : "下拉可以刷新");
                } else {
                    setOffset(Math.max(Math.min(0f, (dy + touchSlop) * DRAG_RATE), -footerHeight * 2f));
                    updateFooter();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    /** Begins a drag when the finger moved past the slop towards an edge the content can't scroll past. */
    private boolean startDragIfPulled(float dy) {
        View content = contentView();
        if (content == null) {
            return false;
        }
        if (dy > touchSlop && canRefresh() && !content.canScrollVertically(-1)) {
            dragMode = 1;
        } else if (dy < -touchSlop && canLoadMore() && !content.canScrollVertically(1)) {
            dragMode = -1;
        }
        if (dragMode != 0 && animator != null) {
            animator.cancel();
        }
        return dragMode != 0;
    }

    private void release() {
        int mode = dragMode;
        dragMode = 0;
        if (mode == 1 && offset >= headerHeight && canRefresh()) {
            startRefresh();
        } else if (mode == -1 && -offset >= footerHeight && canLoadMore()) {
            startLoadMore();
        } else {
            animateTo(refreshing ? headerHeight : 0);
            updateFooter();
        }
    }

    // ---- offset ----

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (offset == target) {
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(float value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(value);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    // ---- children ----

    /** The first child that is neither the header nor the footer. */
    private View contentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(endListener);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).removeOnScrollListener(endListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usedHeight = footerPinned ? footerHeight : 0;
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header || child == footer || child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom() + usedHeight;
        int width = resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int barWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        header.measure(barWidth, MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        footer.measure(barWidth, MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header || child == footer || child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin;
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
        }
        // The header waits above the top edge and the footer below the bottom edge (or in the
        // bottom strip when pinned); the offset moves them into view with the content.
        header.layout(left, top - headerHeight, right, top);
        int footerTop = footerPinned ? bottom - footerHeight : bottom;
        footer.layout(left, footerTop, right, footerTop + footerHeight);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private TextView newLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(Color.parseColor("#666666"));
        label.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return label;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
