/*
 * Adapts a title and two icon resource ids to the tab layout library's CustomTabEntity, so a tab
 * bar can show selected and unselected icons.
 */
package com.calnofen.evaluationcloud.ui.entity

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(var title:String,private val selectedIcon:Int,private val unselectedIcon:Int):
    CustomTabEntity {
    override fun getTabTitle(): String {
        return title
    }

    override fun getTabSelectedIcon(): Int {
        return selectedIcon
    }

    override fun getTabUnselectedIcon(): Int {
        return unselectedIcon
    }

}
