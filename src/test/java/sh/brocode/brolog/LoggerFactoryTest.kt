/*
 * Checks brolog end to end, first through SLF4J's own LoggerFactory with System.out redirected to
 * a buffer, then through BroLoggerFactory directly with brolog.level set. Each test restores the
 * global output or property in finally, so later tests run with the defaults.
 */
package sh.brocode.brolog

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.slf4j.MDC

class LoggerFactoryTest {

    @Test
    fun `SLF4J finds brolog and its entries reach standard output`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            val log = LoggerFactory.getLogger("app")
            MDC.put("request", "r-1")
            log.info("hello {}", "world")
            // brolog.level is unset here, so the INFO default drops this line.
            log.debug("hidden")
        } finally {
            System.setOut(stdout)
            MDC.clear()
        }
        val printed = out.toString()
        assertTrue(printed.contains("INFO app - hello world mdc={request=r-1}"), printed)
        assertFalse(printed.contains("hidden"), printed)
    }

    @Test
    fun `factory takes the threshold from brolog level and keeps one logger per name`() {
        // Set before getLogger, since the factory reads the property only when a name is first
        // requested.
        System.setProperty("brolog.level", "debug")
        try {
            val factory = BroLoggerFactory()
            val log = factory.getLogger("x")
            assertTrue(log.isDebugEnabled)
            assertFalse(log.isTraceEnabled)
            assertSame(log, factory.getLogger("x"))
        } finally {
            System.clearProperty("brolog.level")
        }
    }
}
