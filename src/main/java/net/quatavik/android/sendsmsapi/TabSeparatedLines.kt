package net.quatavik.android.sendsmsapi

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream

// Reads the whole channel as UTF-8 text and returns it line by line.
private suspend fun readTabSeparatedLines(channel: ByteReadChannel): List<String> {
    val lines = mutableListOf<String>()
    // toInputStream blocks the calling thread until the channel closes; line terminators are
    // dropped from each entry.
    channel.toInputStream().bufferedReader(Charsets.UTF_8).forEachLine { lines.add(it) }
    return lines
}
