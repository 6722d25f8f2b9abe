package com.example.kayaliott.api

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs a callback-style call and waits (15 s at most) for the value it calls back with. */
fun <T> awaitCallback(call: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var value: T? = null
    call { value = it; latch.countDown() }
    check(latch.await(15, TimeUnit.SECONDS)) { "no callback within 15 s" }
    @Suppress("UNCHECKED_CAST")
    return value as T
}
