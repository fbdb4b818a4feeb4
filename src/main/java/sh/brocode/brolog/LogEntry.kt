package sh.brocode.brolog

/**
 * One logging call as BroLogger hands it to write. mdc is the calling thread's MDC at log time,
 * marker the names of the markers given, errorMessage the rendered stack trace.
 */
data class LogEntry(
    val mdc: Map<String, String>?,
    val timestamp: String,
    val logger: String,
    val message: String,
    val marker: Set<String>?,
    val level: LogLevel,
    val errorMessage: String?,
    val keyValues: Map<String, String>? = null
)
