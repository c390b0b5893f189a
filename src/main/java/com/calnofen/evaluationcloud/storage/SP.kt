package com.calnofen.evaluationcloud.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's single SharedPreferences file. Missing keys read as false / "".
 */
class SP private constructor(private val appContext: Context) {
    private val prefs: SharedPreferences = appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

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
         * One instance per application context (in practice one for the process); it keeps the
         * application context, not the caller.
         */
        @JvmStatic
        fun getInstance(context: Context): SP {
            val appContext = context.applicationContext ?: context
            val current = instance
            if (current != null && current.appContext === appContext) {
                return current
            }
            return synchronized(this) {
                val again = instance
                if (again != null && again.appContext === appContext) again
                else SP(appContext).also { instance = it }
            }
        }
    }
}
