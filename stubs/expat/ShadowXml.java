/*
 * Stand-in for Android's native Expat parser, which Robolectric does not bring: a Robolectric shadow
 * (registered in robolectric.properties) that hands android.util.Xml's parse calls to the JVM's own
 * SAX parser, namespace-aware as Expat is on a device.
 */
package expat;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            // Read failures come out here as a SAXException, unlike android.util.Xml's InputStream
            // parse, which declares and throws IOException for them.
            throw new SAXException(e);
        }
    }
}
