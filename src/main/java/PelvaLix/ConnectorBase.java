package PelvaLix;

import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBItemHandler;

/**
 * Base of the configuration objects. Each reads its values from a feed, an operation the host
 * runs by name (context.call(feed, item, this)); the item the feed pushes comes back through
 * onItem. In local (test) mode they read a ConnectionConfig and the profile store instead.
 */
public class ConnectorBase implements RSBItemHandler {
    /**
     * The item the feed pushed, or an empty item until it does.
     */
    protected RSBItem item;

    /** The local configuration; null unless built from one. */
    protected ConnectorParams localConfig;
    protected ConnectionConfig selfConfig;

    /** The profile store of the local configuration's data directory; null unless built from one. */
    protected PartnerProfileStore profileStore;

    private boolean hasValue = false;

    /** Reads from feeds; the subclass calls them. */
    public ConnectorBase(RSBContext context) {
        item = context.createItem();
    }

    /** Reads from the local configuration of a partner. */
    public ConnectorBase(ConnectorParams params) {
        localConfig = params;
        profileStore = new PartnerProfileStore(null, null);
        profileStore.setDataDir(params.getDirectory());
    }

    /** Reads from the local configuration of this side. */
    public ConnectorBase(ConnectionConfig config) {
        this((ConnectorParams) config);
        selfConfig = config;
    }

    /** Keeps the item the feed pushed. */
    public void onItem(RSBItem fed) {
        hasValue = true;
        item = fed;
    }

    /** Whether the feed pushed an item. */
    public boolean hasValue() {
        return hasValue;
    }

    /** The item the feed pushed. */
    public RSBItem getValue() {
        return item;
    }
}
