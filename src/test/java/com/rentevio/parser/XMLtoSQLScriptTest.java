/*
 * Checks that the plain-text update language compiles into the XML script that XMLtoSQL runs, and
 * that XMLtoSQL.setScript refuses text that is neither. Each script is parsed into a JDOM root and
 * written out as one compact line. The whole line is then compared, so any change to element
 * order, attribute order or escaping fails the test.
 */
package com.rentevio.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;

import com.rentevio.xmltoaster.XMLtoSQL;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

public class XMLtoSQLScriptTest
{
    /**
     * parseUpdateScript must run before getParsedDocumentRoot. The default XMLOutputter format
     * adds no line breaks or indentation, which is what lets the expected text be one concatenated
     * string.
     */
    private static String compile(String script) throws Exception
    {
        XMLtoSQLScript parser = new XMLtoSQLScript(new StringReader(script));
        parser.parseUpdateScript();
        Element root = parser.getParsedDocumentRoot();
        return new XMLOutputter().outputString(root);
    }

    @Test
    public void compilesEveryStatementKind() throws Exception
    {
        // Covers both terminators, ';' and \g, and a block comment before a statement. The
        // expected text shows these results: 'it''s unknown' loses its doubled quote, and a
        // LITERAL value gives xpath="false". ROLLBACK FALSE becomes transaction="ignore" and
        // ROLLBACK TRUE becomes "rollback". AUTOINCREMENT sets uid="true", and both FUNCTION and
        // SQLFUNCTION become sqlFunction. The '-- why' comment inside the braces is dropped along
        // with its line break.
        String xml = compile(
            "autocommit off ;\n"
          + "'store customers' : UPDATE INSERT TABLE customer SET\n"
          + "    id   = /customers/customer/@id KEY 0 TYPE integer,\n"
          + "    name = /customers/customer/name IFNULL 'it''s unknown' FUNCTION 'upper(${0})',\n"
          + "    seen = LITERAL '${today}' TYPE date\n"
          + "  ONERROR ABORT FALSE ROLLBACK FALSE 'customer ${_sql.statement} failed'\n"
          + "  ONWARNING 'nothing changed' \\g\n"
          + "DELETE TABLE orders SET id = /customers/customer/order/@id KEY 0 TYPE integer \\g\n"
          + "/* generated keys */ INSERT TABLE note SET id = /c/note/id KEY 0 TYPE integer AUTOINCREMENT, txt = XPATH \"/c/note/text\" \\g\n"
          + "UPDATE TABLE customer SET balance = /c/balance SQLFUNCTION 'abs(${0})' VOLATILE ONERROR ROLLBACK TRUE ;\n"
          + "EXECUTE PROCEDURE recalc USING p_id = /customers/customer/@id TYPE integer \\g\n"
          + "LITERAL { update customer set flag = 1, note='a''b' where id > ${minid} -- why\n and f(x)>=2 } \\g\n"
          + "SELECT { select count(*) as n from customer } ONWARNING ABORT TRUE 'no customers' \\g\n");

        // The '>' signs of the literal SQL come out as &gt; because the outputter escapes text. A
        // doubled quote inside braces ('a''b') is kept as written, unlike the one in a quoted
        // string.
        assertEquals("<script autocommit=\"false\">"
          + "<statement description=\"store customers\" update=\"true\" insert=\"true\"><targetName>customer</targetName>"
          + "<mapping><xmlElement xpath=\"true\">/customers/customer/@id</xmlElement><sqlName key=\"true\" keyNumber=\"0\" sqlType=\"integer\">id</sqlName></mapping>"
          + "<mapping><xmlElement xpath=\"true\">/customers/customer/name</xmlElement><sqlName ifnull=\"it's unknown\" sqlFunction=\"upper(${0})\">name</sqlName></mapping>"
          + "<mapping><xmlElement xpath=\"false\">${today}</xmlElement><sqlName sqlType=\"date\">seen</sqlName></mapping>"
          + "<onError abort=\"false\" transaction=\"ignore\">customer ${_sql.statement} failed</onError>"
          + "<onWarning>nothing changed</onWarning></statement>"
          + "<statement delete=\"true\"><targetName>orders</targetName>"
          + "<mapping><xmlElement xpath=\"true\">/customers/customer/order/@id</xmlElement><sqlName key=\"true\" keyNumber=\"0\" sqlType=\"integer\">id</sqlName></mapping></statement>"
          + "<statement insert=\"true\"><targetName>note</targetName>"
          + "<mapping><xmlElement xpath=\"true\" uid=\"true\">/c/note/id</xmlElement><sqlName key=\"true\" keyNumber=\"0\" sqlType=\"integer\">id</sqlName></mapping>"
          + "<mapping><xmlElement xpath=\"true\">/c/note/text</xmlElement><sqlName>txt</sqlName></mapping></statement>"
          + "<statement update=\"true\"><targetName>customer</targetName>"
          + "<mapping><xmlElement xpath=\"true\">/c/balance</xmlElement><sqlName sqlFunction=\"abs(${0})\" volatile=\"true\">balance</sqlName></mapping>"
          + "<onError transaction=\"rollback\" /></statement>"
          + "<statement procedure=\"true\"><targetName>recalc</targetName>"
          + "<mapping><xmlElement xpath=\"true\">/customers/customer/@id</xmlElement><sqlName sqlType=\"integer\">p_id</sqlName></mapping></statement>"
          + "<statement literal=\"true\"><literalSQL>update customer set flag = 1, note='a''b' where id &gt; ${minid} and f(x)&gt;=2</literalSQL></statement>"
          + "<statement select=\"true\"><singletonSelect>select count(*) as n from customer</singletonSelect>"
          + "<onWarning abort=\"true\">no customers</onWarning></statement>"
          + "</script>", xml);
    }

    @Test
    public void aScriptThatIsNeitherXmlNorTheLanguageIsRefused()
    {
        XMLtoSQL toaster = new XMLtoSQL();
        // Refused in turn: a mapping list with no SET keyword, a brace block that never closes,
        // and a quote opened inside the braces and never closed, even though a brace follows it.
        assertFalse(toaster.setScript("UPDATE TABLE customer id = /a ;"));
        assertFalse(toaster.setScript("LITERAL { never closed ;"));
        assertFalse(toaster.setScript("LITERAL { 'never closed } ;"));
    }
}
