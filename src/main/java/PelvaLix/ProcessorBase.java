package PelvaLix;

/**
 * Base of the MIME processors: the hooks the processor calls while it works, pollEvents between
 * chunks and finishProcessing at the end. On a server there are no events to pump, so both do nothing.
 */
class ProcessorBase {
    ProcessorBase(Object key) {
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
