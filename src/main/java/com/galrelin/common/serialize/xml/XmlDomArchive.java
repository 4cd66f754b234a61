/*
 * Reads records from an XML DOM built from a file, a string or a stream, moving a current node
 * through the tree as the caller enters and leaves elements. A null node stands for the document
 * itself. startElement and nextElement move node down to a child, while endElement and exhausted
 * iteration move it back up. readRaw reads the text of a child element and readOptionalRaw an
 * attribute of the current node. Parse failures caught by the constructors are logged or kept in
 * lastError, leaving document null.
 */
package com.galrelin.common.serialize.xml;

import android.util.Log;

import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.io.GuardedInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDomArchive extends PropertyStore {

	/** Root DOM document */
	protected Document document;
	
	/** Node currently being accessed */
	protected Node node;

	/**
	 * Read an XML file
	 * 
	 * @param file
	 *            The XML file
	 */
	public XmlDomArchive(File file) {
		try {
			document = newFactory().newDocumentBuilder().parse(file);
			// A null node makes the next start or iteration search the document's children.
			node = null;
		} catch (ParserConfigurationException ex) {
			Log.w("XmlDomInputArchive", "Not a valid XML file: " + file);
			Log.w("XmlDomInputArchive", ex.getMessage());
		} catch (SAXException ex) {
			lastError = ex.getMessage();
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.w("XmlDomInputArchive", "File could not be opened: " + file);
			Log.w("XmlDomInputArchive", ex.getMessage());
		}
	}
	
	public XmlDomArchive(String xml) {
		InputStream stream;
		try {
			// On an encoding failure the constructor returns with document null and the message in
			// lastError.
			stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			lastError = ex.getMessage();
			return;
		}
		parseStream(stream);
	}
	
	public XmlDomArchive(InputStream stream) {
		parseStream(new GuardedInputStream(stream));
	}

	/**
	 * External general and parameter entities are switched off; a parser that rejects a feature
	 * keeps its defaults from that point on.
	 */
	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// Feature not supported by this parser
		}
		return factory;
	}
	
	private void parseStream(InputStream stream) {
		try {
			DocumentBuilderFactory dbFactory = newFactory();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			document = dBuilder.parse(stream);
			node = null;
			stream.close();
		} catch (ParserConfigurationException ex) {
			lastError = ex.getMessage();
			ex.printStackTrace();
		} catch (SAXException ex) {
			lastError = ex.getMessage();
			ex.printStackTrace();
		} catch (IOException ex) {
			lastError = ex.getMessage();
			ex.printStackTrace();
		} catch (DOMException ex) {
			lastError = ex.getMessage();
			ex.printStackTrace();
		}
	}
	
	@Override
	public Object nextElement(Object previous) {
        Node retval;
        if (previous == null) {
            // With no previous element, iteration starts at the first child of the current node,
            // or of the document at top level.
            retval = (node == null)?
                    document.getFirstChild():
                    node.getFirstChild();
        } else {
            retval = ((Node)previous).getNextSibling();
        }

        // Advance to the next element
        while (retval != null) {
            // Text, comment and other non-element nodes are skipped.
            if (retval.getNodeType() == Node.ELEMENT_NODE) break;
            else retval = retval.getNextSibling();
        }

        // Replace node
        if (retval != null) {
            // The returned element becomes current, so reads after each step address it.
            node = retval;
        } else if (previous != null) {
            // At the end of a sibling run node was the last element visited, so its parent is the
            // container again: for <r><a/><b/></r> with r current, steps return a, b, then null
            // with r current once more.
            node = node.getParentNode();
        }

        // Return next iterator
        return retval;
	}

	@Override
	public Object nextElement(Object previous, String sourceKey) {
		Object retval = nextElement(previous);
        while (retval != null) {
            // Elements with other names are passed over with the same stepping, so the return to
            // the parent on exhaustion still applies.
            if (node.getNodeName().equals(sourceKey)) break;
            else retval = nextElement(retval);
        }
        return retval;
	}

	@Override
	public void endElement() {
		if (node != null) node = node.getParentNode();
	}

	@Override
	public boolean startElement(String sourceKey) {
		boolean retval = false;
        // Searches only direct children, of the document when no node is current. The first match
        // by name becomes the current node and must be undone with endElement.
        NodeList children = (node == null)?
                ((document == null)?
                        null:
                        document.getChildNodes()):
                node.getChildNodes();
        if (children != null) {
            for (int loop = 0; loop < children.getLength(); loop++) {
                // Any node type matches by name, and only the first matching child is taken.
                if (children.item(loop).getNodeName().equals(sourceKey)) {
                    node = children.item(loop);
                    retval = true;
                    break;
                }
            }
        }
        return retval;
	}

	@Override
	protected String readRaw(String key) throws SerializeException {
		String retval;
		if (key == null) {
			// getTextContent joins the text of all descendants, so for <a>1<b>2</b></a> it gives
			// "12".
			retval = node.getTextContent();
		} else {
            if (!this.startElement(key)) {
                throw new SerializeException(
                        String.format("Child node was not found: %s", key));
            }
            retval = node.getTextContent();
            // endElement restores the current node, so a keyed read leaves the position unchanged.
            endElement();
		}
		return retval;
	}

	@Override
	protected String readOptionalRaw(String key) throws SerializeException {
		// Optional values are attributes of the current element, not child elements; a missing
		// attribute throws.
		NamedNodeMap nnm = node.getAttributes();
		Node attrNode = nnm.getNamedItem(key);
        if (attrNode == null) {
            throw new SerializeException(
                    String.format("Attribute was not found: %s", key));
        }
		return attrNode.getTextContent();
	}
}
