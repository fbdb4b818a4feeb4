/*
 * Adapts SLF4J logging calls into LogEntry values and passes each one to the abstract write method
 * that subclasses supply. Every level method first checks the flags of the LogLevel fixed at
 * construction and returns early when that level is off. When the level is on, it picks one of
 * several createEntry overloads depending on whether the call has a plain message, format
 * arguments, a throwable or a marker. Each overload copies the caller's MDC, stamps the time and
 * resolves any throwable into stack-trace text. The log(LoggingEvent) path serves fluent-API
 * events and reuses the same flags and entry builder.
 */
package sh.brocode.brolog

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker
import org.slf4j.event.Level
import org.slf4j.event.LoggingEvent
import org.slf4j.helpers.MessageFormatter
import org.slf4j.spi.LoggingEventAware
import sh.brocode.brolog.LogLevel.DEBUG
import sh.brocode.brolog.LogLevel.ERROR
import sh.brocode.brolog.LogLevel.INFO
import sh.brocode.brolog.LogLevel.TRACE
import sh.brocode.brolog.LogLevel.WARN

/**
 * The name is stored as the logger field of every entry, and logLevel alone decides which calls
 * reach write; neither can change after construction.
 */
abstract class BroLogger(private val name: String, private val logLevel: LogLevel) : Logger, LoggingEventAware {

    override fun getName() = name

    /**
     * Each isXxxEnabled reads one flag of logLevel, and every printing method tests it before
     * building anything, so a disabled call never reads the MDC, formats arguments or prints a
     * stack trace.
     */
    override fun isTraceEnabled() = logLevel.traceEnabled
    /**
     * A bare message is stored verbatim without going through MessageFormatter, so a literal "{}"
     * in msg stays in the output unchanged.
     */
    override fun trace(msg: String) {
        if (logLevel.traceEnabled) write(createEntry(msg, TRACE))
    }

    /**
     * The single argument is wrapped in a one-element array so that every format call shares the
     * array-based createEntry overload.
     */
    override fun trace(format: String, arg: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, arrayOf(arg)))
    }

    override fun trace(format: String, arg1: Any?, arg2: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, arrayOf(arg1, arg2)))
    }

    /**
     * The vararg array is forwarded as is; if its last element is a Throwable, MessageFormatter
     * reports it as the entry's throwable instead of substituting it into the text.
     */
    override fun trace(format: String, vararg argArray: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, argArray))
    }

    /**
     * The message is kept verbatim and t, when not null, becomes the entry's stack-trace text.
     */
    override fun trace(msg: String, t: Throwable?) {
        if (isTraceEnabled)
            write(createEntry(msg, TRACE, t))
    }

    override fun isDebugEnabled() = logLevel.debugEnabled
    override fun debug(msg: String) {
        if (isDebugEnabled)
            write(createEntry(msg, DEBUG))
    }

    override fun debug(format: String, arg: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, arrayOf(arg)))
    }

    override fun debug(format: String, arg1: Any?, arg2: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, arrayOf(arg1, arg2)))
    }

    override fun debug(format: String, vararg argArray: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, argArray))
    }

    override fun debug(msg: String, t: Throwable?) {
        if (isDebugEnabled)
            write(createEntry(msg, DEBUG, t))
    }

    override fun isInfoEnabled() = logLevel.infoEnabled
    override fun info(msg: String) {
        if (isInfoEnabled)
            write(createEntry(msg, INFO))
    }

    override fun info(format: String, arg1: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, arrayOf(arg1)))
    }

    override fun info(format: String, arg1: Any?, arg2: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, arrayOf(arg1, arg2)))
    }

    override fun info(format: String, vararg argArray: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, argArray))
    }

    override fun info(msg: String, t: Throwable?) {
        if (isInfoEnabled)
            write(createEntry(msg, INFO, t))
    }

    override fun isWarnEnabled() = logLevel.warnEnabled
    override fun warn(msg: String) {
        if (isWarnEnabled)
            write(createEntry(msg, WARN))
    }

    override fun warn(format: String, arg1: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, arrayOf(arg1)))
    }

    override fun warn(format: String, arg1: Any?, arg2: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, arrayOf(arg1, arg2)))
    }

    override fun warn(format: String, vararg argArray: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, argArray))
    }

    override fun warn(msg: String, t: Throwable?) {
        if (isWarnEnabled)
            write(createEntry(msg, WARN, t))
    }

    override fun isErrorEnabled() = logLevel.errorEnabled
    override fun error(msg: String) {
        if (isErrorEnabled)
            write(createEntry(msg, ERROR))
    }

    override fun error(format: String, arg1: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, arrayOf(arg1)))
    }

    override fun error(format: String, arg1: Any?, arg2: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, arrayOf(arg1, arg2)))
    }

    override fun error(format: String, vararg argArray: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, argArray))
    }

    override fun error(msg: String, t: Throwable?) {
        if (isErrorEnabled)
            write(createEntry(msg, ERROR, t))
    }

    /**
     * Receives only entries whose level already passed the enabled check; the MDC snapshot inside
     * was taken on the calling thread before this call.
     */
    protected abstract fun write(entry: LogEntry)

    /**
     * The marker plays no part in the enabled decision; marker overloads use the same level flag
     * and only record marker names in the entry.
     */
    override fun isTraceEnabled(marker: Marker) = isTraceEnabled

    /**
     * The marker is turned into a set of names by toSet, covering the marker itself and its direct
     * references.
     */
    override fun trace(marker: Marker, msg: String) {
        if (logLevel.traceEnabled)
            write(createEntry(msg, TRACE, marker))
    }

    override fun trace(marker: Marker, format: String, arg: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, arrayOf(arg), marker))
    }

    override fun trace(marker: Marker, format: String, arg1: Any?, arg2: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, arrayOf(arg1, arg2), marker))
    }

    override fun trace(marker: Marker, format: String, vararg argArray: Any?) {
        if (isTraceEnabled)
            write(createEntry(format, TRACE, argArray, marker))
    }

    override fun trace(marker: Marker, msg: String, t: Throwable?) {
        if (isTraceEnabled)
            write(createEntry(msg, TRACE, t, marker))
    }

    override fun isDebugEnabled(marker: Marker) = isDebugEnabled

    override fun debug(marker: Marker, msg: String) {
        if (isDebugEnabled)
            write(createEntry(msg, DEBUG, marker))
    }

    override fun debug(marker: Marker, format: String, arg: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, arrayOf(arg), marker))
    }

    override fun debug(marker: Marker, format: String, arg1: Any?, arg2: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, arrayOf(arg1, arg2), marker))
    }

    override fun debug(marker: Marker, format: String, vararg arguments: Any?) {
        if (isDebugEnabled)
            write(createEntry(format, DEBUG, arguments, marker))
    }

    override fun debug(marker: Marker, msg: String, t: Throwable?) {
        if (isDebugEnabled)
            write(createEntry(msg, DEBUG, t, marker))
    }

    override fun isInfoEnabled(marker: Marker) = isInfoEnabled

    override fun info(marker: Marker, msg: String) {
        if (isInfoEnabled)
            write(createEntry(msg, INFO, marker))
    }

    override fun info(marker: Marker, format: String, arg: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, arrayOf(arg), marker))
    }

    override fun info(marker: Marker, format: String, arg1: Any?, arg2: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, arrayOf(arg1, arg2), marker))
    }

    override fun info(marker: Marker, format: String, vararg arguments: Any?) {
        if (isInfoEnabled)
            write(createEntry(format, INFO, arguments, marker))
    }

    override fun info(marker: Marker, msg: String, t: Throwable?) {
        if (isInfoEnabled)
            write(createEntry(msg, INFO, t, marker))
    }

    override fun isWarnEnabled(marker: Marker) = isWarnEnabled

    override fun warn(marker: Marker, msg: String) {
        if (isWarnEnabled)
            write(createEntry(msg, WARN, marker))
    }

    override fun warn(marker: Marker, format: String, arg: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, arrayOf(arg), marker))
    }

    override fun warn(marker: Marker, format: String, arg1: Any?, arg2: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, arrayOf(arg1, arg2), marker))
    }

    override fun warn(marker: Marker, format: String, vararg arguments: Any?) {
        if (isWarnEnabled)
            write(createEntry(format, WARN, arguments, marker))
    }

    override fun warn(marker: Marker, msg: String, t: Throwable?) {
        if (isWarnEnabled)
            write(createEntry(msg, WARN, t, marker))
    }

    override fun isErrorEnabled(marker: Marker) = isErrorEnabled

    override fun error(marker: Marker, msg: String) {
        if (isErrorEnabled)
            write(createEntry(msg, ERROR, marker))
    }

    override fun error(marker: Marker, format: String, arg: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, arrayOf(arg), marker))
    }

    override fun error(marker: Marker, format: String, arg1: Any?, arg2: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, arrayOf(arg1, arg2), marker))
    }

    override fun error(marker: Marker, format: String, vararg arguments: Any?) {
        if (isErrorEnabled)
            write(createEntry(format, ERROR, arguments, marker))
    }

    override fun error(marker: Marker, msg: String, t: Throwable?) {
        if (isErrorEnabled)
            write(createEntry(msg, ERROR, t, marker))
    }

    /**
     * Handles events from the fluent API, which arrive with their own level, arguments, markers,
     * key-value pairs and timestamp.
     */
    override fun log(event: LoggingEvent) {
        // Because && binds tighter than ||, each line pairs one event level with its flag; for
        // example a DEBUG event with debug disabled matches no line and yields false.
        val enabled = event.level == Level.TRACE && isTraceEnabled ||
            event.level == Level.DEBUG && isDebugEnabled ||
            event.level == Level.INFO && isInfoEnabled ||
            event.level == Level.WARN && isWarnEnabled ||
            event.level == Level.ERROR && isErrorEnabled
        if (enabled)
            write(createEntry(event))
    }

    /**
     * Used by the plain-message overloads: no formatting, no throwable and no key-value pairs,
     * with the timestamp taken from Instant.now in ISO-8601 UTC form.
     */
    private fun createEntry(msg: String, level: LogLevel, marker: Marker? = null) = LogEntry(
        mdc = MDC.getCopyOfContextMap(),
        timestamp = Instant.now().toString(),
        logger = name,
        message = msg,
        marker = marker?.let { toSet(it) },
        level = level,
        errorMessage = null
    )

    // Collects the marker's own name together with the names of all markers it references.
    private fun toSet(marker: Marker): Set<String> =
        if (!marker.hasReferences()) setOf(marker.name) else {
            // Only direct references are named and their own references are not walked; for
            // example, marker A referencing B and C gives {B, C, A}.
            marker.iterator().asSequence()
                .map(Marker::getName)
                .toSet() + marker.name
        }

    /**
     * Unlike the other builders, the time comes from the event's epoch-millisecond timestamp
     * rather than from when the entry is built.
     */
    private fun createEntry(loggingEvent: LoggingEvent): LogEntry {
        val mdc = MDC.getCopyOfContextMap()
        // arrayFormat substitutes the arguments into the message and separates a trailing
        // Throwable argument from them.
        val formattedMessage = MessageFormatter.arrayFormat(loggingEvent.message, loggingEvent.argumentArray)
        // A throwable found among the arguments takes precedence over the one set directly on the
        // event.
        val throwable = formattedMessage.throwable ?: loggingEvent.throwable
        val errorMessage = throwable?.formatException()
        // A null formatted message becomes an empty string. All markers are flattened into one set
        // of names, with duplicates merged. Key-value pairs become a map of strings, in which a
        // later pair with a repeated key overwrites an earlier one.
        return LogEntry(
            mdc = mdc,
            timestamp = Instant.ofEpochMilli(loggingEvent.timeStamp).toString(),
            logger = name,
            message = formattedMessage.message ?: "",
            marker = loggingEvent.markers?.flatMap { toSet(it) }?.toSet(),
            level = toLevel(loggingEvent.level),
            errorMessage = errorMessage,
            keyValues = loggingEvent.keyValuePairs?.associate { it.key to it.value.toString() }
        )
    }

    /**
     * Maps SLF4J's Level one-to-one onto LogLevel; the when has no else branch, so it must list
     * every Level constant to compile.
     */
    private fun toLevel(level: Level): LogLevel = when (level) {
        Level.ERROR -> LogLevel.ERROR
        Level.WARN -> LogLevel.WARN
        Level.INFO -> LogLevel.INFO
        Level.DEBUG -> LogLevel.DEBUG
        Level.TRACE -> LogLevel.TRACE
    }

    /**
     * For example, format "id {} failed" with arguments [42, ex] gives the message "id 42 failed"
     * and ex's stack trace as errorMessage; with no trailing Throwable, errorMessage stays null.
     */
    private fun createEntry(format: String, level: LogLevel, argArray: Array<out Any?>, marker: Marker? = null): LogEntry {
        val mdc = MDC.getCopyOfContextMap()
        val formattedMessage = MessageFormatter.arrayFormat(format, argArray)
        val errorMessage = formattedMessage.throwable?.formatException()
        return LogEntry(
            mdc = mdc,
            timestamp = Instant.now().toString(),
            logger = name,
            message = formattedMessage.message,
            marker = marker?.let { toSet(it) },
            level = level,
            errorMessage = errorMessage
        )
    }

    /**
     * The message is not formatted; a null throwable leaves errorMessage null, so an entry with an
     * error field always comes from a non-null throwable.
     */
    private fun createEntry(msg: String, level: LogLevel, throwable: Throwable?, marker: Marker? = null): LogEntry {
        val mdc = MDC.getCopyOfContextMap()
        val errorMessage = throwable?.formatException()
        return LogEntry(
            mdc = mdc,
            timestamp = Instant.now().toString(),
            logger = name,
            message = msg,
            marker = marker?.let { toSet(it) },
            level = level,
            errorMessage = errorMessage
        )
    }

    /**
     * Captures the full printStackTrace output, including any causes and suppressed exceptions, as
     * one string instead of sending it to a console stream.
     */
    private fun Throwable.formatException(): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Bytes are written in UTF-8 and decoded again with UTF-8 on the next line, so non-ASCII
        // text in exception messages survives the round trip unchanged.
        printStackTrace(PrintStream(byteArrayOutputStream, false, StandardCharsets.UTF_8))
        return String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8)
    }
}
