// Stand-in for SmartRefreshLayout 1.x (api.RefreshLayout), written for this app: only the members it calls.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** A layout that can be pulled down to refresh and pulled up (or scrolled to its end) to load more. */
public interface RefreshLayout {

    /** Starts a refresh as if the user had pulled: the refresh listener runs on the main thread. */
    boolean autoRefresh();

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** true: load-more is not offered any more and the "no more data" footer shows. */
    RefreshLayout setNoMoreData(boolean noMoreData);

    RefreshLayout setEnableFooterFollowWhenLoadFinished(boolean enabled);

    RefreshLayout finishRefresh();

    RefreshLayout finishRefresh(boolean success);

    RefreshLayout finishLoadMore(boolean success);

    RefreshLayout finishLoadMoreWithNoMoreData();
}
