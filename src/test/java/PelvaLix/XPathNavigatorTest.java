package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * XPathNavigator refuses a document that is not well formed (code 101).
 */
public class XPathNavigatorTest {
    @Test
    public void documentNotWellFormed() throws Exception {
        for (String xml : new String[] {"<a><b></a>", "<a>", "<a/><b/>", "text<a/>", "<a x=1/>"}) {
            try {
                new XPathNavigator(null, xml);
                fail(xml);
            } catch (XmlException ex) {
                assertEquals(xml, 101, ex.getCode());
            }
        }
    }
}
