package sh.brocode.brolog

/**
 * Prints each entry to standard output: one line with timestamp, level, logger and message, then
 * markers, MDC and key-values where set; a stack trace, if any, follows on the next lines.
 */
class ConsoleLogger(name: String, logLevel: LogLevel) : BroLogger(name, logLevel) {

    override fun write(entry: LogEntry) {
        val line = StringBuilder("${entry.timestamp} ${entry.level} ${entry.logger} - ${entry.message}")
        entry.marker?.let { line.append(" markers=").append(it) }
        // An empty MDC prints nothing, the same as null.
        entry.mdc?.takeIf { it.isNotEmpty() }?.let { line.append(" mdc=").append(it) }
        entry.keyValues?.takeIf { it.isNotEmpty() }?.let { line.append(" kv=").append(it) }
        // trimEnd drops the stack trace's trailing line break, so println adds no blank line.
        entry.errorMessage?.let { line.append(System.lineSeparator()).append(it.trimEnd()) }
        println(line)
    }
}
