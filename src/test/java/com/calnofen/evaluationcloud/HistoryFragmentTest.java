/*
 * Exercises the order history page of the main screen. openHistory signs in, switches the pager to
 * page 1 and keeps the refresh layout and list that every helper here uses. rowText and
 * statusColor scroll a row into view before reading it, while pullDown and scrollToEnd wait out a
 * refresh or a page load. The tests check paging, row contents, status colours, taps during a
 * refresh, the empty state and opening an order.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnofen.evaluationcloud.ui.activity.MainActivity;
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class HistoryFragmentTest extends AppTestBase {
    private MainActivity main;
    private SmartRefreshLayout refresh;
    private RecyclerView list;

    private void openHistory() {
        signIn();
        main = launch(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        refresh = main.findViewById(R.id.refresh);
        list = main.findViewById(R.id.recycle);
        waitFor(() -> !refresh.isRefreshing());
    }

    private int rows() {
        return list.getAdapter().getItemCount();
    }

    /**
     * Idles the main looper before and after scrolling so the row is laid out and bound; otherwise
     * findViewHolderForAdapterPosition can give null for a row off screen.
     */
    private String rowText(int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    private int statusColor(int position) {
        // Called only for its scrolling and binding; the text it returns is dropped.
        rowText(position, R.id.tv_status);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_status)).getCurrentTextColor();
    }

    private void pullDown() {
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
    }

    /** Scrolls the list to its end, which asks for the next page. */
    private void scrollToEnd() {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !refresh.isLoading());
    }

    @Test
    public void ordersLoadPageByPageAndARowOpensItsOrder() {
        // Twelve orders at ten per page give a first page of 10 and a second page of 2.
        for (int i = 0; i < 12; i++) {
            backend.placeOrder(PHONE, "ABC123", 1, "101");
        }
        List<String> ids = backend.orderIds(PHONE);
        openHistory();
        // the oldest order is given up unpaid, which closes it
        boolean[] closed = {false};
        // Closes the order through the app's own API before the pull below, which then shows it on
        // the last row as 已关闭.
        main.getAutoConfigDataSource().giveUpOrder(ids.get(11), "未支付").subscribe(answer -> closed[0] = true);
        waitFor(() -> closed[0]);
        pullDown();
        assertEquals(10, rows());
        assertEquals("北京音乐考级委员会", rowText(0, R.id.tv_commited));
        assertEquals("钢琴 钢琴一级", rowText(0, R.id.tv_title1));
        assertEquals("待支付", rowText(0, R.id.tv_status));
        assertEquals("考级码:ABC123", rowText(0, R.id.tv_number));
        assertEquals("￥200.0", rowText(0, R.id.tv_price));
        // An unpaid order shows its status as 待支付 in #336CFF.
        assertEquals(Color.parseColor("#336CFF"), statusColor(0));
        pull(refresh);
        list.getChildAt(0).performClick(); // tapped while the refresh is on the wire: nothing opens
        pullDown();
        // The tap made during the pull opened nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The first scroll loads the other 2 orders without ending the list; only the next, empty
        // page sets no-more-data.
        scrollToEnd();
        assertEquals(12, rows());
        assertFalse(refresh.isLoadFailed());
        assertFalse(refresh.isNoMoreData());
        scrollToEnd();
        assertEquals(12, rows());
        assertTrue(refresh.isNoMoreData());
        assertEquals("已关闭", rowText(11, R.id.tv_status));
        assertEquals(Color.parseColor("#73000000"), statusColor(11));

        // The last row is the oldest order, ids.get(11), and tapping it opens its detail under
        // that orderId.
        list.findViewHolderForAdapterPosition(11).itemView.performClick();
        assertEquals(ids.get(11), waitForStart(main, OrderDetailActivity.class).getStringExtra("orderId"));
    }

    @Test
    public void emptyHistoryShowsNoDataUntilARefreshFindsOrders() {
        openHistory();
        View noData = main.findViewById(R.id.tv_nodata);
        // An empty first load shows the no-data view and toasts 暂无数据.
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());

        backend.placeOrder(PHONE, "XYZ789", 2, "201");
        // A pull after an order appears hides the no-data view and lists the new order.
        pullDown();
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals(1, rows());
        assertEquals("古筝 古筝一级", rowText(0, R.id.tv_title1));
    }
}
