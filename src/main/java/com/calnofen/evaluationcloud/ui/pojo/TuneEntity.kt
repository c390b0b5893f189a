/*
 * Serializable, mutable tune record whose non-constructor fields start as false, zero and empty
 * strings.
 */
package com.calnofen.evaluationcloud.ui.pojo

import java.io.Serializable

class TuneEntity(var localPath: String, var time: String, var duration: String, var thumbnail: String) : Serializable {
    var isFaild = false
    var progress = 0
    var ossUrl: String = ""
    var picUrl: String = ""
}
