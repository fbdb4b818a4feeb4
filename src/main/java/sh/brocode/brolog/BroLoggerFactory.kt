package sh.brocode.brolog

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.ILoggerFactory
import org.slf4j.Logger

/**
 * One ConsoleLogger per name. Its threshold is the system property brolog.level (a LogLevel
 * name, any case) read when the logger is first asked for; unset means INFO.
 */
class BroLoggerFactory : ILoggerFactory {

    private val loggers = ConcurrentHashMap<String, Logger>()

    override fun getLogger(name: String): Logger = loggers.computeIfAbsent(name) {
        // Read once per name, so later changes to brolog.level leave existing loggers alone; an
        // unknown level name makes valueOf throw.
        val level = System.getProperty("brolog.level")?.let { LogLevel.valueOf(it.uppercase()) } ?: LogLevel.INFO
        ConsoleLogger(it, level)
    }
}
