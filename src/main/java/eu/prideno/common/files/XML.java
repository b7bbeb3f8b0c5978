/*
 * Holds one DOM document per instance and moves it between elements, strings and files.
 * newDocument, readFromString or open set the document; newChildElement builds under it;
 * writeToString and writeToFile serialize it through the static transformer. The parser and
 * transformer are shared by all instances and built once in the static initializer, which turns
 * off external entities and external DTD loading; a setup exception there is only printed. A
 * namespace given to the constructor goes on every element this instance creates. A static helper
 * turns a bean into XML text with XMLEncoder.
 */
package eu.prideno.common.files;

import eu.prideno.common.logging.Log;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XML {

    static final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    static DocumentBuilder docBuilder;
    static final Charset defaultCharset = Charset.forName("utf-8");
    static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    static Transformer transformer;

    public static void deleteChildElements(Element e){
        NodeList nl = e.getChildNodes();

        // the node list is live, so walk it backwards while removing
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            // Only element children are removed, so text and comments stay: <a>x<b/>y</a> becomes
            // <a>xy</a>.
            if(nl.item(i).getNodeType()== Node.ELEMENT_NODE)
                e.removeChild(nl.item(i));
        }
    }

    static {
        try {
            // no external entities or external DTDs while parsing
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilder = docFactory.newDocumentBuilder();
            transformer = transformerFactory.newTransformer();
        } catch (ParserConfigurationException | TransformerConfigurationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by newDocument, open or readFromString; newChildElement, writeToString and
     * getElementsByTagName need one of these called first.
     */
    Document doc;


    public Element newDocument(String rootNode) {
        doc = docBuilder.newDocument();
        // The document URI is set as well, but the namespace itself is given to each element
        // created here and in newChildElement.
        if(namespaceUri!=null)
            doc.setDocumentURI(namespaceUri);
        // With a namespace, rootNode is a qualified name, so a prefix such as "p:root" is kept on
        // the element.
        Element root = namespaceUri!=null ? doc.createElementNS(namespaceUri, rootNode) : doc.createElement(rootNode);
        doc.appendChild(root);
        return root;
    }

    public Element newChildElement(Element parent, String name){
        Element e = namespaceUri!=null ? doc.createElementNS(namespaceUri, name) : doc.createElement(name);
        parent.appendChild(e);
        return e;
    }

    public XML() {
    }

    String namespaceUri=null;

    public XML(String namespaceUri) {

        this.namespaceUri=namespaceUri;
    }

    public String writeToString() {
        try {
            DOMSource source = new DOMSource(doc);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(baos);
            transformer.transform(source, result);
            // The transformer's default output encoding for XML is UTF-8, which matches the
            // charset used to decode the bytes here.
            return new String(baos.toByteArray(), defaultCharset);
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Element open(Document doc) {
        this.doc = doc;
        return doc.getDocumentElement();
    }

    public Element readFromString(String data) {
        try {
            // The parser reads the characters themselves, so an encoding declared in the XML
            // header has nothing to decode.
            InputSource is = new InputSource(new StringReader(data));
            doc = docBuilder.parse(is);
            return doc.getDocumentElement();
        } catch (SAXException | IOException ex) {
            ex.printStackTrace();
            doc = null; // no document rather than the one read before
            return null;
        }
    }

    /**
     * Find element by tag name and attribute value.
     * @param parent
     * @param tagName
     * @param attribName
     * @param attribValue
     * @return found element or null if nothing found
     */
    public Element findElement(Element parent, String tagName, String attribName, String attribValue){
        // The search covers all descendants in document order, not only direct children, and the
        // first match wins.
        NodeList nl = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if(n instanceof Element) {
                Element e = (Element) n;
                // getAttribute gives an empty string when the attribute is absent, so an
                // attribValue of "" also matches elements without that attribute.
                if (e.getAttribute(attribName).equals(attribValue)) return e;
            }
        }
        return null;
    }

    public NodeList getElementsByTagName(String tagname){
        return doc.getElementsByTagName(tagname);
    }

    public Document getDocument() {
        return doc;
    }

    public void writeToFile(File file) throws IOException {
        String data = writeToString();
        try(FileOutputStream fos = new FileOutputStream(file)){
            // Encodes with the same UTF-8 charset writeToString decoded with, so the file bytes
            // equal the transformer's output.
            fos.write(data.getBytes(defaultCharset));
        }
    }

    public static String serializeObjectToXmlString(Object object) {
        try {
            try (ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                // The encoder is closed in its own block so that it flushes the full document and
                // closing tag into the buffer before the bytes are read below.
                try (XMLEncoder encoder = new XMLEncoder(b)){
                    encoder.writeObject(object);
                }
                return new String(b.toByteArray(), defaultCharset);
            }
        } catch (IOException ex){
            // The failure is logged and rethrown unchecked, so callers get no checked exception
            // and no partial text.
            Log.error(ex);
            throw new RuntimeException(ex);
        }
    }
}
