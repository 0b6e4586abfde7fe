package com.evsabex.timing

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * TCP relay of the aligned stream bytes: listens on [PORT] of this machine and sends every
 * published block to each connected client. [onClients] is called when a client comes or goes.
 */
class RelayServer(private val onClients: () -> Unit) {
    val port = PORT
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
    private val clients = CopyOnWriteArrayList<Socket>()

    val clientCount: Int get() = clients.size

    init {
        thread(name = "exvi-relay", isDaemon = true) {
            while (!server.isClosed) {
                try {
                    clients.add(server.accept().apply { tcpNoDelay = true })
                    onClients()
                } catch (_: IOException) {
                }
            }
        }
    }

    /** Writes to every client; a client whose write fails is dropped. */
    fun publishStream(b: ByteArray, offset: Int, length: Int) {
        for (c in clients) {
            try {
                c.getOutputStream().write(b, offset, length)
            } catch (_: IOException) {
                clients.remove(c)
                c.close()
                onClients()
            }
        }
    }

    fun stop() {
        server.close()
        clients.forEach { it.close() }
        clients.clear()
    }

    companion object { const val PORT = 50505 }
}
