/*
 * Each method fails or blocks the calling thread in its own way: a thrown exception, a sleep of
 * twice the watchdog's default timeout, an endless busy loop, or a lock cycle between two threads.
 */
package xi.evrito.jndcrash.anr

import java.util.concurrent.CountDownLatch

/**
 * Stalls and failures on demand, to try the watchdog and the crash capture.
 */
class ANRTests {

    fun exception() {
        throw IllegalStateException("ANR test exception")
    }

    fun sleep() {
        Thread.sleep(ANRWatchDog.DEFAULT_ANR_TIMEOUT * 2)
    }

    fun infiniteLoop() {
        @Suppress("ControlFlowWithEmptyBody")
        while (true) {
        }
    }

    fun deadLock() {
        val first = Any()
        val second = Any()
        val secondTaken = CountDownLatch(1)
        synchronized(first) {
            Thread {
                synchronized(second) {
                    secondTaken.countDown()
                    synchronized(first) {
                    }
                }
            }.start()
            // Waits until the other thread holds second. After that both threads are sure to block
            // for good: this one on second, that one on first.
            secondTaken.await()
            synchronized(second) {
            }
        }
    }
}
