/*
 * Gathers static XML helpers. It builds parsers, document builders, transformers and StAX input
 * factories with external entities, DTDs and external stylesheets switched off. It escapes text
 * through one chained translator, decides on and adds CDATA wrapping, masks element contents in
 * place, and strips namespace, schema and declaration text with regular expressions. The document
 * builder, SAX and transformer factories are each configured once on first use, kept in static
 * fields and reused, and newDocumentBuilder, newSAXParser and newTransformer each return a fresh
 * object from them. The escaper and the private CountWriter together let isCdataNeeded tell
 * whether escaping would change the text without keeping the escaped string.
 */
package dtv.util;

import dtv.util.xml.DomUtils;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.CodePointTranslator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * <p>
 * Collection of utility methods for dealing with XML.
 * </p>
 *
 */
public final class XmlUtils {

  public static final String CDATA_OPEN = "<![CDATA[";
  public static final String CDATA_CLOSE = "]]>";
  /**
   * Adds 9 characters for the opening marker and 3 for the closing one, 12 in total, used to
   * pre-size buffers in wrapWithCdata.
   */
  private static final int CDATA_LENGTH = CDATA_OPEN.length() + CDATA_CLOSE.length();

  //Escape tilde and line breaks in addition to the standard XML 1.1 escapes.
  //Note that we do not escape leading/trailing WS
  private static final CharSequenceTranslator XML_ESCAPER = StringEscapeUtils.ESCAPE_XML11.with(new TildeEscaper())
      .with(new EOLEscaper());

  /**
   * These are filled in on first use by their private getters and then reused. A field stays null
   * if its configuration failed, so the next call tries again.
   */
  private static DocumentBuilderFactory _secureDocBuilderFactory;
  private static SAXParserFactory _secureSAXParserFactory;
  private static TransformerFactory _secureTransformerFactory;

  /**
   * <p>
   * Converts some valid XML to prettified XML.
   * </p>
   *
   * <pre>
   * The input: &lt;a&gt;&lt;b></b> &lt;c></c></a&gt;
   *
   * Would result in:
   *
   * &lt;a&gt;
   *   &lt;b></b>
   *   &lt;c></c>
   * &lt;/a&gt;
   * </pre>
   *
   * @param argXml to be pretified, must be valid XML
   * @return the prettified XML
   * @throws RuntimeException if there is any problem pretifying the XML
   */
  public static final String getBeautifiedXml(String argXml) {
    // Any parse or output failure, checked or not, is rethrown as a RuntimeException whose message
    // includes the whole input XML.
    try {
      Document doc = DomUtils.parseXml(argXml);
      doc.setXmlStandalone(true);

      return DomUtils.transformToString(doc, true);

    } catch (Exception ee) {
      throw new RuntimeException("An error occured while beautifying XML " + argXml, ee);
    }
  }

  /**
   * Delivers an instance of {@link TransformerFactory} configured to avoid common XML parser attacks.
   *
   * @return Instance of a {@link TransformerFactory} configured to avoid common XML parser attacks.
   */
  @SuppressWarnings("checkstyle:LineLength")
  public static TransformerFactory getSecureTransformerFactoryInstance() {
    // Builds a new factory on every call, while getSecureTransformerFactory keeps one for
    // newTransformer. Secure processing is switched on and the external DTD and stylesheet access
    // attributes are set. A factory that rejects the feature raises IllegalStateException.
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    try {
      transformerFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
      transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      return transformerFactory;
    } catch (TransformerConfigurationException ex) {
      throw new IllegalStateException(
          "Unable to create secure XML transformer. The system may be susceptable to XML attacks.", ex);
    }
  }

  /**
   * Determines if text needs to use CDATA in XML output.
   * Accepts both StringBuilder and StringBuffer as input.
   *
   * @param argText text
   * @return true if using CDATA for the data is required.
   */
  public static boolean isCdataNeeded(CharSequence argText) {
    // Escapes into a CountWriter that only counts the output, so the escaped string is never kept.
    // A count different from the input length means the escaper altered something. For example,
    // a&b grows to a&amp;b, which is 7 characters against 3, so the result is true. abc stays at
    // 3, so the result is false.
    try (CountWriter w = new CountWriter()) {
      XML_ESCAPER.translate(argText, w);
      return w.getCount() != argText.length();
    } catch (IOException ex) {
      throw new Error(ex); //Can't happen
    }
  }

  /**
   * Finds the contents of the element with the given tag name and replaces all but the
   * requested number of characters with the mask char.
   *
   * @param argTarget XML to mask.
   * @param argTagName Name of XML element whose data must be masked.
   * @param argUnmaskedLength Number of characters of the XML element that should remain visible.
   */
  public static void maskTagContents(StringBuffer argTarget,
                                     String argTagName,
                                     int argUnmaskedLength) {
    // Only start tags without attributes are matched, so this overload does not find <pan
    // type="x">.
    String startTag = "<" + argTagName + ">";
    String endTag = "</" + argTagName + ">";
    maskTagContents(
        argTarget,
        startTag,
        endTag,
        argUnmaskedLength);
  }

  /**
   * Finds the contents of the element with the given tag name and replaces all but the
   * requested number of characters with the mask char.
   *
   * @param argTarget XML to mask.
   * @param argStartTag Opening tag of XML element whose data must be masked.
   * @param argEndTag Closing tag of XML element whose data must be masked.
   * @param argUnmaskedLength Number of characters of the XML element that should remain visible.
   */
  public static void maskTagContents(StringBuffer argTarget,
                                        String argStartTag,
                                        String argEndTag,
                                        int argUnmaskedLength) {
    // Each matching element is masked from the front, keeping its last argUnmaskedLength
    // characters. For example, <pan>1234567890</pan> with 4 gives contentLength 10 and
    // replaceLength 6, so six mask characters precede the visible 7890.
    int startTagStart = argTarget.indexOf(argStartTag);
    while (startTagStart != -1) {
      int contentStart = startTagStart + argStartTag.length();
      // Pairs each start with the first closing tag after it, so nested elements with the same
      // name are not paired by depth.
      int endTagStart = argTarget.indexOf(argEndTag, contentStart);
      if (endTagStart == -1) {
        break; // unterminated element; nothing more to mask
      }
      int contentLength = endTagStart - contentStart; //Number of characters to maybe mask.
      int replaceLength = contentLength - argUnmaskedLength;

      // Content no longer than argUnmaskedLength, empty content included, is left as it is.
      if (replaceLength > 0) {
        argTarget.replace(
            contentStart,
            contentStart + replaceLength,
            StringUtils.fill('*', replaceLength));
      }
      // The search resumes at the closing tag, so every later element is masked too. The replaced
      // range is as long as the requested fill text, so endTagStart still marks the closing tag.
      startTagStart = argTarget.indexOf(argStartTag, endTagStart);
    }
  }

  /**
   * Finds the contents of the element with the given tag name and replaces all but the
   * requested number of characters with the mask char.
   *
   * @param argTarget XML to mask.
   * @param argTagName Name of XML element whose data must be masked.
   * @param argUnmaskedLength Number of characters of the XML element that should remain visible.
   */
  public static void maskTagContents(StringBuilder argTarget,
                                     String argTagName,
                                     int argUnmaskedLength) {
    // Builds the tags exactly as the StringBuffer overload does, so it has the same limit on
    // attributes.
    String startTag = "<" + argTagName + ">";
    String endTag = "</" + argTagName + ">";
    maskTagContents(
        argTarget,
        startTag,
        endTag,
        argUnmaskedLength);
  }

  /**
   * Finds the contents of the element with the given tag name and replaces all but the
   * requested number of characters with the mask char.
   *
   * @param argTarget XML to mask.
   * @param argStartTag Opening tag of XML element whose data must be masked.
   * @param argEndTag Closing tag of XML element whose data must be masked.
   * @param argUnmaskedLength Number of characters of the XML element that should remain visible.
   */
  public static void maskTagContents(StringBuilder argTarget,
                                     String argStartTag,
                                     String argEndTag,
                                     int argUnmaskedLength) {
    // Performs the same scan and masking as the StringBuffer overload, on a StringBuilder, which
    // has no internal locking.
    int startTagStart = argTarget.indexOf(argStartTag);
    while (startTagStart != -1) {
      int contentStart = startTagStart + argStartTag.length();
      int endTagStart = argTarget.indexOf(argEndTag, contentStart);
      if (endTagStart == -1) {
        break; // unterminated element; nothing more to mask
      }
      int contentLength = endTagStart - contentStart; //Number of characters to maybe mask.
      int replaceLength = contentLength - argUnmaskedLength;

      if (replaceLength > 0) {
        argTarget.replace(
            contentStart,
            contentStart + replaceLength,
            StringUtils.fill('*', replaceLength));
      }
      startTagStart = argTarget.indexOf(argStartTag, endTagStart);
    }
  }

  /**
   * Returns a new, secure document builder.
   *
   * @return a new secure document builder.
   */
  public static final synchronized DocumentBuilder newDocumentBuilder() {
    try {
      // Each call returns a new builder from the shared, lazily configured factory, so builders
      // are never shared between callers.
      return getSecureDocumentBuilderFactory().newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(
          "Unable to create secure XML document builder. Check system setup.", ex);
    }
  }

  /**
   * Returns a new, secure SAX Parser.
   *
   * @return a new secure SAX Parser.
   */
  public static final synchronized SAXParser newSAXParser() {
    try {
      // Each call returns a new parser from the shared factory. Factory setup failures and parser
      // creation failures both become IllegalStateException.
      return getSecureSAXParserFactory().newSAXParser();
    } catch (SAXException | ParserConfigurationException e) {
      throw new IllegalStateException("Unable to create secure SAX parser. Check system setup.", e);
    }
  }

  /**
   * Returns a new, secure XML transformer.
   *
   * @return a new secure XML transformer.
   */
  public static final synchronized Transformer newTransformer() {
    try {
      // The transformer comes from the cached factory, so the setup in
      // getSecureTransformerFactoryInstance applies to every one.
      return getSecureTransformerFactory().newTransformer();
    } catch (TransformerConfigurationException e) {
      throw new IllegalStateException("Unable to create secure XML transformer. Check system setup.", e);
    }
  }

  /**
   * Returns a new, secure XML input factory.
   *
   * @return a new secure XML input factory.
   */
  public static final XMLInputFactory newXMLInputFactory() {
    // Unlike the other factories, this one is created and configured anew on every call, with
    // external entity support and DTD support both turned off.
    XMLInputFactory secureXMLInputFactory = XMLInputFactory.newInstance();
    secureXMLInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    secureXMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    return secureXMLInputFactory;
  }

  /**
   * <p>
   * Strip namespace declarations from the "xmlns" declaration. Parts with prefixes get stripped too
   * </p>
   *
   * <pre>
   * the element "&gt;tag xmlns="namespace""&lt; is turned into "&gt;tag"&lt;"
   * </pre>
   *
   * @param argSource to be stripped
   * @return the string with namespace declaractions removed
   */
  public static String stripNamespaceDeclarations(String argSource) {
    // Removes each xmlns or xmlns:prefix attribute together with its quoted value. The whitespace
    // before it is kept, so <tag xmlns="ns"> becomes <tag >. A dot does not match line breaks, so
    // each match stays within one line.
    return argSource.replaceAll("xmlns(\\s*)((:[^=\\s]*)?)=(\\s*)\"(.*?)\"", "");
  }

  /**
   * <p>
   * Strip namespace prefixes from elements.
   * </p>
   *
   * <pre>
   * the element "&lt;tns:myElement&gt;" is changed to
   * <myElement>"
   * </pre>
   *
   * @param argSource string to be stripped
   * @return the string with namespace prefixes removed
   */
  public static String stripNamespaces(String argSource) {
    // Keeps the < or </ captured as $1 and drops a prefix made only of letters, plus its colon.
    // For example, <tns:a> gives <a> and </tns:a> gives </a>. Prefixes containing digits, and
    // prefixes on attributes, are left alone.
    return argSource.replaceAll("(</?)([a-zA-Z]+?):", "$1");
  }

  /**
   * <p>
   * Strip the " xsi:schemaLocation?"attribute from an element and its value.
   * </p>
   *
   * <pre>
   * the element "&lt;tag xsi:schemaLocation="Location""&lt;" is changed to
   * "&lt;tag&lt;"
   * </pre>
   *
   * @param argSource to be stripped
   * @return the string with XML schema declaration removed
   */
  public static String stripSchemaDeclaration(String argSource) {
    // Matches schemaLocation or noNamespaceSchemaLocation, with either case of the S, together
    // with its quoted value and the whitespace before it. So <tag xsi:schemaLocation="Location">
    // becomes <tag>.
    return argSource.replaceAll("(\\s[^=\\s]*:?)(noNamespace)?[sS]chemaLocation=\"(.*?)\"", "");
  }

  /**
   *
   * <p>
   * Strip the entire XML declaration. XML version will not be preserved in any way
   * </p>
   *
   * <pre>
   * the element "&lt;?xml version="1.0" encoding="UTF-8"?&lt;" is changed to ""
   * </pre>
   *
   * @param argSource to be stripped
   * @return the string with the XML declaration removed
   */
  public static String stripXmlDeclaration(String argSource) {
    // Only the first <?xml ... ?> is removed, and it needs a space after xml. The lazy group ends
    // the match at the first ?>.
    return argSource.replaceFirst("<\\?xml (.*?)\\?>", "");
  }

  /**
   * Alters the input string for use in XML and JSON output.  This method should be used when adding
   * string content to an XML document, where special characters might appear and need
   * to be replaced with their escaped representations. Uses Apache Commons Text to do the escaping.
   *
   * @param argString
   *          The string to be altered for XML/JSON use.
   * @return A string containing no double-quote or ampersand characters.
   */
  public static String toXmlSafe(String argString) {
    // For example, a~b gives a&#126;b, a line feed gives &#10;, and a double quote gives &quot;.
    return XML_ESCAPER.translate(argString);
  }

  /**
   * Alters the input StringBuilder for use in XML and JSON output. The string buffer passed as a
   * parameter will be altered and the same altered object will be returned. This method should be
   * used when adding string content to an XML document, where any of the following characters might
   * appear and need to be replaced with their escaped representations:
   *
   * <ul>
   * <li>'"' (double-quote; U+0022)
   * <li>'&amp;' (ampersand; U+0026)
   * <li>'&lt;' (less-than sign; U+003C)
   * <li>'<code>~</code>' (tilde; U+007E) - because some schema validation RegExp implementations have problems with this
   *     character.
   * <li>X0A (newline; U+000A) - because this triggers automatic newline normalization during XML parsing, which
   *     may lead to data loss on Windows-based systems.
   * <li>X0D (carriage return; U+000D) - because this triggers automatic newline normalization during XML parsing, which
   *     may lead to data loss on Windows-based systems.
   * </ul>
   *
   * @param argBuffer
   *          The XML to be altered for XML/JSON use.
   * @return A string containing no double-quote, greater than, less than, or ampersand characters.
   */
  public static StringBuilder toXmlSafe(final StringBuilder argBuffer) {
    // The escaped text is built as a separate String first and then written back into the caller's
    // own builder, so every holder of that reference sees the change.
    String returnVal = XML_ESCAPER.translate(argBuffer);
    argBuffer.setLength(0);
    argBuffer.append(returnVal);
    return argBuffer;
  }

  /**
   * Alters the input StringBuilder for use in XML and JSON output. The string buffer passed as a
   * parameter will be altered and the same altered object will be returned. This method should be
   * used when adding string content to an XML document, where any of the following characters might
   * appear and need to be replaced with their escaped representations:
   *
   * <ul>
   * <li>'"' (double-quote; U+0022)
   * <li>'&amp;' (ampersand; U+0026)
   * <li>'&lt;' (less-than sign; U+003C)
   * <li>'<code>~</code>' (tilde; U+007E) - because some schema validation RegExp implementations have problems with this
   *     character.
   * </ul>
   *
   * @param argBuffer
   *          The XML to be altered for XML/JSON use.
   * @param argWarnings
   *          Ignored.
   * @return A string containing no double-quote, greater than, less than, or ampersand characters.
   * @deprecated Please use {@link #toXmlSafe(StringBuilder)}. The warnings argument serves no purpose.
   */
  @Deprecated
  public static StringBuilder toXmlSafe(final StringBuilder argBuffer,
                                        StringBuilder argWarnings) {
    // argWarnings is never read.
    return toXmlSafe(argBuffer);
  }

  /**
   * Wraps the given string with XML <code>CDATA</code> elements.
   *
   * @param argSource the source to wrap
   * @return the wrapped string
   */
  public static String wrapWithCdata(final String argSource) {
    // Pre-sized to the source length plus 12, so appending never regrows the builder. For example,
    // abc gives <![CDATA[abc]]>, 15 characters.
    StringBuilder str = new StringBuilder(argSource.length() + CDATA_LENGTH);
    str.append(CDATA_OPEN).append(argSource).append(CDATA_CLOSE);
    return str.toString();
  }

  /**
   * Wraps the given string with XML <code>CDATA</code> elements.
   *
   * @param argSource the source to wrap
   * @return the wrapped string
   */
  public static StringBuffer wrapWithCdata(final StringBuffer argSource) {
    // Holding the buffer's own lock keeps other threads that use it from acting between the insert
    // and the append. The buffer is changed in place and returned.
    synchronized (argSource) {
      // Grows the capacity to 12 beyond the current capacity, not beyond the current length.
      argSource.ensureCapacity(argSource.capacity() + CDATA_LENGTH);
      return argSource.insert(0, CDATA_OPEN).append(CDATA_CLOSE);
    }
  }

  /**
   * Wraps the given string with XML <code>CDATA</code> elements.
   *
   * @param argSource the source to wrap
   * @return the wrapped string
   */
  public static StringBuilder wrapWithCdata(final StringBuilder argSource) {
    // Performs the same in-place wrapping as the StringBuffer overload, without locking.
    argSource.ensureCapacity(argSource.capacity() + CDATA_LENGTH);
    return argSource.insert(0, CDATA_OPEN).append(CDATA_CLOSE);
  }

  /**
   * Returns a safe DocumentBuilderFactory configured to guard against external entity XML vulnerabilities.
   *
   * @return A safe DocumentBuilderFactory
   */
  @SuppressWarnings("checkstyle:LineLength")
  private static DocumentBuilderFactory getSecureDocumentBuilderFactory() {
    // Every option is set on a local factory, and the field is assigned only after all of them
    // succeed, so a partly configured factory is never cached.
    if (_secureDocBuilderFactory == null) {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

      //Additionally, disabling xinclude and setExpandEntityReferences for the parsing.
      //If set to true, the parser in use will substitute such references in the document.
      dbFactory.setXIncludeAware(false);
      dbFactory.setExpandEntityReferences(false);

      try {
        dbFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);

        // A parser that does not recognise one of these features throws
        // ParserConfigurationException, which is turned into IllegalStateException below.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        _secureDocBuilderFactory = dbFactory;
      } catch (ParserConfigurationException e) {
        throw new IllegalStateException(
            "Unable to create a secure DocumentBuilderFactory. The system may be susceptable to XML attacks.",
            e);
      }
    }
    return _secureDocBuilderFactory;
  }

  /**
   * Returns a safe SAXParserFactory configured to guard against external entity XML vulnerabilities.
   *
   * @return A safe SAXParserFactory
   */
  @SuppressWarnings("checkstyle:LineLength")
  private static SAXParserFactory getSecureSAXParserFactory() {
    // Configured like the document builder factory but without the DOCTYPE ban, and with
    // validation off. The field is assigned only after every feature is accepted.
    if (_secureSAXParserFactory == null) {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();

      try {
        parserFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);

        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setValidating(false);

        _secureSAXParserFactory = parserFactory;
      } catch (SAXNotSupportedException | SAXNotRecognizedException | ParserConfigurationException ex) {
        throw new IllegalStateException(
            "Unable to create secure SAX parser. The system may be susceptable to XML attacks.", ex);
      }
    }
    return _secureSAXParserFactory;
  }

  /**
   * Delivers a secure instance of {@link TransformerFactory}.
   *
   * @return Secure instance of a {@link TransformerFactory}.
   */
  private static TransformerFactory getSecureTransformerFactory() {
    if (_secureTransformerFactory == null) {
      // Reuses the public factory method, which builds a new factory on each call, and keeps the
      // result for newTransformer.
      _secureTransformerFactory = getSecureTransformerFactoryInstance();
    }
    return _secureTransformerFactory;
  }

  /**
   * A Writer that discards text and only counts characters for isCdataNeeded. Writer's other write
   * and append methods pass through write(char[], int, int), so all output is counted.
   */
  private static class CountWriter
    extends Writer {

    @Override
    public void close()
        throws IOException {
    }

    @Override
    public void flush()
        throws IOException {
    }

    /**
     * Returns count of total characters seen.
     * @return Amount of characters seen
     */
    public int getCount() {
      return _count;
    }

    @Override
    public void write(char[] argCbuf, int argOff, int argLen)
        throws IOException {
      // Only the length is added; the characters themselves are never stored.
      _count += argLen;

    }

    private int _count;
  }

  /**
   * Escapes line feed and carriage return as numeric references. Returning true tells the chained
   * translator the code point is handled, while false lets it be written unchanged.
   */
  private static class EOLEscaper
    extends CodePointTranslator {

    @Override
    public boolean translate(int codepoint, Writer out)
        throws IOException {
      if (codepoint == '\n') {
        out.append("&#10;");
        return true;
      } else if (codepoint == '\r') {
        out.append("&#13;");
        return true;
      }
      return false;
    }
  }

  /**
   * Turns ~ into &#126; for the chained escaper. Any other code point returns false and passes
   * through unchanged.
   */
  private static class TildeEscaper
    extends CodePointTranslator {

    @Override
    public boolean translate(int codepoint, Writer out)
        throws IOException {
      if (codepoint == '~') {
        out.append("&#126;");
        return true;
      }
      return false;
    }
  }
}
