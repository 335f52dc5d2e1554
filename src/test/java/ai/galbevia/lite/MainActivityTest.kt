package ai.galbevia.lite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.BackendServer
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the settings and accounts files that the server reads on each request.
     */
    @get:Rule val folder = TemporaryFolder()
    private var server: HttpServer? = null
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Thirty days ahead, so "ann" is still valid; LocalDate.toString gives yyyy-MM-dd, the form
     * BackendServer parses and the one tvExpired is expected to show.
     */
    private val expiry = LocalDate.now().plusDays(30).toString()

    @Before fun setUp() {
        System.clearProperty("remote.config.url") // the README's BackendServer on this machine, if it runs
        ShadowVpnService.setPrepareResult(null) // the VPN permission was given before
    }

    @After fun tearDown() {
        // The safe calls skip a test that never opened the activity; destroy also frees
        // SingleInstanceActivity's slot.
        controller?.pause()?.stop()?.destroy()
        // canStop is true only for Connecting and Connected, so only a running tunnel is stopped.
        if (BaseService.current.canStop) Core.stopService()
        server?.stop(0)
        // Undoes the byte totals set in trafficShowsRatesAndTotals.
        ShadowTrafficStats.restoreDefaults()
    }

    /** Starts the settings and sign-in server stand-in on a free port, as the README does on 8080. */
    private fun startServer() {
        val settings = folder.newFile("settings.json")
        val accounts = folder.newFile("accounts.csv")
        accounts.writeText("ann,secret,$expiry,vpn.test\nold,secret,2000-01-01,vpn.test\n")
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        server = BackendServer.start(0, settings.toPath(), accounts.toPath())
        val url = "http://127.0.0.1:${server!!.address.port}"
        // Written after start because the URLs need the chosen port; /config reads the file per
        // request, so the late write is still served.
        settings.writeText("""{"vpnSetting": {"port": "8388", "password": "vpn-pw", "encryption": "aes-256-gcm",
            "authURL": "$url/auth", "expireDate": "$url/expire", "ipv6": "true", "udp_relay": "false", "profileName": "Here"}}""")
        System.setProperty("remote.config.url", "$url/config")
    }

    private fun waitFor(done: () -> Boolean) {
        // Gives up after 10 s, naming the status, the button text and the service state.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: " + status() + "|" + text(R.id.btnConnect) + "|" + BaseService.current }
            // Runs the main-thread tasks posted by the fetch thread and by ShadowsocksConnection;
            // the sleep leaves that thread time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Opens MainActivity; the settings fetch that onCreate starts ends before it resumes. */
    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // Only create has run here, so the fetch callback is posted before resume; when no fetch
        // starts, the status never shows the text and the wait ends at once.
        waitFor { status() != "Fetching VPN Settings..." }
        controller!!.start().postCreate(null).resume().visible()
        return controller!!.get()
    }

    private fun <T : View> view(id: Int): T = controller!!.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun status() = text(R.id.txtStatus)

    /**
     * The default waits for the button to leave "Connecting..."; the field checks return at once,
     * and a caller that expects a permission dialog passes its own condition.
     */
    private fun signIn(username: String, password: String, answered: () -> Boolean = { text(R.id.btnConnect) != "Connecting..." }) {
        view<EditText>(R.id.edUsername).setText(username)
        view<EditText>(R.id.edPassword).setText(password)
        view<Button>(R.id.btnConnect).performClick()
        waitFor(answered)
    }

    private fun openSignedIn(answered: () -> Boolean = { text(R.id.btnConnect) != "Connecting..." }) {
        // Granted so sign-in does not stop at the phone permission request tested below.
        shadowOf(App.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        startServer()
        open()
        signIn("ann", "secret", answered)
    }

    @Test fun startShowsSavedLoginAndTweak() {
        AppPrefs.instance.putString("LoginUsername", "ann")
        AppPrefs.instance.putString("LoginPassword", "secret")
        // A stored 2 opens at spinner position 1 and reads back as 1.
        AppPrefs.instance.putLong("tweak", 2)
        open()
        assertEquals("ann", text(R.id.edUsername))
        assertEquals("secret", text(R.id.edPassword))
        assertEquals(1, view<Spinner>(R.id.tweak).selectedItemPosition)
        assertEquals(1L, AppPrefs.instance.getLong("tweak", 0))
        assertEquals("Connect", text(R.id.btnConnect))
        assertEquals(View.GONE, view<View>(R.id.connectionState).visibility)
    }

    @Test fun backAtTaskRootGoesHome() {
        val activity = open()
        // Back returns true and starts the home screen instead of finishing, so the activity stays
        // alive.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test fun openFetchesSettingsIntoProfile1OnceIn5Minutes() {
        startServer()
        open()
        assertEquals("VPN Setting Fetched!", status())
        val profile = ProfileManager.getProfile(1)!!
        // The settings give the port as the string "8388"; the profile holds the number 8388.
        assertEquals(8388, profile.port)
        assertEquals("aes-256-gcm", profile.method)
        assertTrue(profile.authUrl.endsWith("/auth") && profile.expiryUrl.endsWith("/expire"))
        assertEquals("Here", profile.name)
        // Destroyed first, or SingleInstanceActivity would finish the second activity; the server
        // is stopped too.
        controller!!.pause().stop().destroy()
        server!!.stop(0)
        open()
        // An empty status proves no fetch ran: with the server stopped, a fetch would show "Could
        // not take the remote config".
        assertEquals("", status())
    }

    @Test fun openWithoutServerCannotTakeSettings() {
        System.setProperty("remote.config.url", "http://127.0.0.1:1/config")
        open()
        assertEquals("Could not take the remote config", status())
    }

    @Test fun signInConnectsShowsExpiryAndDisconnectStops() {
        shadowOf(App.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        startServer()
        open()
        // Position 1 is saved as tweak 1 and sets the profile's network to "Tweak".
        view<Spinner>(R.id.tweak).setSelection(1)
        signIn("ann", "secret")
        assertEquals(1L, AppPrefs.instance.getLong("tweak", 0))
        assertEquals("Tweak", ProfileManager.getProfile(1)!!.network)
        assertEquals("Disconnect", text(R.id.btnConnect))
        assertEquals("Connected", status())
        // The host comes from the auth reply "correct,vpn.test".
        assertEquals("vpn.test", ProfileManager.getProfile(1)!!.host)
        assertFalse(view<View>(R.id.edUsername).isEnabled)
        assertEquals(View.VISIBLE, view<View>(R.id.connectionState).visibility)
        // The expiry comes from /expire in a later request, so it is awaited.
        waitFor { text(R.id.tvExpired) == expiry }

        view<Button>(R.id.btnConnect).performClick()
        // Stopping posts Stopping and Stopped through the Handler; idle delivers them.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connect", text(R.id.btnConnect))
        assertEquals("", status())
        assertTrue(view<View>(R.id.edUsername).isEnabled)
        assertEquals(View.GONE, view<View>(R.id.connectionState).visibility)
    }

    @Test fun refusedSignInsAndFieldChecks() {
        shadowOf(App.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        startServer()
        open()
        // The server answers an unknown or empty user with "Wrong username or password", so the
        // three field messages must come from checks in the activity.
        for ((user, password, message) in listOf(
            Triple("ann", "wrong", "Wrong username or password"),
            Triple("old", "secret", "Account expired"),
            Triple("", "", "Please enter username and password"),
            Triple("", "secret", "Please enter username"),
            Triple("ann", "", "Please enter password"))) {
            signIn(user, password)
            assertEquals(message, status())
            assertEquals("Connect", text(R.id.btnConnect))
        }
        val network = App.app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with nothing in them make the active network count as unavailable, so no
        // tunnel starts.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance())
        signIn("ann", "secret")
        assertEquals("Network is not available, please check!", status())
        assertEquals(BaseService.State.Idle, BaseService.current)
    }

    @Test fun phonePermissionAskedAndGrantFetchesSettings() {
        startServer()
        val activity = open()
        // A zero update time makes the settings look stale, so granting the permission starts a
        // new fetch.
        AppPrefs.instance.putLong("configUpdatedTime", 0)
        signIn("ann", "secret")
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(App.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The result is delivered by hand because Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Fetching VPN Settings...", status())
        waitFor { status() == "VPN Setting Fetched!" }
    }

    @Test fun trafficShowsRatesAndTotals() {
        ShadowTrafficStats.setTotalRxBytes(1000)
        ShadowTrafficStats.setTotalTxBytes(1000)
        // Sign-in starts the tunnel, which records 1000 bytes each way as its starting totals.
        openSignedIn()
        ShadowTrafficStats.setTotalRxBytes(1000 + 3000)
        ShadowTrafficStats.setTotalTxBytes(1000 + 500)
        // With the poll falling after 500 ms, rx grows 3000 bytes: 3000*1000/500 = 6000 B/s and
        // 3000 in total; tx grows 500: 1000 B/s and 500 in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val app = App.app
        assertEquals("↓" + Formatter.formatFileSize(app, 6000), text(R.id.rxRate))
        assertEquals(Formatter.formatFileSize(app, 3000) + "↓", text(R.id.rxTotal))
        assertEquals("↑" + Formatter.formatFileSize(app, 1000), text(R.id.txRate))
        assertEquals(Formatter.formatFileSize(app, 500) + "↑", text(R.id.txTotal))
    }

    @Test fun refusedVpnPermissionShowsMessage() {
        // A non-null prepare intent means the VPN permission has to be asked for, so Connect opens
        // that activity and waits.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        openSignedIn { shadowOf(controller!!.get()).peekNextStartedActivityForResult() != null }
        val activity = controller!!.get()
        // A result code of 0 is RESULT_CANCELED, which the activity treats as a refusal.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 0, null)
        assertEquals("VPN permission denied", status())
        assertEquals("Connect", text(R.id.btnConnect))
    }

    @Test fun serviceModeChangeReconnectsWithServiceState() {
        openSignedIn()
        // Cleared so that the later "Connected" can only come from the reconnect.
        controller!!.get().showStatus("")
        // Each change tells DataStore's listeners; switching away and back makes the activity
        // reconnect and get the tunnel's state again.
        DataStore.serviceMode = "proxy"
        DataStore.serviceMode = "vpn"
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connected", status())
        controller!!.pause().stop().destroy()
        open()
        // The tunnel outlives the activity, so a new one opens already connected.
        assertEquals("Disconnect", text(R.id.btnConnect))
    }
}
