/*
 * Writes a DOM document to a file through a JAXP transformer and parses one from a stream.
 * Configuration, transform and parse errors all become IOException, so callers handle one checked
 * type.
 */
package legacy.bd.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Writes and parses DOM documents (settings files). */
public final class XMLDocumentSaver {
    private XMLDocumentSaver() {
    }

    /** Writes doc to file unchanged (no indentation is added, so parsing gives the same tree). */
    public static void save(Document doc, File file) throws IOException {
        try {
            // newTransformer() with no stylesheet copies the tree as it is, and a StreamResult on
            // a File writes to that file.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    public static Document getDocument(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Both checked exception types are wrapped, with the original kept as the cause.
            throw new IOException(e);
        }
    }
}
