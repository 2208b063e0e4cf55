package PelvaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * XPathNavigator over XmlDocument, the way the task and local settings readers walk a document.
 */
public class XPathNavigatorTest {
    private static final String TASK = "<?xml version=\"1.0\"?>\r\n<!-- task -->\r\n"
            + "<Task id=\"7\" note='R &amp; D'>\r\n  <LastRun>2024-01-02</LastRun>\r\n"
            + "  <Script><![CDATA[<go/>]]></Script>\r\n  <In><p>1</p><p>&lt;2&#233;</p></In>\r\n</Task>\r\n";

    @Test
    public void pathsNamesTextsAndSourceSlices() throws Exception {
        XPathNavigator nav = new XPathNavigator(null, TASK);
        nav.moveTo("/");
        assertEquals("Task", nav.currentName());
        assertEquals(3, nav.count());
        nav.moveTo("/[1]/[2]/");
        assertEquals("Script", nav.currentName());
        assertEquals("<![CDATA[<go/>]]>", nav.currentXml());
        assertEquals("<go/>", nav.currentText());
        assertEquals("<2\u00e9", nav.selectValue("/Task/In/p[2]"));
        assertEquals(" 1 <2\u00e9", nav.readValues("/Task/In"));
        assertTrue(nav.hasPath("/Task/In/p[2]"));
        assertFalse(nav.hasPath("/Task/Out"));

        // attributes of the current element: count, name, value
        nav.moveTo("/Task");
        assertEquals(2, nav.position());
        assertEquals("note", nav.nameAt(1));
        assertEquals("R & D", nav.localNameAt(1));
    }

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
