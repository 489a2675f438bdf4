/*
 * Runs XMLtoSQL end to end on in-memory H2 databases: the command line, the embedded API reading
 * files, and scripts in XML or the plain language. The scripts exercise singleton selects, SQL
 * functions, values written back into the XML, procedures, error handling and input decoding. The
 * static helpers are shared with SQLtoXMLTest. connect and properties name a database with the
 * same OPTIONS, so code that opens its own connection from a properties file lands in the database
 * a test prepared.
 */
package com.rentevio.xmltoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.junit.Test;

public class XMLtoSQLTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps an in-memory database alive while no connection is open, so a later
     * connection by the same name sees the same tables. MODE=MySQL and DATABASE_TO_LOWER=TRUE
     * change which SQL H2 accepts and fold identifiers to lower case.
     */
    static final String OPTIONS = ";DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";

    static Connection connect(String name, String... sql) throws Exception
    {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + OPTIONS, "sa", "");
        Statement statement = connection.createStatement();
        for (String s : sql)
            statement.execute(s);
        return connection;
    }

    /**
     * Renders the result as columns joined by ',' with each row ended by ';'. For example, rows
     * (1,'Anna') and (2,'Ben') give 1,Anna;2,Ben;. No rows give an empty string, and a SQL null is
     * appended as the word null.
     */
    static String rows(Connection connection, String select) throws Exception
    {
        StringBuilder buf = new StringBuilder();
        ResultSet rs = connection.createStatement().executeQuery(select);
        int cols = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
            for (int i = 1; i <= cols; i++)
                buf.append(i == 1 ? "" : ",").append(rs.getString(i));
            buf.append(";");
        }
        return buf.toString();
    }

    /**
     * The URL uses the same name and OPTIONS as connect, so both reach one database. The file is
     * deleted at exit.
     */
    static File properties(String name) throws Exception
    {
        File file = File.createTempFile("xmltoaster", ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "jdbc.class.name=org.h2.Driver\njdbc.database=jdbc:h2:mem:" + name + OPTIONS
                          + "\njdbc.username=sa\njdbc.password=\n");
        return file;
    }

    /**
     * Swaps System.out for an autoflushing UTF-8 buffer and restores it in finally, even when run
     * throws. Decoding with the same charset keeps characters such as ü intact.
     */
    static String capture(Runnable run)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            run.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Fails the test at once if either the script or the input XML is not accepted.
     */
    private static XMLtoSQL toaster(Connection connection, String script, String input)
    {
        XMLtoSQL toaster = new XMLtoSQL();
        toaster.setDatabaseConnection(connection);
        assertTrue(toaster.setScript(script));
        assertTrue(toaster.setInputXML(input));
        return toaster;
    }

    /**
     * The path may select an attribute or an element, so the value is read from whichever kind the
     * node is.
     */
    private static String value(Document doc, String path) throws Exception
    {
        Object node = XPath.selectSingleNode(doc, path);
        return node instanceof org.jdom.Attribute ? ((org.jdom.Attribute) node).getValue() : ((org.jdom.Element) node).getText();
    }

    @Test
    public void commandLineLoadsThePlainScriptAndCommits() throws Exception
    {
        Connection connection = connect("cli");
        String props = properties("cli").getPath();
        // The database starts with no tables, so the customer and orders tables checked below come
        // from running example/update.txt on example/customers.xml.
        String out = capture(() -> XMLtoSQL.main(new String[] { "-p", props, "example/update.txt", "example/customers.xml" }));

        assertTrue(out, out.startsWith("Returned XML:"));
        assertTrue(out, out.contains("<order id=\"21\">"));
        assertEquals("1,Anna Müller;2,Ben Stone;", rows(connection, "select id, name from customer order by id"));
        assertEquals("10,1,25,first;11,1,40,gift;20,2,15,rush;21,2,60,repeat;",
                     rows(connection, "select id, customer_id, amount, note from orders order by id"));
    }

    @Test
    public void embeddedRunUpdatesThenInsertsFromFiles() throws Exception
    {
        Connection connection = connect("api", "create table customer (id integer primary key, name varchar(100))",
                                        "insert into customer values (2, 'old name')");
        XMLtoSQL toaster = new XMLtoSQL();
        toaster.setRootDirectory("example");
        toaster.setDatabaseConnection(connection);
        // File names are resolved under the root directory set above. orders.sql is not accepted
        // as an update script, and update.txt is not accepted as input XML.
        assertFalse(toaster.setScriptFromFile("orders.sql"));
        assertFalse(toaster.setInputXMLFile("update.txt"));
        assertTrue(toaster.setScriptFromFile("update.xml"));
        assertTrue(toaster.setInputXMLFile("customers.xml"));

        // Customer 2 already exists as 'old name' and ends as Ben Stone. Customer 1 is added, and
        // four order rows are written.
        Document doc = toaster.runScript();
        assertEquals("Update script finished successfully.", toaster.getScriptMessage());
        assertEquals("Anna Müller", value(doc, "/customers/customer[@id='1']/name"));
        assertEquals("1,Anna Müller;2,Ben Stone;", rows(connection, "select id, name from customer order by id"));
        assertEquals("4", rows(connection, "select count(*) from orders").replace(";", ""));
    }

    @Test
    public void singletonSelectSetsVariablesByLabelAndSkipsNulls() throws Exception
    {
        Connection connection = connect("select", "create table t (id int, name varchar(10), extra varchar(10))",
                                        "insert into t values (1, 'abc', null)", "create table log (txt varchar(40))");
        // The first select sets variables by column label, so cname rather than name. extra is
        // null and sets nothing, which makes ${extra:none} fall back to its default. The last
        // select finds no row, and its onWarning with abort stops the script with cname expanded
        // in the message.
        XMLtoSQL toaster = toaster(connection, "<script autocommit='true'>"
            + "<statement select='true'><singletonSelect>select name as cname, extra from t where id = ${id}</singletonSelect></statement>"
            + "<statement literal='true'><literalSQL>insert into log values ('${cname}/${extra:none}/${p}')</literalSQL></statement>"
            + "<statement select='true'><singletonSelect>select name from t where id = 99</singletonSelect>"
            + "<onWarning abort='true'>no row for ${cname}</onWarning></statement>"
            + "</script>", "<root><id>1</id></root>");
        // Set after setScript but before runScript, this parameter is still used when the literal
        // SQL is expanded.
        toaster.setParameter("p", "param");

        assertNull(toaster.runScript());
        assertEquals("abc/none/param;", rows(connection, "select txt from log"));
        assertEquals("no row for abc", toaster.getScriptMessage());
    }

    @Test
    public void sqlFunctionTakesTheDataAsItIsAndVolatileValuesComeBack() throws Exception
    {
        Connection connection = connect("function", "create table t (id int primary key, txt varchar(40), code varchar(10),"
                                        + " ref varchar(10), flag varchar(5))");
        // Traced: txt is stored as the data followed by '!', because ''${suffix}'' inside the
        // quoted function text is a quoted ${suffix}, and the ${x} in the data is not expanded.
        // lower('ABC') gives abc, which also goes back into the XML because code is volatile. ref
        // keeps its leading zeros as 007. flag, absent from the input, is stored as an empty
        // string, not null.
        XMLtoSQL toaster = toaster(connection, "INSERT TABLE t SET id = /r/i/@id KEY 0 TYPE integer,"
            + " txt = /r/i/txt FUNCTION 'concat(${0}, ''${suffix}'')',"
            + " code = /r/i/code VOLATILE FUNCTION 'lower(${0})', ref = /r/i/ref TYPE integer, flag = /r/i/@flag VOLATILE ;",
            "<r><i id='1'><txt>US$1 C:\\temp ${x}</txt><code>ABC</code><ref>007</ref></i></r>");
        toaster.setParameter("suffix", "!");

        // an unquoted value is sent as it is; a volatile attribute with no data and no ifnull reads back
        Document doc = toaster.runScript();
        assertEquals("US$1 C:\\temp ${x}!,abc,007,;", rows(connection, "select txt, code, ref, flag from t"));
        assertEquals("abc", value(doc, "/r/i/code"));
        assertEquals("", value(doc, "/r/i/@flag"));
    }

    @Test
    public void generatedUidGoesBackIntoTheXml() throws Exception
    {
        Connection connection = connect("uid", "create table note (id int auto_increment primary key, txt varchar(10))",
                                        "insert into note (txt) values ('first')");
        // The input gives no id, so the database generates one. The row 'first' already holds 1,
        // so the new row gets 2, which is written into /root/note/id.
        XMLtoSQL toaster = toaster(connection, "INSERT TABLE note SET id = /root/note/id KEY 0 UID, txt = /root/note/text ;",
                                   "<root><note><text>hi</text></note></root>");

        Document doc = toaster.runScript();
        assertEquals("2", value(doc, "/root/note/id"));
        assertEquals("1,first;2,hi;", rows(connection, "select id, txt from note order by id"));

        // an update whose key is still to be generated inserts the row
        doc = toaster(connection, "UPDATE TABLE note SET id = /root/note/id KEY 0 UID, txt = /root/note/text ;",
                      "<root><note><text>again</text></note></root>").runScript();
        assertEquals("3", value(doc, "/root/note/id"));
        assertEquals("1,first;2,hi;3,again;", rows(connection, "select id, txt from note order by id"));
    }

    @Test
    public void procedureIsBuiltAsWrittenAndErrorsFollowOnError() throws Exception
    {
        Connection connection = connect("procedure", "create table t (id int primary key)");
        // No procedure recalc exists in this database, so the call fails. ABORT FALSE lets the
        // script go on. The second insert of id 1 breaks the primary key, and ROLLBACK TRUE takes
        // the uncommitted first insert back with it.
        XMLtoSQL toaster = toaster(connection, "AUTOCOMMIT OFF ;"
            + " EXECUTE PROCEDURE recalc USING p_id = /r/c/@id TYPE integer, who = LITERAL 'me'"
            + "   ONERROR ABORT FALSE '[${_sql.statement}]' ;"
            + " LITERAL { insert into t values (1) } ;"
            + " LITERAL { insert into t values (1) } ONERROR ROLLBACK TRUE 'duplicate' ;",
            "<r><c id='5'/></r>");

        assertNull(toaster.runScript());
        // The message kept is the one from the failed call. Its ${_sql.statement} shows the built
        // text, with p_id read as 5 from /r/c/@id and the literal quoted.
        assertEquals("[execute procedure recalc (p_id = 5, who = 'me')]", toaster.getScriptMessage());
        assertEquals("", rows(connection, "select id from t"));
    }

    @Test
    public void aMappingWhoseXPathFailsStopsTheScript() throws Exception
    {
        // The unclosed '[' makes the XPath invalid, so the mapping step fails and runScript
        // returns null with this message.
        XMLtoSQL toaster = toaster(connect("xpath", "create table t (id int)"), "<script autocommit='true'><statement insert='true'>"
            + "<targetName>t</targetName><mapping><xmlElement>/r/i[</xmlElement><sqlName>id</sqlName></mapping></statement></script>",
            "<r><i>1</i></r>");

        assertNull(toaster.runScript());
        assertEquals("Error performing the mapping process for an update statement.", toaster.getScriptMessage());
    }

    @Test
    public void fileWithACharacterAcrossTheReadChunksIsDecodedWhole() throws Exception
    {
        File input = File.createTempFile("input", ".xml");
        input.deleteOnExit();
        // '<root><a>' is 9 bytes, and the x padding brings the length to 1022. So M is byte 1022,
        // and the two UTF-8 bytes of ü are 1023 and 1024, one on each side of the 1024-byte mark.
        Files.write(input.toPath(), ("<root><a>" + "x".repeat(1013) + "Müller</a></root>").getBytes(StandardCharsets.UTF_8));
        XMLtoSQL toaster = new XMLtoSQL();
        toaster.setDatabaseConnection(connect("utf8"));
        // The script is a single literal select, so the document runScript returns can be read for
        // the decoded text.
        toaster.setScript("LITERAL { select 1 } ;");
        assertTrue(toaster.setInputXMLFile(input.getPath()));

        assertTrue(toaster.runScript().getRootElement().getChildText("a").endsWith("xMüller"));
    }
}
