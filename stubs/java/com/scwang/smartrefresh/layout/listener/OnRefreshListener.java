// Stand-in for SmartRefreshLayout 1.x (listener.OnRefreshListener), written for this app: only the members it calls.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when a refresh starts; the receiver ends it with finishRefresh. */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
