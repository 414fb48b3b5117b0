package com.dorlalor.cinema

import stubs.StubServer

/** Starts the stand-ins of stubs/ once per test JVM and points the app's setting at them. */
object StandIns {
    val port: Int by lazy { StubServer.start(0).address.port }

    fun use(): Int {
        System.setProperty("enigma.stubHost", "127.0.0.1:$port")
        return port
    }
}
