/*
 * Runs a login screen that signs in to a remote service, then starts and watches a Shadowsocks VPN
 * tunnel through profile 1. Before logging in, connect checks the network and the input, reads a
 * device id, and either uses the stored configuration if it is less than five minutes old or
 * fetches it from the remote source. After a successful login, startVpn asks for VPN consent when
 * needed and starts the service. Service callbacks feed applyState and trafficUpdated, which
 * update the screen. The button label and the vpnState field together act as the screen's
 * connection state.
 */
package ai.galbevia.lite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDataStore

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.l
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.DirectBoot
import com.github.shadowsocks.utils.SingleInstanceActivity

import java.util.UUID

import org.json.JSONObject

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput : EditText
    private lateinit var statusText: TextView
    private lateinit var expiredText: TextView
    private lateinit var rxTotalText: TextView
    private lateinit var rxRateText: TextView
    private lateinit var txRateText: TextView
    private lateinit var txTotalText: TextView
    private lateinit var connectButton: Button
    private lateinit var tweakSpinner: Spinner
    private lateinit var connectionStateLayout: LinearLayout
    /**
     * Filled by fetchDeviceId, or by a stored UUID, and sent with the login request; it starts
     * empty so that the fallback chain can test isEmpty.
     */
    private var deviceId: String = ""
    /**
     * Last state passed to applyState; disconnect reads it to decide whether the service may be
     * stopped.
     */
    private var vpnState = BaseService.State.Idle
    private val handler = Handler()
    /**
     * Set true only after a fetch succeeds or the stored config is found to be under five minutes
     * old; connect logs in straight away only while it is true.
     */
    private var configFresh = false
    private var fetchTime = 0
    private fun onConnectRequested(){
        connect()
    }

    private fun disconnect() {
        if (vpnState.canStop) Core.stopService()
    }

    /**
     * A non-null message is shown as an error, and the Stopped branch then leaves statusText alone
     * so that the error stays visible. Idle and the other states fall into the empty else branch
     * and leave every widget unchanged.
     */
    private fun applyState(state: BaseService.State, message: String? = null, animated: Boolean = false) {
        if (message != null) showStatus(getString(R.string.vpn_error, message))
        vpnState = state
        stateCallback?.invoke(state)
        when (state) {
            BaseService.State.Stopped -> {
                usernameInput.isEnabled = true
                passwordInput.isEnabled = true
                tweakSpinner.isEnabled = true
                if (message == null) statusText.setText("")
                connectButton.setText(R.string.connect)
                connectionStateLayout.visibility = View.GONE
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#f70400"))

            }
            BaseService.State.Connecting ->{
                connectButton.setText(R.string.connecting)
                connectionStateLayout.visibility = View.GONE
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }
            // Inputs and the spinner are locked while connected, because they were already written
            // into the profile used by the tunnel.
            BaseService.State.Connected -> {
                // change button
                passwordInput.isEnabled = false
                usernameInput.isEnabled = false
                tweakSpinner.isEnabled = false

                statusText.setText("Connected")
                connectButton.setText("Disconnect")
                connectionStateLayout.visibility = View.VISIBLE
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1c8c05"))
            }
            else -> {}
        }
    }
    /**
     * Returns true only when READ_PHONE_STATE is already granted, or on API levels below M, where
     * permissions are granted at install. Otherwise it starts a request and returns false, and the
     * answer arrives later in onRequestPermissionsResult under requestCode.
     */
    fun requestPhonePermission(activity: Activity, requestCode: Int):Boolean{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown, the dialog cannot be dismissed and its only
                // button issues the same permission request through PermissionRequestListener.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder(activity)
                        .setTitle("Permission Request")
                        .setMessage("To backup data state to our sever, we need your device id for authenticate")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, PermissionRequestListener(activity, requestCode))
                        .show()
                } else {
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
                        requestCode)
                }
                return false
            } else {
                // Permission has already been granted
                return true
            }
        } else {
            return true
        }
    }
    /**
     * Tries each source in turn and moves on only while deviceId is still empty: the IMEI of slot
     * 0 on a two-slot phone, or the default IMEI, on O and later; then ANDROID_ID; then the Wi-Fi
     * MAC with its colons removed, so "aa:bb" becomes "aabb"; and finally the literal "000". Each
     * step has its own try block, so a failure only skips that source. It returns false only when
     * showAlert is true and the permission is missing.
     */
    fun fetchDeviceId(showAlert: Boolean):Boolean{
        if (showAlert){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermission(this, 1000)
                return false;
            }
        }

        try{
            val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (telephonyManager.getPhoneCount() == 2)
                    deviceId = telephonyManager.getImei(0)
                else
                    deviceId = telephonyManager.getImei()
            }
            else{
                @Suppress("DEPRECATION")
                deviceId = telephonyManager.deviceId
            }

        }catch (ex:Exception){
            ex.printStackTrace()
        }
        try {
            if (deviceId.isEmpty())
                deviceId = Settings.Secure.getString(App.app.contentResolver,
                Settings.Secure.ANDROID_ID)
        }catch (ex:Exception){ex.printStackTrace()}

        try {
            if (deviceId.isEmpty()) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                // Get WiFi status
                val info: WifiInfo = wm.connectionInfo
                deviceId = info.macAddress
                deviceId = deviceId.replace(":", "")
            }
        }catch (ex:Exception){ex.printStackTrace()}

        try {
            if (deviceId.isEmpty()){
                deviceId = "000"
            }
        }catch (ex:Exception){ex.printStackTrace()}

        return true
    }
    fun showStatus(text: CharSequence) {
        statusText.setText(text)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) Core.startService() else {
                showStatus(getString(R.string.vpn_permission_denied))
                connectButton.setText(R.string.connect)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // service

    private val connection = ShadowsocksConnection(handler, true)

    /**
     * VpnService.prepare returns an intent only when the user still has to grant VPN consent, and
     * the answer then arrives in onActivityResult with code 1. Otherwise onActivityResult is
     * called directly with RESULT_OK, so the service is started in one place either way.
     */
    fun startVpn() {
        Core.switchProfile(1)
        DirectBoot.update()
        val intent = if(DataStore.serviceMode == "vpn") VpnService.prepare(this) else null
        if (intent != null) startActivityForResult(intent, 1)
        else onActivityResult(1, Activity.RESULT_OK, null)
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = applyState(state, msg, true)

    override fun onServiceConnected(service: IShadowsocksService) {
        val state = try {
            // The service reports its state as an ordinal, which indexes State.values(); a dead
            // remote end falls back to Idle.
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        }
        applyState(state)
    }
    override fun onServiceDisconnected() = applyState(BaseService.State.Idle)
    /**
     * Rebinds by disconnecting and then connecting again, so that callbacks resume after the
     * service process dies.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun trafficPersisted(profileId: Long) {
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        rxRateText.text="↓"+Formatter.formatFileSize(this, stats.rxRate)
        rxTotalText.text=Formatter.formatFileSize(this, stats.rxTotal)+"↓"
        txRateText.text="↑"+Formatter.formatFileSize(this, stats.txRate)
        txTotalText.text=Formatter.formatFileSize(this, stats.txTotal)+"↑"
        if (vpnState == BaseService.State.Stopping) return
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                connection.disconnect(this)
                connection.connect(this, this)
            }

        }
    }

    /**
     * Static nested class, so it holds the activity only through its constructor argument; it is
     * used as the rationale dialog's positive button.
     */
    private class PermissionRequestListener internal constructor(private val activity: Activity, private val requestCode: Int) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) = ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null result from register ends onCreate before any view is bound.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity)

        usernameInput = findViewById<EditText>(R.id.edUsername)
        passwordInput = findViewById<EditText>(R.id.edPassword)
        statusText = findViewById<TextView>(R.id.txtStatus)
        expiredText = findViewById<TextView>(R.id.tvExpired)
        tweakSpinner = findViewById<Spinner>(R.id.tweak)
        connectionStateLayout = findViewById<LinearLayout>(R.id.connectionState)

        rxRateText= findViewById<TextView>(R.id.rxRate)
        rxTotalText= findViewById<TextView>(R.id.rxTotal)
        txRateText= findViewById<TextView>(R.id.txRate)
        txTotalText= findViewById<TextView>(R.id.txTotal)

        usernameInput.setText(AppPrefs.instance.getString("LoginUsername", ""))
        passwordInput.setText(AppPrefs.instance.getString("LoginPassword", ""))
        // Stored tweak values above 1 are written back as 1; for example, a stored 3 becomes 1 and
        // the spinner selects index 1. onResume and onDestroy apply the same clamp.
        if (AppPrefs.instance.getLong("tweak",0L).toInt() > 1) {
            AppPrefs.instance.putLong("tweak",1L)
            tweakSpinner.setSelection(1)
        }
        else
            tweakSpinner.setSelection(AppPrefs.instance.getLong("tweak",0L).toInt())

        connectButton = findViewById<Button>(R.id.btnConnect)
        connectButton.setOnClickListener {
            // Decides between connecting and disconnecting by comparing the current button label
            // with literal strings, so the labels set elsewhere act as the state.
            if (connectButton.text.toString() == "Disconnect" || connectButton.text.toString()=="Connecting...")
                disconnect()
            else
                onConnectRequested()
        }

        applyState(BaseService.State.Idle)
        connection.connect(this, this)

        DataStore.publicStore.registerChangeListener(this)
        // Which call runs depends on the label at this moment: a "Connect" label triggers a config
        // fetch, and a connecting or disconnect label triggers an expiry check.
        if (connectButton.text.toString() == "Connect")
            fetchRemoteConfig()
        if (connectButton.text.toString() == "Disconnect" || connectButton.text.toString()=="Connecting...")
            refreshExpiry()
    }
    override fun onResume() {
        super.onResume()
        if (AppPrefs.instance.getLong("tweak",0L).toInt() > 1)
            AppPrefs.instance.putLong("tweak",1L)
        if (connectButton.text.toString() == "Connect")
            fetchRemoteConfig()
        if (connectButton.text.toString() == "Disconnect" || connectButton.text.toString()=="Connecting...")
            refreshExpiry()
    }


    /**
     * On the task root, Back opens the home screen instead of finishing, so the activity and its
     * service binding stay alive.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTaskRoot) {
                // Send the user to the home screen instead of closing this activity
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)

                // Return true to say that we're going to manually handle this event
                return true
            }
        }

        return false
    }
    override fun onDestroy() {
        super.onDestroy()
        if (AppPrefs.instance.getLong("tweak",0L).toInt() > 1)
            AppPrefs.instance.putLong("tweak",1L)
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A nonzero bandwidth timeout while started, and zero in onStop, means trafficUpdated fires
     * only while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        connection.bandwidthTimeout = 500
    }

    override fun onStop() {
        connection.bandwidthTimeout = 0
        super.onStop()
    }

    /**
     * Ctrl+G behaves like tapping connect. Ctrl+T is consumed but does nothing.
     */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return when {
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                onConnectRequested()
                true
            }
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                true
            }
            else -> false
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is cancelled, is ignored. Code 1000 matches
        // the code used by requestPhonePermission's callers.
        if (grantResults.size > 0)
            when (requestCode) {
                1000 -> {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Passes false so that no second permission prompt is raised now that the
                        // grant is known.
                        if (fetchDeviceId(false)){
                            if (deviceId.isEmpty()){
                                showStatus("Could not take device id, login with UUID")
                                deviceId = UUID.randomUUID().toString()

                                // A previously stored UUID takes precedence over the new random
                                // one, and it is saved again, so the same id is reused across
                                // runs.
                                deviceId = AppPrefs.instance.getString("UUID",deviceId)
                                AppPrefs.instance.putString("UUID",deviceId)
                            }
                            try {
                                fetchRemoteConfig()
                            }
                            catch (ex:Exception){
                                ex.printStackTrace()
                                showStatus(ex.localizedMessage)
                            }
                        }
                    }
                }
            }
    }

    companion object {
        /**
         * Stored in the companion, so it is shared by every instance and outlives any single
         * activity; applyState invokes it on each state change.
         */
        private var stateCallback: ((BaseService.State)->Unit)? = null
        /**
         * One Volley queue, created on first use from the application context and shared by login
         * and refreshExpiry.
         */
        private val requestQueue by lazy { Volley.newRequestQueue(App.app) }
    }
    private fun connect(){
        // The label changes first, and every failed check below restores it before returning, so
        // the button never stays stuck on connecting.
        connectButton.setText(R.string.connecting);
        if (!isNetworkAvailable()){
            showStatus("Network is not available, please check!")
            connectButton.setText(R.string.connect);
            return
        }
        if (usernameInput.text.isEmpty() && passwordInput.text.isEmpty()) {
            showStatus("Please enter username and password")
            connectButton.setText(R.string.connect);
            return
        }
        if (usernameInput.text.isEmpty()){
            showStatus("Please enter username")
            connectButton.setText(R.string.connect);
            return
        }
        if (passwordInput.text.isEmpty()){
            showStatus("Please enter password")
            connectButton.setText(R.string.connect);
            return
        }

        AppPrefs.instance.putString("LoginUsername", usernameInput.text.toString().trim())
        AppPrefs.instance.putString("LoginPassword", passwordInput.text.toString().trim())
        // The spinner position is saved as a Long, matching how onCreate and the clamp read the
        // tweak value back.
        AppPrefs.instance.putLong("tweak", tweakSpinner.selectedItemPosition.toLong())
        if(fetchDeviceId(true)){
            if (deviceId.isEmpty()){
                showStatus("Could not take device id, login with UUID")
                connectButton.setText(R.string.connect);
                deviceId = UUID.randomUUID().toString()

                deviceId = AppPrefs.instance.getString("UUID",deviceId)
                AppPrefs.instance.putString("UUID",deviceId)
            }
            val ts = System.currentTimeMillis()/1000
            // Times are in seconds, so the window is 300 s; for example, a config saved at 1000
            // counts as fresh up to 1300. If the config is stale, fetchRemoteConfig runs instead,
            // and its success handler only resets the label to Connect, so the user must tap again
            // to log in.
            if (configFresh &&  ts - AppPrefs.instance.getLong("configUpdatedTime", 0L) <= 5*60){
                ProfileManager.a()
                val p = ProfileManager.getProfile(1)?: Profile()
                p.c(1)
                p.k(usernameInput.text.toString().trim())
                p.h(passwordInput.text.toString().trim())
                p.c(deviceId)
                p.n(tweakSpinner.selectedItem.toString())
                try {
                    ProfileManager.c(p)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                login()
            }
            else{
                try {
                    fetchRemoteConfig()
                }
                catch (ex:Exception){
                    ex.printStackTrace()
                    showStatus(ex.localizedMessage)
                }
            }
        }
        else
        {
            requestPhonePermission(this, 1000)
            connectButton.setText(R.string.connect);
        }

    }
    /**
     * Builds a GET request from p.t() with username, password, device id, a fixed version and a
     * network value as query parameters. Uri.encode escapes each value, so characters such as & or
     * spaces in a password cannot break the query string.
     */
    private fun login(){
        ProfileManager.a()
        val p = ProfileManager.getProfile(1)?: Profile()
        p.c(1)
        val url = p.t()+"?username="+
                Uri.encode(p.u())+"&password="+
                Uri.encode(p.r())+"&imei="+
                Uri.encode(p.f())+"&version=71&" +
                "network="+Uri.encode(p.y());
        if (p.t()=="") {
            showStatus("The VPN settings is wrong, Please restart App!")
            connectButton.setText(R.string.connect);
            return
        }
        val stringRequest = StringRequest(Request.Method.GET, url, Response.Listener<String> {
            // The reply is split on commas. For example, "correct,xyz" passes "xyz" to p.e, saves
            // the profile, starts the VPN and checks expiry. Any other first field is shown in
            // full as the status.
            val response = it.split(",")
            if (response[0].trim() == "correct") {
                p.e(response[1].trim())
                try {
                    ProfileManager.c(p)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                startVpn()
                refreshExpiry()
            } else {
                p.e("")
                showStatus(it)
                connectButton.setText(R.string.connect);

            }
        }, Response.ErrorListener {
            showStatus("Please check your internet then try again!")
            connectButton.setText(R.string.connect);
        })
        requestQueue.add(stringRequest)
    }
    /**
     * Shows the response body verbatim in expiredText, or clears it on any network error; only the
     * username is sent.
     */
    private fun refreshExpiry(){
        expiredText.text="Checking"
        ProfileManager.a()
        val p = ProfileManager.getProfile(1)?: Profile()
        p.c(1)
        val url = p.i()+"?username="+
                Uri.encode(p.u())
        val stringRequest = StringRequest(Request.Method.GET, url, Response.Listener<String> {
            expiredText.text=it
        }, Response.ErrorListener {
            expiredText.text=""
        })
        requestQueue.add(stringRequest)
    }
    /**
     * Returns at once and marks the config fresh when p.t() is non-empty and the last save is
     * under 300 s old. Otherwise the profile is reloaded inside the asynchronous callback, so the
     * values written there come from storage rather than from the p read above.
     */
    fun fetchRemoteConfig(){
        ProfileManager.a()
        val p = ProfileManager.getProfile(1)?: Profile()
        p.c(1)
        val ts = System.currentTimeMillis()/1000
        if (p.t()!="" && ts - AppPrefs.instance.getLong("configUpdatedTime", 0L) <= 5*60){
            configFresh = true
            return
        }
        showStatus("Fetching VPN Settings...")
        l.a.a(object : l.a() {
            override fun a(retrieved: Boolean) {
                ProfileManager.a()
                val p = ProfileManager.getProfile(1) ?: Profile()
                p.c(1)
                if (retrieved) {
                    val jsonString = l.a.a("vpnSetting")
                    // A missing key makes getString throw JSONException, and a non-numeric "port"
                    // makes toInt throw NumberFormatException.
                    val jsonObject = JSONObject(jsonString)
                    p.a(jsonObject.getString("port").trim().toInt())
                    p.o(jsonObject.getString("password").trim())
                    p.l(jsonObject.getString("encryption").trim())
                    p.j(jsonObject.getString("authURL").trim())
                    p.b(jsonObject.getString("authURL").trim())
                    p.d(jsonObject.getString("expireDate").trim())
                    p.d(jsonObject.getString("ipv6").toBoolean())
                    // toBoolean returns true only for "true", ignoring case, and the result is
                    // negated; for example, "udp_relay":"true" passes false.
                    p.c(!jsonObject.getString("udp_relay").toBoolean())
                    p.m(jsonObject.getString("profileName"))

                    showStatus("VPN Setting Fetched!")
                    connectButton.setText(R.string.connect);

                    try {
                        ProfileManager.c(p)
                        configFresh = true
                        fetchTime = (System.currentTimeMillis() / 1000).toInt()
                        // Saving the time here is what lets connect and the early return above
                        // treat the config as fresh for the next five minutes.
                        AppPrefs.instance.putLong("configUpdatedTime", System.currentTimeMillis() / 1000)
                        Core.switchProfile(1)
                        DirectBoot.update()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } else {
                    showStatus("Could not take the remote config")
                    connectButton.setText(R.string.connect);
                }
            }
        })
    }

    /**
     * On M and later, only an active network with a Wi-Fi, cellular or Ethernet transport counts,
     * and no active network gives null capabilities and so false. Earlier versions accept only the
     * Wi-Fi or mobile network types.
     */
    fun isNetworkAvailable(): Boolean {
        val conn = App.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (conn == null) return false
            val cap = conn.getNetworkCapabilities(conn.activeNetwork)
            return (cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    || cap?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                    || cap?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)

        } else {
            if (conn == null) return false
            val netInfo: NetworkInfo? = conn.activeNetworkInfo
            return netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE
        }
    }
    }
