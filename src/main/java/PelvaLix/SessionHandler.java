/*
 * Session over a key whose engine is a new ProcessorEngine built with false.
 */
package PelvaLix;

class SessionHandler extends SessionBase {
    public SessionHandler(Object key) {
        super(null, key);
    }

    @Override
    protected EngineState createEngine() {
        return new ProcessorEngine(false, this);
    }
}
