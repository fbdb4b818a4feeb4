/*
 * Drives brolog purely through SLF4J: one MDC value, then calls with placeholders, a marker, a
 * throwable and fluent key-values.
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

/** An application's side of brolog: it only talks to SLF4J. */
public class Example {
    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger(Example.class);
        MDC.put("user", "alice");
        log.info("order {} placed for {}", 42, "alice");
        // Under the default INFO threshold this call and the trace below print nothing.
        log.debug(MarkerFactory.getMarker("AUDIT"), "checking stock for {}", 42);
        log.trace("dropped unless brolog.level=trace");
        log.info("payment failed", new IllegalStateException("card declined"));
        log.atInfo().addKeyValue("orderId", 42).log("order shipped");
    }
}
