/*
 * Shows a paged list of certificates with pull-to-refresh, and opens the tapped certificate's
 * image in ImageActivity. initView wires up the refresh layout, the adapter and the row click
 * handler. Both refresh and load-more call getCertList, which fetches page pageNum and appends its
 * records to certs, the list the adapter draws. pageNum is the shared cursor: refresh resets it to
 * 1 and each successful response moves it forward. Every callback checks pageNum to decide whether
 * to close the refresh header or the load-more footer.
 */
package com.calnofen.evaluationcloud.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.calnofen.evaluationcloud.MyBaseActivity
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.api.HttpRxObserver
import com.calnofen.evaluationcloud.ui.adapter.CertAdapter
import com.calnofen.evaluationcloud.ui.pojo.Cert
import com.calnofen.evaluationcloud.ui.pojo.CertListEntity
import com.elrorio.framework.ApiRespons
import com.elrorio.framework.exception.ApiException
import com.elrorio.framework.exception.MyException
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class CertificateActivity : MyBaseActivity(), View.OnClickListener {
    /**
     * This is the next page to request, starting at 1. Only a successful response moves it
     * forward, so a failed load-more asks for the same page again.
     */
    var pageNum: Int = 1
    /**
     * The adapter draws from this same list, so changes made here appear once notifyDataSetChanged
     * is called.
     */
    var certs = arrayListOf<Cert>()
    var certAdapter: CertAdapter? = null
    override fun bindLayout(): Int {
        return R.layout.activity_certificate
    }

    override fun initParams(bundle: Bundle?) {

    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_title).text = "证书中心"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        // autoRefresh starts the first load through the refresh listener, so the screen fills
        // without a manual pull.
        findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Clear the list and reset to page 1 so the first response replaces the old rows.
                // The adapter is told at once, so no old row can be tapped meanwhile.
                certs.clear()
                certAdapter!!.notifyDataSetChanged()
                pageNum = 1
                getCertList()
                // This turns the footer back on in case an earlier 401 on a later page marked the
                // list as having no more data.
                findViewById<SmartRefreshLayout>(R.id.refresh).setNoMoreData(false)
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getCertList()
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refresh).setEnableFooterFollowWhenLoadFinished(true)
        certAdapter = CertAdapter(R.layout.item_cert, certs)
        // The tapped row's url is passed under the "url" key, which ImageActivity reads in
        // initParams.
        certAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val bundle = Bundle()
                bundle.putString("url", certs[position].url)
                startActivity(ImageActivity::class.java, bundle)
            }
        })
        val liner = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycle).adapter = certAdapter
        findViewById<RecyclerView>(R.id.recycle).layoutManager = liner
    }

    override fun doBusiness(mContext: Context?) {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                this.finish()
            }
        }
    }

    /**
     * 获取证书列表
     */
    fun getCertList() {
        autoConfigDataSource.getCertList(pageNum)
            .subscribe(object : HttpRxObserver<CertListEntity>() {
                override fun onHandleSuccess(t: ApiRespons<CertListEntity>?) {
                    hideLoading()
                    // pageNum still holds the requested page here, because it is only incremented
                    // after this check. For example, the first refresh sees 1 and closes the
                    // header, and the next load-more sees 2 and closes the footer.
                    if (pageNum == 1) {
                        findViewById<TextView>(R.id.tv_nodata).visibility = View.GONE
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(true)
                    }
                    // After page 1 arrives, pageNum becomes 2, so the next load-more requests page
                    // 2.
                    pageNum++
                    val data: CertListEntity = t!!.data
                    certs.addAll(data.records)
                    certAdapter!!.notifyDataSetChanged()
                }

                // On a network failure, whichever indicator is active is closed as failed and the
                // error is shown. pageNum is left unchanged so a retry asks for the same page.
                override fun onHttpError(e: MyException?) {
                    if (pageNum == 1) {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(false)
                    }
                    showError(true, e)
                }

                override fun onServerError(e: ApiException?) {
                    // A 401 is handled by page. On the first page it shows the no-data view and an
                    // error. On later pages it only closes the footer as having no more data, with
                    // no error shown.
                    if (e!!.code == 401) {
                        if (pageNum == 1) {
                            findViewById<TextView>(R.id.tv_nodata).visibility = View.VISIBLE
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(false)
                            showError(true, e)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        if (pageNum == 1) {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(false)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(false)
                        }
                        showError(true, e)
                    }

                }

                // The session has ended, so the active indicator is closed as failed before
                // reLogin is called.
                override fun onTokenClose() {
                    if (pageNum == 1) {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore(false)
                    }
                    reLogin(true)
                }
            })
    }

}
