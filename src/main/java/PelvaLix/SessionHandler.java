package PelvaLix;

class SessionHandler extends SessionBase {
    /**
     * Passes null as the first base argument; engines are created with false.
     */
    public SessionHandler(Object connection) {
        super(null, connection);
    }

    @Override
    protected EngineState createEngine() {
        return new ProcessorEngine(false, this);
    }
}
