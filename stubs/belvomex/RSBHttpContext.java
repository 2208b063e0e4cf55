// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

/** The HTTP request and response of a served call (javax.servlet types). */
public class RSBHttpContext {
    private final Object request;
    private final Object response;

    public RSBHttpContext(Object request, Object response) {
        this.request = request;
        this.response = response;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }
}
