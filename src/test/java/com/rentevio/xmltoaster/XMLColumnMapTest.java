/*
 * Checks how XMLColumnMap turns the values matched by its XPath into SQL text when the column has
 * both a type and a function.
 */
package com.rentevio.xmltoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class XMLColumnMapTest
{
    private static Document xml(String text) throws Exception
    {
        return new SAXBuilder().build(new StringReader(text));
    }

    @Test
    public void keyedDataMarksUnquotedValuesAndKeepsTheDataInTheFunction() throws Exception
    {
        XMLColumnMap map = new XMLColumnMap(xml("<mapping><xmlElement>/r/i</xmlElement>"
            + "<sqlName sqlType='integer' sqlFunction='f(${0})'>n</sqlName></mapping>").getRootElement(), new Properties());
        // Both i elements match, so two values are kept.
        assertTrue(map.extractColumnData(xml("<r><i>US$1</i><i>C:\\x</i></r>")));

        // Each value is quoted, marked with ~~VALUE~~ and put in place of ${0} inside the function
        // text. The $ and the backslash in the data are kept as they are.
        assertEquals(Arrays.asList("f(${~~VALUE~~'US$1'})", "f(${~~VALUE~~'C:\\x'})"), map.getKeyedData(new ArrayList()));
    }
}
