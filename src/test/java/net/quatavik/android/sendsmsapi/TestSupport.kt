package net.quatavik.android.sendsmsapi

import android.app.Activity
import android.content.Intent
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.PasswordAuthentication
import java.net.URL
import java.util.Date
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.quatavik.android.sendsmsapi.host.Phone
import net.quatavik.android.sendsmsapi.host.Radio
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** A booted phone; the app's process-wide state (which outlives a Robolectric test) starts anew. */
fun freshPhone(secondSim: Boolean = false): Phone {
    ReflectionHelpers.setStaticField(SmsDatabase::class.java, "instance", null)
    ReflectionHelpers.setStaticField(SmsBroadcastReceiver::class.java, "cachedDb", null)
    ReflectionHelpers.setStaticField(SmsBroadcastReceiver::class.java, "cachedRestartPi", null)
    SmsBroadcastReceiver.last_action_restart = null
    AppLog.shutdown()
    Params.minMsWaitAfterSend = 10
    Params.maxMsWaitAfterSend = 20
    Params.sentIntentMsTimeout = 60_000
    Params.regexValid = null
    Params.pwd = "admin"
    Params.autoRestart = false
    Params.retryDelayMinutes = 0
    Radio.resultCode = Activity.RESULT_OK
    Radio.sent.clear()
    return Phone().boot(secondSim)
}

/** Starts HttpService as the restart paths do and waits for its server. */
fun Phone.startService(): HttpService {
    app.startForegroundService(Intent(app, HttpService::class.java))
    runServices()
    until { get("/healthz", auth = null).first == 200 }
    return service()
}

fun Phone.service(): HttpService = services.getValue(HttpService::class.java.name).get() as HttpService

/** Stops the running services (they are destroyed), so the next test finds port 8080 free. */
fun Phone.stopServices() {
    services.values.forEach { it.get().stopSelf() }
    runServices()
}

/** Turns the phone until [condition] holds. */
fun Phone.until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        turn()
        Thread.sleep(20)
    }
}

/** Runs database work off the main thread, as the app does. */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/** Every SmsOut row of the app's database. */
fun smsOutRows(): List<SmsOut> = io {
    SmsDatabase.getInstance(RuntimeEnvironment.getApplication()).SmsOutDao().getSms(Date(0), Date(System.currentTimeMillis() + 1000))
}

/** A request to the app's server with digest credentials admin:[auth] (none when null): status and body. */
fun get(path: String, auth: String? = "admin", post: String? = null): Pair<Int, String> {
    val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    conn.connectTimeout = 3000
    conn.readTimeout = 10_000
    if (auth != null) conn.setAuthenticator(object : Authenticator() {
        override fun getPasswordAuthentication() = PasswordAuthentication("admin", auth.toCharArray())
    })
    if (post != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(post.toByteArray()) }
    }
    return try {
        val code = conn.responseCode
        code to ((if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: "")
    } catch (e: java.io.IOException) {
        -1 to (e.message ?: "")
    } finally {
        conn.disconnect()
    }
}

/** A test against the running service's server: a fresh phone with HttpService started. */
abstract class ServerTest {
    lateinit var phone: Phone
    lateinit var service: HttpService

    @Before
    fun start() {
        phone = freshPhone()
        service = phone.startService()
    }

    @After
    fun stop() = phone.stopServices()

    /** The JSON of a request that must answer 200. */
    fun json(path: String): JsonElement = get(path).let { assertEquals(it.second, 200, it.first); JsonParser.parseString(it.second) }
}
