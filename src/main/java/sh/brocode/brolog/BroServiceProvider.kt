package sh.brocode.brolog

import org.slf4j.ILoggerFactory
import org.slf4j.IMarkerFactory
import org.slf4j.helpers.BasicMDCAdapter
import org.slf4j.helpers.BasicMarkerFactory
import org.slf4j.spi.MDCAdapter
import org.slf4j.spi.SLF4JServiceProvider

/**
 * Found by SLF4J through META-INF/services; hands it brolog's logger factory and slf4j-api's own
 * marker factory and MDC adapter.
 */
class BroServiceProvider : SLF4JServiceProvider {

    private val loggerFactory = BroLoggerFactory()
    private val markerFactory = BasicMarkerFactory()
    private val mdcAdapter = BasicMDCAdapter()

    override fun getLoggerFactory(): ILoggerFactory = loggerFactory
    override fun getMarkerFactory(): IMarkerFactory = markerFactory
    override fun getMDCAdapter(): MDCAdapter = mdcAdapter
    /**
     * SLF4J checks this against its own API version when binding, so it must name a 2.x release.
     */
    override fun getRequestedApiVersion() = "2.0.99"
    /**
     * Nothing to set up: every part is built in the field initialisers.
     */
    override fun initialize() {}
}
