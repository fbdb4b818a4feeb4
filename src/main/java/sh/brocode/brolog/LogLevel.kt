package sh.brocode.brolog

/**
 * Levels in ascending order of severity. A threshold enables its own level and every level
 * above it, so INFO enables info, warn and error.
 */
enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR;

    /**
     * Compares declaration order, so reordering the constants changes what each threshold enables.
     */
    val traceEnabled get() = this <= TRACE
    val debugEnabled get() = this <= DEBUG
    val infoEnabled get() = this <= INFO
    val warnEnabled get() = this <= WARN
    val errorEnabled get() = this <= ERROR
}
