// The start: boots the app on Robolectric as a phone does and keeps it running until stopped.
// Standard input takes lines `sms <number> <text>`, delivered as received SMS on slot 0.
// SIM2=1 in the environment puts a second SIM in slot 1.
package net.quatavik.android.sendsmsapi.host

import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out // logcat
        val phone = Phone().boot(secondSim = System.getenv("SIM2") == "1")
        val lines = LinkedBlockingQueue<String>()
        Thread({ generateSequence(::readLine).forEach { lines.put(it) } }, "stdin").apply { isDaemon = true }.start()
        phone.launch()
        println("Phone started: MainActivity launched; type `sms <number> <text>` to receive an SMS")
        while (true) {
            phone.turn()
            while (true) {
                val line = lines.poll() ?: break
                val words = line.trim().split(Regex("\\s+"), limit = 3)
                if (words.size >= 2 && words[0] == "sms") {
                    phone.receiveSms(words[1], words.getOrElse(2) { "" })
                } else if (line.isNotBlank()) {
                    println("unknown command: $line (expected: sms <number> <text>)")
                }
            }
            Thread.sleep(50)
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(PhoneHost::class.java)
    result.failures.forEach { println(it.trace) }
}
