package PelvaLix;

/**
 * Base of the MIME processors. It holds the context object the processor was created with, and
 * the hooks the processor calls while it works: pollEvents between chunks and finishProcessing
 * at the end. On a server there are no events to pump, so both do nothing.
 */
class ProcessorBase {
    protected Object processorContext = null;

    ProcessorBase(Object context) {
        processorContext = context;
    }

    /**
     * Called after each chunk of input.
     */
    protected void pollEvents(int timeout) {
    }

    /**
     * Called once all layers have been finished.
     */
    protected void finishProcessing() {
    }
}
