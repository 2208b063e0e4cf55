// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

/** Receives each item that an operation run by RSBContext.call pushes. */
public interface RSBItemHandler {
    void onItem(RSBItem item);
}
