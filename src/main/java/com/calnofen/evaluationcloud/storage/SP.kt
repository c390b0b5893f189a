package com.calnofen.evaluationcloud.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's single SharedPreferences file. Missing keys read as false / "".
 */
class SP private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    fun getString(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    fun put(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private const val NAME = "evaluation_cloud"

        @Volatile
        private var instance: SP? = null

        /**
         * The first call fixes the instance; it keeps the application context, not the caller.
         */
        @JvmStatic
        fun getInstance(context: Context): SP {
            return instance ?: synchronized(this) {
                instance ?: SP(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
