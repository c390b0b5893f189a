// Stand-in for SmartRefreshLayout 1.x (listener.OnLoadMoreListener), written for this app: only the members it calls.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when a load-more starts; the receiver ends it with finishLoadMore or finishLoadMoreWithNoMoreData. */
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
