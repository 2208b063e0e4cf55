/*
 * Reads and updates the application's LocalSettings.xml and reports license state alongside.
 * exec() first reads the license into errorcode and errormessage, creates a default file when it
 * is missing or empty, and loads it through loadSettings, which outputs each plain setting.
 * Supplied prop:* and task:* values update the static FileProcessor.defaultLanguage and
 * automatedSendUrl fields, then are merged with the loaded values and written back, after which
 * the outputs are cleared and reloaded. The finally block adds the license outputs and pushes the
 * item whether or not a fault is thrown.
 */
package belvomex.as2connectorops;

import PelvaLix.As2Util;
import PelvaLix.FileProcessor;
import PelvaLix.LicenseReader;
import PelvaLix.XPathNavigator;
import PelvaLix.XmlParser;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Loads LocalSettings.xml from the profile directory into outputs. When prop:* or task:* inputs are
 * given, it merges them in, rewrites the file and reloads it.
 */
public class LocalSettings implements RSBOperation {
    public String info() {
        return "<rsb:info desc='Gets or sets configuration of the local settings.'>" +
                "<ns prefix='fa' name='http://www.belvomex.com/ns?As2connectorOps/v2/'/>" +
                "<input name='prop:*' desc='Sets configuration of the local settings.'/>" +
                "<input name='task:*' desc='Sets task of the local settings.'/>" +
                "<output name='*' desc='Properties of local settings.'/>" +
                "</rsb:info>";
    }

    public void exec(RSBContext context)
            throws RSBException {

        // readLicense fills its arrays in serial-then-limit order, so errormessage carries the
        // license label and errorcode the partner limit, for example 10 for a trial.
        int[] errorCode = new int[1];
        String[] errorMessage = new String[1];

        try {
            try {
                // Beta builds report 'BETA' and 1000 without reading the license.
                if (LicenseReader.isBeta()) {
                    errorMessage[0] = "BETA";
                    errorCode[0] = 1000;
                } else {
                    CheckLicense.readLicense(context, errorMessage, errorCode);
                }
            }
            catch (Exception ex) {
                // Any license failure, including a partner-limit exception, yields errorcode 0 and
                // does not stop the settings work. errormessage keeps whatever was written before
                // the failure.
                errorCode[0] = 0;
            }

            String file = As2Util.joinPath(ConnectorPaths.getProfileDir(context), "LocalSettings.xml");

            // A missing or zero-length file is replaced by a skeleton with an empty Tasks element
            // and the send URL. The URL falls back to the fixed default when resolving the
            // heartbeat page throws.
            if (!As2Util.fileExists(file) || As2Util.fileLength(file) == 0) {
                // Create file
                String automationURL = "http://localhost:8181/as2/pub/sendall.rst";

                try {
                    automationURL = FileProcessor.resolveUrl(context, "~/as2connector/pub/heartbeat.rsb");
                } catch (Exception ex) {
                }

                FileProcessor.writeText(context, file,
                        "<LocalSettings>\r\n" +
                                "  <Tasks>\r\n" +
                                "  </Tasks>\r\n" +
                                "<AutomatedSendUrl>" + automationURL + "</AutomatedSendUrl>\r\n" +
                                "</LocalSettings>",
                        false);
            }

            // This first load already sets an output for each setting, and its table is the base
            // for the merge.
            Hashtable curSettings = loadSettings(context, file);

            // prop:* and task:* inputs are merged. The merge below looks them up by lower-case key,
            // and empty means read only.
            Hashtable newSettings = As2Util.getSubTable(context.getInputItem(), "prop:*");
            // task:* entries are added after prop:*, so a key present in both takes the task
            // value.
            newSettings.putAll(As2Util.getSubTable(context.getInputItem(), "task:*"));

            // Sync up default language
            if (newSettings != null) {
                if (newSettings.containsKey("culture")) {
                    // defaultLanguage is a static field, so the change applies process-wide at
                    // once, even if the file write below later fails.
                    FileProcessor.defaultLanguage = (String) newSettings.get("culture");
                }

                // Sync up automation URL
                if (newSettings.containsKey("autodetectautomationurl")) {
                    // Only the text 'true', in any case, triggers the override. The resolved
                    // heartbeat URL then replaces any automatedsendurl input, or the input stays
                    // if resolving throws. The autodetectautomationurl entry itself stays in the
                    // table and is saved like any other setting.
                    String autodetectautomationurl = (String) newSettings.get("autodetectautomationurl");
                    if (!As2Util.isEmpty(autodetectautomationurl) &&
                        autodetectautomationurl.toLowerCase().equals("true")) {
                        try {
                            newSettings.put("automatedsendurl", FileProcessor.resolveUrl(context, "~/as2connector/pub/heartbeat.rsb"));
                        } catch (Exception ex) {
                        }
                    }
                }

                // Sync up HTTP server host
                if (newSettings.containsKey("localhost")) {
                    String serverhost = (String) newSettings.get("localhost");
                    if (!As2Util.isEmpty(serverhost)) {
                        try {
                            newSettings.put("localhost", serverhost);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Sync up debug mode
                if (newSettings.containsKey("logdebug")) {
                    String logdebug = (String) newSettings.get("logdebug");
                    if (!As2Util.isEmpty(logdebug)) {
                        try {
                            newSettings.put("logdebug", logdebug);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Sync up Max files per partner per thread mode
                if (newSettings.containsKey("maxfilesperpartnerperthread")) {
                    String maxfilesperpartnerperthread = (String) newSettings.get("maxfilesperpartnerperthread");
                    if (!As2Util.isEmpty(maxfilesperpartnerperthread)) {
                        try {
                            newSettings.put("maxfilesperpartnerperthread", maxfilesperpartnerperthread);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Sync up Max Concurrent threads mode
                if (newSettings.containsKey("maxconcurrentthreads")) {
                    String maxconcurrentthreads = (String) newSettings.get("maxconcurrentthreads");
                    if (!As2Util.isEmpty(maxconcurrentthreads)) {
                        try {
                            newSettings.put("maxconcurrentthreads", maxconcurrentthreads);
                        } catch (Exception ex) {
                        }
                    }
                }

                if (newSettings.containsKey("automatedsendurl")) {
                    // Like defaultLanguage, the static send URL is updated before the file is
                    // rewritten.
                    FileProcessor.automatedSendUrl = (String) newSettings.get("automatedsendurl");
                }
            }

            // With no prop:* or task:* inputs the file is left untouched and the call only reads.
            if (newSettings != null && newSettings.size() > 0) {
                // Merge with new values
                StringBuffer data = new StringBuffer();
                data.append("<LocalSettings>").append(As2Util.NEWLINE);
                // Loaded keys are lower case except Tasks, so matching on key.toLowerCase() finds
                // the input. A matched key is removed so the second loop writes only settings new
                // to the file. Hashtable order is unspecified, so elements may come out in a
                // different order after a rewrite.
                Enumeration keys = curSettings.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) curSettings.get(key);

                    if (newSettings != null) {
                        if (newSettings.containsKey(key.toLowerCase())) {
                            value = (String) newSettings.get(key.toLowerCase());
                            newSettings.remove(key.toLowerCase());
                        }
                    }

                    // An empty value drops the element, so sending prop:logdebug with an empty
                    // value deletes that setting from the file.
                    if (!As2Util.isEmpty(value)) {
                        data.append("  ").append(FileProcessor.wrapXmlElement(key, value));
                    }
                }

                if (newSettings != null) {
                    keys = newSettings.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) newSettings.get(key);
                        if (!As2Util.isEmpty(value)) {
                            data.append("  ").append(FileProcessor.wrapXmlElement(key, value));
                        }
                    }
                }

                data.append("</LocalSettings>").append(As2Util.NEWLINE);

                FileProcessor.writeText(context, file, data.toString(), false);

                // Outputs from the first load are cleared so the reload below reflects only what
                // was written.
                context.getOutputItem().clearAttrs("*");

                loadSettings(context, file);
            }

        } catch (Exception exc) {
            // Every failure, including file and XML errors, becomes a GetLocalSettings fault; the
            // finally block still adds the license outputs and pushes the item before it
            // propagates.
            throw ConnectorPaths.newFault("GetLocalSettings", As2Util.exceptionText(exc));
        } finally {
            context.setOutput("errorcode", As2Util.intToString(errorCode[0]));
            context.setOutput("errormessage", errorMessage[0]);
            context.pushItem();
        }
    }

    /**
     * Returns settings keyed in lower case and outputs each one under its original name. Tasks is
     * stored under "Tasks" as its XML content, as written, and is not output.
     */
    private Hashtable loadSettings(RSBContext context, String path)
            throws Exception {
        XmlParser doc = new XmlParser();
        doc.parseFile(context, path);

        Hashtable curSettings = new Hashtable();

        // Each name listed under /LocalSettings is treated as a setting. errorcode and
        // errormessage are skipped so stored elements cannot clash with the outputs exec writes in
        // its finally block.
        String[] list = doc.selectOrList("/LocalSettings", 1);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String settingName = list[i];
                if (settingName.toLowerCase().equals("errorcode") ||
                    settingName.toLowerCase().equals("errormessage")) {
                    continue;
                }

                // Tasks is read by re-reading the whole file into a navigator, and it is kept as
                // the object returned by currentXml rather than as element text.
                if (settingName.toLowerCase().equals("tasks")) {
                    // Tasks handler
                    String data = As2Util.normalize(As2Util.readFile(context, path));

                    XPathNavigator navigator = new XPathNavigator(context, data);
                    navigator.moveTo("/LocalSettings/Tasks");
                    Object tasks = navigator.currentXml();

                    curSettings.put("Tasks", tasks);
                } else {
                    // Other settings are stored under lower-case keys for case-insensitive
                    // merging, and output under the element's own name.
                    doc.select("/LocalSettings/" + settingName);
                    curSettings.put(settingName.toLowerCase(), doc.getText());
                    context.setOutput(settingName, doc.getText());
                }
            }
        }

        return curSettings;
    }
}
