/*
 * Holds one page of Cert records with counters for current page, page count, size and total.
 */
package com.calnofen.evaluationcloud.ui.pojo

data class CertListEntity(
    val current: Int,
    val hitCount: Boolean,
    val pages: Int,
    val records: List<Cert>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
)
