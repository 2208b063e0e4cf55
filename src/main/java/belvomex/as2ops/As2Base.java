package belvomex.as2ops;

import PelvaLix.As2Exception;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;

import belvomex.RSBContext;
import belvomex.RSBLogService;

/**
 * Base class for AS2 operations, forwarding log messages and AS2 events to the registered handlers.
 */
public abstract class As2Base {

    protected RSBContext context;
    protected int status = -1;

    private LogSink logger;

    private OptionWriter events;

    String target;

    void setLog(LogSink logger) {
        this.logger = logger;
    }

    void setAs2Events(OptionWriter events) {
        this.events = events;
    }

    protected void Log(String something) {

        if (logger != null) {
            logger.Log(something);
        }

        if (context != null)
            ((RSBLogService) (context.getService("log.service"))).logError(something);
    }

    protected void OnBeforePost(OutboundMessage msg, String something) {
        if (events != null) {
            events.sendUploads(msg, something);
        }
    }

    protected void OnSuccessPost(OutboundMessage msg, String something) {
        if (events != null) {
            events.sendReport(msg, something);
        }
    }

    protected void OnFailPost(OutboundMessage msg, String something) {
        if (events != null) {
            events.finishSend(msg, something);
        }
    }

    protected void OnProcessMDN(OutboundMessage msg, String something) {

        if (events != null) {
            events.finishReceive(msg, something);
        }
    }

    protected void OnBeforeParse(InboundMessage msg, String something) {
        if (events != null) {
            events.configureInbound(msg, something);
        }
    }

    @SuppressWarnings({"RedundantThrows"})
    protected void OnAfterParse(InboundMessage msg, String something)
            throws As2Exception {
        if (events != null) {
            events.handleInbound(msg, something);
        }
    }

    @SuppressWarnings({"RedundantThrows"})
    protected void OnAfterMDN(InboundMessage msg, String value, String value2)
            throws As2Exception {
        if (events != null) {
            events.handleOutbound(msg, value, value2);
        }
    }
}
