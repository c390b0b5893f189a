/*
 * A dialog lets the user pick one DictEntity reason from a collapsible list and hands it to
 * OnGiveUpListener on confirm. initView binds the reasons list to a ReasonAdapter. Tapping the
 * header row toggles the list, and tapping an item stores it in selectDict, shows its dictLabel in
 * tv_select and collapses the list. Confirm refuses to proceed until a reason is chosen.
 */
package com.calnofen.evaluationcloud.ui.weight.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnofen.evaluationcloud.R
import com.calnofen.evaluationcloud.ui.adapter.ReasonAdapter
import com.calnofen.evaluationcloud.ui.pojo.DictEntity

class GiveUpDialog(context: Context, onGiveUpListener: OnGiveUpListener,themeResId: Int) : Dialog(context, themeResId) {

    /**
     * The secondary constructor replaces this list, and the adapter is built from it in onCreate,
     * so it must be set before the first show().
     */
    var reasons: ArrayList<DictEntity> = ArrayList()
    var select: String = ""

    /**
     * This stays null until an item is tapped, and the confirm button uses that null to block
     * submission.
     */
    var selectDict: DictEntity? = null

    var onGiveUpListener: OnGiveUpListener =onGiveUpListener

    constructor(context: Context, reasons : ArrayList<DictEntity>,  onGiveUpListener: OnGiveUpListener) :
            this(context,onGiveUpListener,R.style.Dialog) {
        this.reasons=reasons
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_giveup)
        initView()
    }



    fun initView() {
        val adapter = ReasonAdapter(R.layout.item_reason, reasons)
        var manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler).layoutManager = manager

        // The header row flips the list between GONE and VISIBLE on each tap.
        findViewById<LinearLayout>(R.id.li).setOnClickListener {
            if (findViewById<RecyclerView>(R.id.recycler).visibility == View.GONE) {
                findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_down).setBackgroundResource(R.drawable.ic_up)
            } else {
                findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
                findViewById<TextView>(R.id.tv_down).setBackgroundResource(R.drawable.ic_up)
            }
        }

        // position indexes reasons directly, which matches because the same list instance was
        // passed to the adapter.
        adapter.setOnItemClickListener { adapter, view, position ->
            selectDict = reasons.get(position)
            select = reasons.get(position).dictLabel
            findViewById<TextView>(R.id.tv_select).setText(select)
            findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
            findViewById<TextView>(R.id.tv_down).setBackgroundResource(R.drawable.ic_up)
        }

        findViewById<TextView>(R.id.dialog_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.dialog_confirm).setOnClickListener {
            if (selectDict == null) {
                // With nothing selected, only a short toast appears and the dialog stays open.
                Toast.makeText(context, "请选择放弃理由", Toast.LENGTH_SHORT).show()
            } else {
                // selectDict was checked non-null just above, so the listener receives the chosen
                // entity before the dialog closes.
                onGiveUpListener.onGiveUp(selectDict!!)
                dismiss()
            }
        }

    }

    override fun show() {
        if (!isShowing) super.show()
    }


    /**
     * The callback receives the whole DictEntity, not just the label shown in tv_select.
     */
    interface OnGiveUpListener {
        fun onGiveUp(reason: DictEntity)
    }
}
