/*
 * Keeps the login token for the running process in one volatile static field, so every thread
 * reads the latest value set.
 */
package com.valrarix.callback

import android.app.Application

class CallbackApp : Application() {

    companion object {
        // 이 프로세스에서 쓰는 로그인 토큰
        @Volatile
        private var authToken: String? = null

        fun setAuthToken(token: String) {
            authToken = token
        }

        fun getAuthToken(): String? = authToken
    }
}
