/*
 * Shows a paged list of order records with pull-to-refresh and load-more, and opens a detail
 * screen for a tapped record. Lazy loading starts an automatic refresh. A refresh clears the list
 * and resets pageNum to 1 before fetching, while load-more fetches the current pageNum.
 * getOrderList appends each successful page to the orders list that the adapter shows, then
 * advances pageNum. Its failure callbacks check pageNum to decide whether to end the refresh or
 * the load-more spinner.
 */
package com.calnofen.evaluationcloud.ui.fragment

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.calnofen.evaluationcloud.MyBaseFragment
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity
import com.calnofen.evaluationcloud.ui.adapter.OrderAdapter
import com.calnofen.evaluationcloud.ui.pojo.OrderListEntity
import com.calnofen.evaluationcloud.ui.pojo.Record
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import kotlinx.android.synthetic.main.fragment_history.view.*

class HistoryFragment : MyBaseFragment() {
    var orderAdapter: OrderAdapter? = null
    // Next page to request. It is advanced only after a successful response, so a failed load-more
    // retries the same page.
    var pageNum = 1
    // The adapter shows this list itself, so every change here must be followed by
    // notifyDataSetChanged.
    var orders = ArrayList<Record>()

    override fun onLazyLoad() {
        requireView().refresh.autoRefresh()
    }

    override fun setLayoutResouceId(): Int {
        return R.layout.fragment_history
    }

    override fun initView(rootView: View) {
        myBaseActivity.setStatusBarMode(true)
        requireView().refresh.setOnRefreshListener { refreshlayout ->
            orders.clear()
            // Notifies right after clearing so the RecyclerView does not keep rows that are no
            // longer in the shared list while page 1 loads.
            orderAdapter!!.notifyDataSetChanged()
            pageNum = 1
            getOrderList()
            // Re-enables load-more, which finishLoadMoreWithNoMoreData may have turned off on an
            // earlier pass.
            requireView().refresh.setNoMoreData(false)
        }

        requireView().refresh.setOnLoadMoreListener { refreshlayout ->
            getOrderList()
        }
        //设置 Footer 在没有更多数据时跟随列表内容
        requireView().refresh.setEnableFooterFollowWhenLoadFinished(true)
        orderAdapter = OrderAdapter(R.layout.item_order, orders)
        orderAdapter!!.setOnItemClickListener { adapter, view, position ->
            val id = orders[position].id
            var bundle = Bundle()
            bundle.putString("orderId", id)
            startActivity(OrderDetailActivity::class.java, bundle)

        }
        val manager = LinearLayoutManager(activity)
        requireView().recycle.adapter = orderAdapter
        requireView().recycle.layoutManager = manager
    }

    override fun initData(arguments: Bundle?) {

    }

    // Requests page pageNum; the callbacks below run once the request ends and use pageNum to tell
    // a refresh from a load-more.
    fun getOrderList() {
        autoConfigDataSource?.getOrderList(pageNum)?.subscribe(object :
            HttpRxObserver<OrderListEntity>(){
            override fun onHandleSuccess(t: ApiRespons<OrderListEntity>?) {
                hideLoading()
                // pageNum still holds the page just requested. For example, after page 1 succeeds
                // pageNum becomes 2, so the next response ends a load-more rather than a refresh.
                if (pageNum == 1) {
                    requireView().tv_nodata.visibility = View.GONE
                    requireView().refresh.finishRefresh()
                } else {
                    requireView().refresh.finishLoadMore(true)
                }
                pageNum++
                val data: OrderListEntity = t!!.data
                orders.addAll(data.records)
                orderAdapter!!.notifyDataSetChanged()
            }

            override fun onHttpError(e: MyException?) {
                if (pageNum == 1) {
                    requireView().refresh.finishRefresh(false)
                } else {
                    requireView().refresh.finishLoadMore(false)
                }
                showError(true, e)
            }

            override fun onServerError(e: ApiException?) {
                // A 401 on page 1 shows the no-data view and an error. On a later page it marks
                // the list as finished, which blocks load-more until the next refresh.
                if (e!!.code == 401) {
                    if (pageNum == 1) {
                        requireView().tv_nodata.visibility = View.VISIBLE
                        requireView().refresh.finishRefresh(false)
                        showError(true, e)
                    } else {
                        requireView().refresh.finishLoadMoreWithNoMoreData()
                    }
                } else {
                    if (pageNum == 1) {
                        requireView().refresh.finishRefresh(false)
                    } else {
                        requireView().refresh.finishLoadMore(false)
                    }
                    showError(true, e)
                }

            }

            // Ends whichever spinner is running before reLogin, so the refresh layout is not left
            // loading.
            override fun onTokenClose() {
                if (pageNum == 1) {
                    requireView().refresh.finishRefresh(false)
                } else {
                    requireView().refresh.finishLoadMore(false)
                }
                reLogin(true)
            }
        })
    }
}
