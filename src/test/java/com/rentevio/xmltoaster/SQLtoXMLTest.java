/*
 * Tests SQLtoXML, which runs xmlselect scripts against a database and builds a JDOM document from
 * the columns mapped with 'into xml:'. The connection, properties-file and stdout-capture helpers
 * come from XMLtoSQLTest. Each test opens its own named in-memory H2 database. Cases cover the
 * command line, two selects merged with xmlunion and ordered by keys, include and submapping
 * scripts read from a temporary folder, and a script that is refused.
 */
package com.rentevio.xmltoaster;

import static com.rentevio.xmltoaster.XMLtoSQLTest.capture;
import static com.rentevio.xmltoaster.XMLtoSQLTest.connect;
import static com.rentevio.xmltoaster.XMLtoSQLTest.properties;
import static com.rentevio.xmltoaster.XMLtoSQLTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import com.rentevio.parser.ParseException;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

public class SQLtoXMLTest
{
    /**
     * Customer 3, Cleo, has no orders. One test renames customers 1 and 2, but each test uses a
     * database of its own name, so the edits do not carry over.
     */
    private static final String[] ROWS = {
        "create table customer (id int primary key, name varchar(20))",
        "create table orders (id int primary key, customer_id int, amount int, note varchar(20))",
        "insert into customer values (1, 'Anna'), (2, 'Ben'), (3, 'Cleo')",
        "insert into orders values (10, 1, 25, 'first'), (11, 1, 40, 'gift'), (20, 2, 15, 'rush'), (21, 2, 60, 'repeat')" };

    private static String xml(Document doc)
    {
        return new XMLOutputter().outputString(doc.getRootElement());
    }

    /**
     * Arguments come in name and content pairs: files[0] names a file, files[1] is its text, and
     * so on.
     */
    private static File folder(String... files) throws Exception
    {
        File dir = Files.createTempDirectory("sqltoxml").toFile();
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
        return dir;
    }

    @Test
    public void commandLineWritesTheExampleDocumentToAFile() throws Exception
    {
        // DB_CLOSE_DELAY=-1 in the shared options keeps this database after its connection. So
        // main, which connects through a properties file of the same name, finds the tables.
        connect("sqlcli", ROWS);
        File out = File.createTempFile("orders", ".xml");
        out.deleteOnExit();
        String props = properties("sqlcli").getPath();
        // With -silent and -out nothing goes to standard output. minid=2 is handed to the script
        // as a parameter.
        String printed = capture(() -> SQLtoXML.main(new String[] {
            "-p", props, "-silent", "-out", out.getPath(), "example/orders.sql", "minid=2" }));

        assertEquals("", printed);
        String doc = Files.readString(out.toPath()).replace("\r\n", "\n");
        // Cleo has no orders, so her element has neither notes nor order children.
        assertTrue(doc, doc.contains("<customers>\n  <customer id=\"2\">\n    <name>Ben</name>\n    <notes>rush, repeat</notes>\n"
                                     + "    <order id=\"20\" amount=\"15\" />\n    <order id=\"21\" amount=\"60\" />\n  </customer>\n"
                                     + "  <customer id=\"3\">\n    <name>Cleo</name>\n  </customer>\n</customers>"));
    }

    @Test
    public void unionWithTwoKeysBuildsOneElementPerKeyValue() throws Exception
    {
        SQLtoXML toaster = new SQLtoXML();
        toaster.setDatabaseConnection(connect("union", ROWS));
        toaster.setParameter("maxid", "2");
        // The customer select supplies cid, and the order select supplies cid and oid, so the
        // merged rows are sorted by cid and then oid. newValue throwNew starts a new customer
        // element only when cid changes, while throwNew starts a new order element for every order
        // row. :append(dash) joins one customer's notes with ' - ', and ${maxid} takes the
        // parameter set above.
        toaster.setSQL(""
            + "xmlselect using schema 'example/orders.xsd' xmlroot 'customers' namespace 'urn:example'\n"
            + "  select c.id as cid into xml: customers.customer.@id, c.name into xml: customers.customer.name\n"
            + "    from customer c where c.id <= ${maxid}\n"
            + "xmlunion\n"
            + "  select o.id as oid, o.customer_id as cid, o.amount into xml: customers.customer.order.@amount,"
            + "         o.id into xml: customers.customer.order.@id, o.note into xml: customers.customer.notes :append(dash)\n"
            + "    from orders o where o.customer_id in (select id from customer where id <= ${maxid})\n"
            + "order by cid xml:{ newValue throwNew customers.customer }, oid asc xml:{ throwNew customers.customer.order };");

        Document doc = toaster.makeXML();
        assertEquals("XML generated successfully.", toaster.getReturnMessage());
        // The namespace goes on the root only, so the customer children carry xmlns="". maxid=2
        // leaves Cleo out, and Anna's two notes read 'first - gift'.
        assertEquals("<customers xmlns=\"urn:example\">"
            + "<customer xmlns=\"\" id=\"1\"><name>Anna</name><notes>first - gift</notes><order amount=\"25\" id=\"10\" /><order amount=\"40\" id=\"11\" /></customer>"
            + "<customer xmlns=\"\" id=\"2\"><name>Ben</name><notes>rush - repeat</notes><order amount=\"15\" id=\"20\" /><order amount=\"60\" id=\"21\" /></customer>"
            + "</customers>", xml(doc));
    }

    @Test
    public void aSelectOfKeysAloneIsOrderedByTheOtherSelectsKeys() throws Exception
    {
        SQLtoXML toaster = new SQLtoXML();
        toaster.setDatabaseConnection(connect("keys", ROWS));
        // The customer select has only cid and no oid, yet customer 2 still gets one c element.
        // That element holds both o elements, 20 then 21.
        toaster.setSQL("xmlselect using noschema xmlroot 'r' select c.id as cid into xml: r.c.@id from customer c where c.id = 2"
            + " xmlunion select o.customer_id as cid, o.id as oid into xml: r.c.o.@id from orders o where o.customer_id = 2"
            + " order by cid xml:{ throwNew r.c }, oid xml:{ throwNew r.c.o }");

        assertEquals("<r><c id=\"2\"><o id=\"20\" /><o id=\"21\" /></c></r>", xml(toaster.makeXML()));
    }

    @Test
    public void statementsAfterAnIncludeStillRun() throws Exception
    {
        Connection connection = connect("include", ROWS);
        SQLtoXML toaster = new SQLtoXML();
        toaster.setDatabaseConnection(connection);
        toaster.setRootDirectory(folder("select.sql",
            "xmlselect using noschema xmlroot 'names' select name into xml: names.name :append(space) from customer order by id"
            ).getPath());
        // The first update runs, the included select builds the XML, and then the last update
        // runs. So the names show Al but still Ben, while the table afterwards holds Al, Bo and
        // Cleo.
        toaster.setSQL("update customer set name = 'Al' where id = 1\n#go#\ninclude 'select.sql'\n#go#\n"
                       + "update customer set name = 'Bo' where id = 2");

        assertEquals("<names><name>Al Ben Cleo</name></names>", xml(toaster.makeXML()));
        assertEquals("Al;Bo;Cleo;", rows(connection, "select name from customer order by id"));
    }

    @Test
    public void everySubmappingIsRead() throws Exception
    {
        SQLtoXML toaster = new SQLtoXML();
        toaster.setDatabaseConnection(connect("submapping"));
        toaster.setRootDirectory(folder(
            "a.sql", "xmlselect using noschema select 2 as b into xml: r.b",
            "b.sql", "xmlselect using noschema select 3 as c into xml: r.c").getPath());
        // missing.sql is not in the folder, and the script goes on past it. a.sql and b.sql give
        // no xmlroot and add their elements, in order, under the r root of the first select.
        toaster.setSQL("xmlselect using noschema xmlroot 'r' select 1 as a into xml: r.a\n#go#\nsubmapping 'missing.sql'\n"
                       + "#go#\nsubmapping 'a.sql'\n#go#\nsubmapping 'b.sql'");

        assertEquals("<r><a>1</a><b>2</b><c>3</c></r>", xml(toaster.makeXML()));
    }

    @Test
    public void aBadXmlselectIsRefused() throws Exception
    {
        SQLtoXML toaster = new SQLtoXML();
        try
        {
            // A select with no column before 'into xml:' fails in setSQL itself, with
            // ParseException.
            toaster.setSQL("xmlselect using schema 'a.xsd' select into xml: r.a from t");
            fail("parsed");
        }
        catch (ParseException expected)
        {
        }
        // With no using clause the script still parses. With no connection set, makeXML returns
        // null and leaves the message below.
        toaster.setSQL("xmlselect select 1 as a into xml: r.a");
        assertEquals(null, toaster.makeXML());
        assertEquals("No database connection setup.", toaster.getReturnMessage());
    }
}
