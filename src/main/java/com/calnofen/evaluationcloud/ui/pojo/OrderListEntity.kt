/*
 * Holds one page of Record entries together with the paging counters current, pages, size and
 * total.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class OrderListEntity(
    val current: Int,
    val hitCount: Boolean,
    val optimizeCountSql: Boolean,
    val orders: List<Any>,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
)
