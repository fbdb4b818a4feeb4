/*
 * Tests BroLogger through Collecting, a subclass that keeps each LogEntry in call order instead of
 * printing, so tests can index the entries. Each test builds its own Collecting at a chosen
 * threshold, makes SLF4J calls, then checks what was stored. MDC is per-thread state that outlives
 * a test, so clearMdc empties it after each one.
 */
package sh.brocode.brolog

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC
import org.slf4j.helpers.BasicMarkerFactory

class BroLoggerTest {

    private class Collecting(level: LogLevel) : BroLogger("test", level) {
        val entries = mutableListOf<LogEntry>()
        override fun write(entry: LogEntry) {
            entries += entry
        }
    }

    private val markers = BasicMarkerFactory()

    @AfterEach
    fun clearMdc() = MDC.clear()

    @Test
    fun `each classic call keeps its own level`() {
        val log = Collecting(LogLevel.TRACE)
        log.trace("t")
        log.debug("d")
        log.info("i")
        log.warn("w")
        log.error("e")
        // A TRACE threshold enables all five levels, and values() lists them in declaration order,
        // matching the calls above.
        assertEquals(LogLevel.values().toList(), log.entries.map { it.level })
    }

    @Test
    fun `threshold drops lower levels on classic, marker and event paths`() {
        val log = Collecting(LogLevel.WARN)
        val marker = markers.getMarker("M")
        // All three are below WARN, one per path (classic with an argument, marker, and fluent
        // event), and none may reach write.
        log.info("classic {}", 1)
        log.debug(marker, "marker")
        log.atInfo().log("event")
        log.warn("kept")
        log.error(marker, "kept")
        log.atWarn().log("kept")
        assertEquals(listOf("kept", "kept", "kept"), log.entries.map { it.message })
        assertEquals(listOf(LogLevel.WARN, LogLevel.ERROR, LogLevel.WARN), log.entries.map { it.level })
    }

    @Test
    fun `arguments fill placeholders and an unconsumed trailing throwable becomes errorMessage`() {
        val log = Collecting(LogLevel.INFO)
        log.info("a {} b {}", 1, 2)
        // The throwable follows the argument that fills the only placeholder, so it is rendered as
        // errorMessage rather than formatted.
        log.info("failed {}", "id", IllegalStateException("boom"))
        assertEquals("a 1 b 2", log.entries[0].message)
        assertNull(log.entries[0].errorMessage)
        assertEquals("failed id", log.entries[1].message)
        assertTrue(log.entries[1].errorMessage!!.startsWith("java.lang.IllegalStateException: boom"))
    }

    @Test
    fun `message with throwable stays literal and a null throwable leaves errorMessage null`() {
        val log = Collecting(LogLevel.INFO)
        // A lone Throwable after the message picks the throwable overload, so the {} stays
        // unfilled.
        log.info("x {}", RuntimeException("r"))
        // The cast picks the same overload with null, giving no stack trace and still no
        // formatting.
        log.info("y {}", null as Throwable?)
        assertEquals("x {}", log.entries[0].message)
        assertTrue(log.entries[0].errorMessage!!.contains("RuntimeException: r"))
        assertEquals("y {}", log.entries[1].message)
        assertNull(log.entries[1].errorMessage)
    }

    @Test
    fun `event path takes key-values, markers, and a throwable argument over the cause`() {
        val log = Collecting(LogLevel.INFO)
        // Both a cause and a trailing throwable argument are given; the argument wins, and 42 is
        // stored as the string 42.
        log.atInfo()
            .addMarker(markers.getMarker("EV"))
            .addKeyValue("orderId", 42)
            .setCause(RuntimeException("cause"))
            .log("order {}", 7, IllegalArgumentException("argument"))
        // Without a throwable argument, setCause alone supplies errorMessage.
        log.atError().setCause(RuntimeException("only cause")).log("plain")
        val entry = log.entries[0]
        assertEquals("order 7", entry.message)
        assertEquals(mapOf("orderId" to "42"), entry.keyValues)
        assertEquals(setOf("EV"), entry.marker)
        assertTrue(entry.errorMessage!!.startsWith("java.lang.IllegalArgumentException: argument"))
        assertEquals(LogLevel.ERROR, log.entries[1].level)
        assertTrue(log.entries[1].errorMessage!!.startsWith("java.lang.RuntimeException: only cause"))
    }

    @Test
    fun `a marker that references another gives both names`() {
        val log = Collecting(LogLevel.INFO)
        val parent = markers.getDetachedMarker("PARENT")
        parent.add(markers.getMarker("CHILD"))
        log.info(parent, "m")
        log.warn(markers.getMarker("ALONE"), "m {}", 1)
        // Names from referenced markers join the parent's name in one set.
        assertEquals(setOf("PARENT", "CHILD"), log.entries[0].marker)
        assertEquals(setOf("ALONE"), log.entries[1].marker)
    }

    @Test
    fun `each entry holds the MDC at log time`() {
        val log = Collecting(LogLevel.INFO)
        MDC.put("user", "alice")
        log.info("a")
        log.atInfo().log("b")
        // Changing MDC after logging leaves both entries at alice, so each holds its own copy.
        MDC.put("user", "bob")
        assertEquals(mapOf("user" to "alice"), log.entries[0].mdc)
        assertEquals(mapOf("user" to "alice"), log.entries[1].mdc)
    }
}
