/*
 * Persists the login token and the user's phone number in one Preferences DataStore file named
 * callback, through a single process-wide manager. Reads take the current snapshot from the data
 * flow, and writes go through edit transactions.
 */
package com.valrarix.callback

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate is top-level so there is one DataStore per file name, because two active DataStores
 * on the same file fail at runtime.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "callback")

/**
 * 앱 설정 저장소 (DataStore Preferences): 로그인 토큰과 내 전화번호
 */
class DataStoreManager private constructor(context: Context) {

    internal val dataStore = context.dataStore

    // Suspends for the first emission and gives null when no token was saved or the store was
    // cleared.
    suspend fun getAuthToken(): String? = dataStore.data.first()[AUTH_TOKEN]

    suspend fun saveAuthToken(token: String) {
        dataStore.edit { it[AUTH_TOKEN] = token }
    }

    suspend fun saveMyPhoneNumber(phoneNumber: String) {
        dataStore.edit { it[MY_PHONE_NUMBER] = phoneNumber }
    }

    companion object {
        private val AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val MY_PHONE_NUMBER = stringPreferencesKey("my_phone_number")

        @Volatile
        private var instance: DataStoreManager? = null

        /**
         * Uses double-checked locking, where the second null check inside synchronized stops two
         * threads from both creating an instance. The application context is kept so that no
         * activity is held.
         */
        fun getInstance(context: Context): DataStoreManager =
            instance ?: synchronized(this) {
                instance ?: DataStoreManager(context.applicationContext).also { instance = it }
            }
    }
}
