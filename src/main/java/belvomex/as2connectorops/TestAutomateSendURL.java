/*
 * Runs a connectivity test after the license check passes. When a url input is given, it requests
 * that URL over SSL using the automation certificate from the task feed configuration. Any failure
 * in that request is rethrown wrapped in an As2Exception. When nothing throws, it ends by pushing
 * one item.
 */
package belvomex.as2connectorops;

import PelvaLix.As2Exception;
import PelvaLix.As2Util;
import PelvaLix.FileProcessor;
import PelvaLix.TaskFeedConfig;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class TestAutomateSendURL implements RSBOperation {

    public String info() {
        return "<rsb:info desc='Test automate send URL.'><ns prefix='fa' name='http://www.belvomex.com/ns?As2connectorOps/v2/'/><input name='url' desc='Automate send url.' required='true'/><input name='localsettingsfeed' desc='Local settings feed.' /></rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        CheckLicense.verify(context);

        String toUrl = context.getInput("url");
        // A missing or empty url skips the request entirely, so the operation only pushes an empty
        // item.
        if (!As2Util.isNullOrEmpty(toUrl)) {
            try {
                TaskFeedConfig feedConfig = new TaskFeedConfig(context);
                FileProcessor.requestSslUrl(toUrl, feedConfig.getAutomationCert());
            } catch (Exception ex) {
                throw new As2Exception(ex);
            }
        }

        context.pushItem();
    }
}
