package com.valrarix.callback

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class LoginActivity : AppCompatActivity() {

    val TAG = "LoginActivity"
    private lateinit var etId: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    private val LOGIN_API_URL = System.getProperty("login.api.url", "https://login-server.example/AND/android_login.php")

    private val RUNTIME_PERMISSIONS_REQUEST_CODE = 100

    // API 레벨에 따라 필요한 런타임 권한 배열 구성
    private val requiredRuntimePermissions: Array<String> by lazy {
        val basePermissions = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 (T) 이상: 미디어 및 알림 권한 추가
            basePermissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            basePermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // API 32 이하: 구형 저장 공간 권한 추가
            basePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        basePermissions.toTypedArray()
    }

    internal lateinit var dataStoreManager: DataStoreManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        dataStoreManager = DataStoreManager.getInstance(applicationContext)

        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 토큰 가져오기 (백그라운드)
            val token = dataStoreManager.getAuthToken()

            // 2. UI 작업 및 네비게이션 (메인 스레드)
            withContext(Dispatchers.Main) {
                initUi() // UI 초기화

                if (token != null) {
                    // 자동 로그인 시도
                    Log.i(TAG, "자동 로그인 토큰 감지: $token → MainActivity로 이동")
                    CallbackApp.setAuthToken(token)

                    if (isAllRuntimePermissionsGranted()) {
                        startMainActivity()
                    } else {
                        showInitialPermissionExplanationDialog()
                    }
                } else {
                    // 자동 로그인 실패: 권한 처리
                    if (isAllRuntimePermissionsGranted()) {
                        Log.i(TAG, "초기 진입: 모든 필수 권한 확보됨.")
                    } else {
                        Log.i(TAG, "초기 진입: 권한 부족. 안내창 표시.")
                        showInitialPermissionExplanationDialog()
                    }
                }
            }

        }
    }

    fun initUi() {
        etId = findViewById(R.id.editTextId)
        etPassword = findViewById(R.id.editTextPw)
        btnLogin = findViewById(R.id.buttonLogin)

        btnLogin.setOnClickListener {
            if (!isAllRuntimePermissionsGranted()) {
                showInitialPermissionExplanationDialog()
                return@setOnClickListener
            }
            attemptLogin()
        }
    }

    fun showInitialPermissionExplanationDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_permission_guide, null)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            checkAllPermissions()
        }
    }

    /**
     * 아직 허용되지 않은 필요한 권한을 요청합니다.
     */
    private fun checkAllPermissions() {
        val permissionsToRequest = requiredRuntimePermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                RUNTIME_PERMISSIONS_REQUEST_CODE
            )
        }
    }

    /**
     * 권한 요청 결과 처리
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RUNTIME_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Log.i(TAG, "모든 권한 승인됨.")
                if (CallbackApp.getAuthToken() != null) startMainActivity() // 자동 로그인 이어가기
            } else {
                Toast.makeText(this, "원활한 기능을 위해 모든 권한을 허용해주세요.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * 로그인 시도 로직: 입력값 확인 후 API 호출
     */
    private fun attemptLogin() {
        // Pre-check: 모든 권한이 확보되었는지 다시 확인
        if (!isAllRuntimePermissionsGranted()) {
            Toast.makeText(this, "필수 권한이 부족합니다.", Toast.LENGTH_SHORT).show()
            checkAllPermissions()
            return
        }

        val mbId = etId.text.toString().trim()
        val mbPassword = etPassword.text.toString().trim()

        if (mbId.isEmpty() || mbPassword.isEmpty()) {
            Toast.makeText(this, "아이디와 비밀번호를 입력해주세요.", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "로그인 요청: ID=$mbId")

        // Volley 요청 (ID 및 비밀번호 사용)
        val queue = Volley.newRequestQueue(this)
        val stringRequest = object : StringRequest(
            Request.Method.POST, LOGIN_API_URL,
            Response.Listener<String> { response ->
                queue.stop()
                try {
                    val jsonArray = JSONArray(response)
                    if (jsonArray.length() > 0) {
                        val jsonObject = jsonArray.getJSONObject(0)
                        val fetchedMbId = jsonObject.optString("mb_id", "")
                        val fetchedMbHp = jsonObject.optString("mb_hp", "")

                        if (fetchedMbId.isNotEmpty() && fetchedMbHp.isNotEmpty()) {

                            // 데이터 저장 로직은 백그라운드에서 처리
                            lifecycleScope.launch(Dispatchers.IO) {
                                dataStoreManager.saveAuthToken(fetchedMbId)
                                dataStoreManager.saveMyPhoneNumber(fetchedMbHp)

                                CallbackApp.setAuthToken(fetchedMbId)

                                // 네비게이션은 메인 스레드에서 처리
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(this@LoginActivity, "로그인 성공!", Toast.LENGTH_SHORT).show()
                                    startMainActivity()
                                }
                            }
                        } else {
                            Toast.makeText(this@LoginActivity, "사용자 정보 오류", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, "로그인 정보 불일치", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "JSON 파싱 오류: ${e.message}")
                    Toast.makeText(this@LoginActivity, "서버 응답 오류", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                queue.stop()
                Toast.makeText(this@LoginActivity, "통신 오류: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mb_id"] = mbId
                params["mb_password"] = mbPassword
                return params
            }
        }
        queue.add(stringRequest)
    }

    fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * 모든 필요한 런타임 권한이 확보되었는지 확인 (자동 로그인 시 필수)
     */
    fun isAllRuntimePermissionsGranted(): Boolean {
        return requiredRuntimePermissions.all {
            val isGranted = ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            if (!isGranted) {
                Log.e("PermissionsCheck", "권한 없음: $it")
            }
            isGranted
        }
    }
}
