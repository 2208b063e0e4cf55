package PelvaLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import belvomex.RSBContext;
import belvomex.RSBItem;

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

    /** An attribute predicate may ask for an empty value. */
    @Test
    public void attributePredicateWithEmptyValue() throws Exception {
        XPathNavigator nav = new XPathNavigator(null, "<a><b id='1'>x</b><b id=''>y</b></a>");
        assertEquals("y", nav.selectValue("/a/b[@id='']"));
    }

    /** Each proxy input definition is a well-formed element. */
    @Test
    public void proxyInputsWellFormed() throws Exception {
        XPathNavigator nav = new XPathNavigator(null, "<i>" + ConnectorDefinitions.proxyInputs + "</i>");
        nav.moveTo("/i");
        assertEquals(8, nav.count());
    }

    private static int parse(XmlParser parser, String xml) throws Exception {
        File file = File.createTempFile("parser", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes());
        return parser.parseFile(new RSBContext(new RSBItem(), null, null), file.getPath());
    }

    /** XmlParser reports an empty or truncated document as an error, not as success. */
    @Test
    public void xmlParserRefusesIncompleteDocument() throws Exception {
        for (String xml : new String[] {"", "<a><b>x</b>"}) {
            assertNotEquals(xml, 0, parse(new XmlParser(), xml));
        }
    }

    /** A self-closing element keeps its name; a path below a leaf selects no element (code 10). */
    @Test
    public void xmlParserSelectsElements() throws Exception {
        XmlParser parser = new XmlParser();
        assertEquals(0, parse(parser, "<a><b/><c>x</c></a>"));
        String[] names = parser.selectOrList("/a", 1);
        Arrays.sort(names);
        assertArrayEquals(new String[] {"b", "c"}, names);
        parser.select("/a/b");
        try {
            parser.select("/a/c/d");
            fail();
        } catch (XmlException ex) {
            assertEquals(10, ex.code);
        }
    }
}
