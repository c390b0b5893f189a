/*
 * Supplies a ViewPager with pages taken from a replaceable list of fragments. setFragments first
 * removes the old fragments from the FragmentManager, then installs the new list and notifies the
 * pager. Together with getItemPosition, this makes every page be rebuilt.
 */
package com.calnofen.evaluationcloud.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * viewpager 适配器
 */
class MyPagerAdapter : FragmentStatePagerAdapter {
    var fm: FragmentManager
    var mTitles: Array<String> = arrayOf()
    var mFragments: ArrayList<Fragment>? = ArrayList()

    fun setFragments(fragments: ArrayList<Fragment>) {
        if (this.mFragments != null) {
            val ft = fm.beginTransaction()
            for (f in this.mFragments!!) {
                ft.remove(f)
            }
            ft.commit()
            // Runs the removal now rather than later, so the old fragments are gone before the new
            // list is shown.
            fm.executePendingTransactions()
        }
        this.mFragments = fragments
        notifyDataSetChanged()
    }

    constructor(fm: FragmentManager) : super(fm) {
        this.fm = fm
    }

    constructor(fm: FragmentManager, titles: Array<String>, fragments: ArrayList<Fragment>) : this(fm) {
        this.mTitles = titles
        this.mFragments = fragments
    }

    override fun getItem(position: Int): Fragment {
        return mFragments!![position]
    }

    override fun getCount(): Int {
        return mFragments!!.size
    }

    // Pages are rebuilt from the current list after setFragments.
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
