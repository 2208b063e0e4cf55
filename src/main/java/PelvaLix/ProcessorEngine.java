package PelvaLix;

/**
 * The engine of a parse session: it splits the body and hands each part to the session. A strict
 * engine fails when the body ends without its closing boundary.
 */
class ProcessorEngine extends EngineState {
    private boolean strict = false;
    private SessionBase session = null;

    ProcessorEngine(boolean strict, SessionBase session) {
        this.strict = strict;
        this.session = session;
    }

    @Override
    public void parse(byte[] body, String boundary) throws AS2Exception {
        super.parse(body, boundary);
        if (strict && !closed) {
            throw new AS2Exception(447, "The multipart message ends without its closing boundary.");
        }
    }

    @Override
    protected void onPart(byte[] part) throws AS2Exception {
        session.addPart(part);
    }
}
