/*
 * Tests XSDSchema, which reads an XML Schema into a tree of elements and attributes and fills a
 * JDOM document that follows that tree. The command line prints the tree with occurrence bounds.
 * In code, build reads the schema and initDoc starts the document. populateDoc and throwNew then
 * add values and new elements by dotted path, and fillDoc completes the document before
 * getDocument.
 */
package com.rentevio.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

public class XSDSchemaTest
{
    /**
     * There are two global elements, order and receipt, so the root has to be chosen. line may
     * repeat and needs attribute no, notes is optional, and neither element uses the group.
     */
    private static final String TWO_ROOTS =
        "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
      + " <xs:group name='extras'><xs:sequence><xs:element name='extra' type='xs:string'/></xs:sequence></xs:group>"
      + " <xs:element name='order'><xs:complexType><xs:sequence>"
      + "  <xs:element name='customer' type='xs:string'/>"
      + "  <xs:element name='line' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
      + "   <xs:attribute name='no' type='xs:integer' use='required'/></xs:complexType></xs:element>"
      + "  <xs:element name='notes' type='xs:string' minOccurs='0'/>"
      + "  <xs:element name='total' type='xs:integer'/>"
      + " </xs:sequence></xs:complexType></xs:element>"
      + " <xs:element name='receipt'><xs:complexType><xs:sequence>"
      + "  <xs:element name='paid' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
      + "</xs:schema>";

    @Test
    public void commandLinePrintsTheTreeUnderTheGivenRootName()
    {
        // the tree goes to standard error
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try
        {
            // -rootName renames the top element to shop. Each element is printed with its
            // minOccurs and maxOccurs in brackets, with children indented four spaces per level
            // and attributes shown empty.
            XSDSchema.main(new String[] { "-rootName", "shop", "example/orders.xsd" });
        }
        finally
        {
            System.setErr(stderr);
        }
        String out = err.toString();
        assertTrue(out, out.replace("\r", "").contains("<shop>[minOccurs=\"1\"][maxOccurs=\"1\"]\n"
            + "    <customer id=\"\">[minOccurs=\"0\"][maxOccurs=\"unbounded\"]\n"
            + "        <name>[minOccurs=\"1\"][maxOccurs=\"1\"]\n"));
        assertTrue(out, out.contains("<order id=\"\" amount=\"\">[minOccurs=\"0\"][maxOccurs=\"unbounded\"]"));
    }

    @Test
    public void quotesAnnotationsLongHeadersAndLargeTypesAreRead() throws Exception
    {
        // a '<' ends the first 1024-byte block, and three-byte characters fill the next two
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- ";
        // The x padding makes head 1022 one-byte characters, so '<y' takes bytes 1022 and 1023.
        // The 700 three-byte euro signs then fill 2100 bytes, more than the next two blocks.
        head += "x".repeat(1022 - head.length()) + "<y -->\n<!-- " + "\u20ac".repeat(700) + " -->\n";
        StringBuilder many = new StringBuilder();
        // i runs from 0 to 100 inclusive, giving 101 elements.
        for (int i = 0; i <= 100; i++)
            many.append("<xs:element name='e").append(i).append("' type='xs:string'/>");
        File file = File.createTempFile("quotes", ".xsd");
        file.deleteOnExit();
        Files.writeString(file.toPath(), head
            + "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
            + " <xs:complexType name='base'><xs:sequence>" + many + "</xs:sequence></xs:complexType>"
            + " <xs:element name='r'><xs:complexType><xs:complexContent><xs:annotation><xs:documentation>d</xs:documentation>"
            + "  </xs:annotation><xs:extension base='t:base'/></xs:complexContent></xs:complexType></xs:element>"
            + "</xs:schema>");
        XSDSchema schema = new XSDSchema(null, 0);
        // build takes the file path together with its parsed document. initDoc and then fillDoc
        // must run before the document is read.
        assertTrue(schema.build(file.getPath(), new SAXBuilder().build(file)));
        schema.initDoc();
        schema.fillDoc();

        // r extends base through complexContent with an annotation before the extension, and all
        // 101 elements of base appear under it.
        assertEquals(101, schema.getDocument().getRootElement().getChildren().size());
        XSDAttribute ref = new XSDAttribute();
        // A ref attribute under parent path r takes the referenced name, giving r.@code.
        assertTrue(ref.build(new org.jdom.Element("attribute").setAttribute("ref", "code"), new XSDCache(), "r"));
        assertEquals("r.@code", ref.getFullName());
    }

    @Test
    public void documentFollowsTheChosenRootAndTheSequence() throws Exception
    {
        XSDSchema schema = new XSDSchema(null, 0);
        // Called before build, so order, not receipt, becomes the root.
        schema.setSchemaRoot("order");
        File file = File.createTempFile("two-roots", ".xsd");
        file.deleteOnExit();
        Files.writeString(file.toPath(), TWO_ROOTS);
        assertTrue(schema.build(file.getPath(), new SAXBuilder().build(file)));
        schema.initDoc();

        // Values may come in any order, because the filled document follows the schema sequence
        // customer, line, notes, total. customer is never given and appears empty after fillDoc.
        schema.populateDoc("order.total", "5", false, "");
        schema.populateDoc("order.line.@no", "1", false, "");
        // a trigger asked for again while it is pending is kept once, even behind a consumed one
        schema.throwNew("order.notes");
        schema.throwNew("order.line");
        schema.populateDoc("order.notes", "a", false, "append(comma)");
        schema.throwNew("order.line");
        schema.populateDoc("order.line.@no", "2", false, "");
        // Giving no=2 again on the same line adds nothing, so only two line elements result.
        schema.populateDoc("order.line.@no", "2", false, "");
        schema.populateDoc("order.notes", "b", false, "append(comma)");
        // With true this value is left out, so notes reads 'a, b' as joined by append(comma).
        schema.populateDoc("order.notes", "ignored", true, "append(comma)");
        // paid belongs to receipt, not to order, so it is dropped.
        schema.populateDoc("order.paid", "no", false, "");
        schema.fillDoc();

        assertEquals("<order><customer /><line no=\"1\" /><line no=\"2\" /><notes>a, b</notes><total>5</total></order>",
                     new XMLOutputter().outputString(schema.getDocument().getRootElement()));
    }
}
