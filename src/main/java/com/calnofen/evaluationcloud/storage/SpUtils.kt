/*
 * Keeps the app's login flag, protocol flag, token, user id, phone and strings saved per tune id
 * behind static members of one companion object. Each accessor asks SP.getInstance with the
 * application instance on every call and holds no value of its own. Reads and writes share one
 * store, so a key written by one member is seen by any other member using that key.
 */
package com.calnofen.evaluationcloud.storage

import com.calnofen.evaluationcloud.TheApplication

class SpUtils {
    companion object {
        /**
         * 是否阅读了协议
         */
        var isReadProtocal: Boolean
            get() = SP.getInstance(TheApplication.getInstance()).getBoolean("isRead")
            set(isRead) {
                // The setter writes under the same "isRead" key that the getter reads.
                SP.getInstance(TheApplication.getInstance()).put("isRead", isRead)
            }

        /**
         * 是否登录
         */
        val isLogin: Boolean
            get() = SP.getInstance(TheApplication.getInstance()).getBoolean("isLogin")

        /**
         * isLogin is read-only, so login state can only be turned on through this method; exit
         * turns it off.
         */
        fun setIsLogin(login: Boolean) {
            SP.getInstance(TheApplication.getInstance()).put("isLogin", login)
        }


        /**
         * 退出登录
         */
        @JvmStatic
        fun exit() {
            // Logging out resets only these two keys; userId and phone stay stored.
            SP.getInstance(TheApplication.getInstance()).put("isLogin", false)
            // The token is overwritten with an empty string rather than removed.
            SP.getInstance(TheApplication.getInstance()).put("token", "")
        }

        /**
         * 登录的用户token
         */
        var userToken: String
            /**
             * Lets Java callers read the token as a static method, without going through
             * Companion.
             */
            @JvmStatic
            get() = SP.getInstance(TheApplication.getInstance()).getString("token")
            set(token) {
                SP.getInstance(TheApplication.getInstance()).put("token", token)
            }

        /**
         * 保存的 user id
         */
        var userId: String
            get() = SP.getInstance(TheApplication.getInstance()).getString("userId")
            set(userId) {
                SP.getInstance(TheApplication.getInstance()).put("userId", userId)
            }

        /**
         * 保存的手机号
         */
        var phone: String
            get() = SP.getInstance(TheApplication.getInstance()).getString("phone")
            set(phone) {
                SP.getInstance(TheApplication.getInstance()).put("phone", phone)
            }

        /**
         * 以 tuneId 为键保存 tuneInfo
         */
        fun saveOrderTune(tuneId: String,  tuneInfo: String) {
            // The tuneId itself is the key, in the same store as the fixed keys above; saving the
            // same tuneId again replaces the earlier tuneInfo.
            SP.getInstance(TheApplication.getInstance()).put(tuneId, tuneInfo)
        }

        fun getOrderTune(tuneId: String) : String{
            return SP.getInstance(TheApplication.getInstance()).getString(tuneId)
        }
    }
}
