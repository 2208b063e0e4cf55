// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

/** An operation the host runs by name: info() describes it, exec() does the work. */
public interface RSBOperation {
    String info();

    void exec(RSBContext context) throws RSBException;
}
