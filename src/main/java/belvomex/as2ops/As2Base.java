/*
 * Base for AS2 tasks that hold an RSB context and forward logging and message events to an
 * optional LogSink and an optional As2Events handler. Callers attach these through setLog and
 * setAs2Events before running the task. Each On* hook forwards its message and error text to one
 * As2Events method, and does nothing when no handler is set.
 */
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

    private As2Events events;

    /**
     * Package-visible so the in-situ operations can log it after a receive or send completes.
     */
    String debugInfo;

    void setLog(LogSink logger) {
        this.logger = logger;
    }

    void setAs2Events(As2Events events) {
        this.events = events;
    }

    /**
     * A message goes to the attached sink and also to the context's "log.service", cast to
     * RSBLogService and always logged through logError. Either target is skipped when it is null.
     */
    protected void Log(String message) {

        if (logger != null) {
            logger.Log(message);
        }

        if (context != null)
            ((RSBLogService) (context.getService("log.service"))).logError(message);
    }

    protected void OnBeforePost(OutboundMessage msg, String error) {
        if (events != null) {
            events.sendUploads(msg, error);
        }
    }

    protected void OnSuccessPost(OutboundMessage msg, String error) {
        if (events != null) {
            events.sendReport(msg, error);
        }
    }

    protected void OnFailPost(OutboundMessage msg, String error) {
        if (events != null) {
            events.finishSend(msg, error);
        }
    }

    protected void OnProcessMDN(OutboundMessage msg, String error) {

        if (events != null) {
            events.finishReceive(msg, error);
        }
    }

    protected void OnBeforeParse(InboundMessage msg, String error) {
        if (events != null) {
            events.configureInbound(msg, error);
        }
    }

    @SuppressWarnings({"RedundantThrows"})
    protected void OnAfterParse(InboundMessage msg, String error)
            throws As2Exception {
        if (events != null) {
            events.handleInbound(msg, error);
        }
    }

    @SuppressWarnings({"RedundantThrows"})
    protected void OnAfterMDN(InboundMessage msg, String mdnError, String error)
            throws As2Exception {
        if (events != null) {
            events.handleOutbound(msg, mdnError, error);
        }
    }
}
