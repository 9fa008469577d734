/*
 * Parses XML text into a DOM document and serializes a document back to text, using the builders
 * and transformers that XmlUtils provides.
 */
package dtv.util.xml;

import dtv.util.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * DOM helpers.
 */
public final class DomUtils {
  private DomUtils() {
  }

  public static Document parseXml(String argXml) throws Exception {
    // The parser reads characters from a StringReader, so any encoding named in the XML prolog has
    // no effect.
    return XmlUtils.newDocumentBuilder().parse(new InputSource(new StringReader(argXml)));
  }

  /**
   * @param argIndent whether to indent the elements
   */
  public static String transformToString(Document argDocument, boolean argIndent) throws Exception {
    Transformer transformer = XmlUtils.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, argIndent ? "yes" : "no");
    // Sets a two-space indent through the Apache XSLT output property, which the JDK transformer
    // also honours; it matters only when indenting is on.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(argDocument), new StreamResult(writer));
    // The writer collects the whole serialized document, including any XML declaration the
    // transformer adds.
    return writer.toString();
  }
}
