// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

import java.io.File;

/** The host's language service: its "_about" item tells the application's bin directory. */
public class RSBLanguageService {
    public RSBItem getItem(String name) {
        RSBItem item = new RSBItem();
        if ("_about".equals(name)) {
            item.setAttr("appbin", new File(System.getProperty("rsb.appbin", "bin")).getAbsolutePath());
        }
        return item;
    }
}
