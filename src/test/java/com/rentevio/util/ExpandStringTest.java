/*
 * Checks ${...} expansion against a JDOM tree and a Properties set. Also checks FindXML's dotted
 * paths, with their :n index and [name] attribute forms.
 */
package com.rentevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ExpandStringTest
{
    private static Element xml(String text) throws Exception
    {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    @Test
    public void expandsPathsAttributesAndDefaults() throws Exception
    {
        Element root = xml("<root><a><b><c> deep </c></b><w n='x'><name>Karl</name><name>John</name></w></a><id>7</id></root>");
        Properties props = new Properties();
        props.setProperty("user", "sa");

        // Traced: root.a.b.c gives 'deep' without its spaces, and [n] reads attribute n as 'x'. Of
        // the two name elements the first, Karl, is taken, and the bare id finds root's child 7.
        // user comes from the properties, :none is the default for a missing name, and a missing
        // name with no default expands to nothing.
        assertEquals("[deep] [x] [Karl] [7] [sa] [none] []",
            ExpandString.expand("[${root.a.b.c}] [${root.a.w.[n]}] [${root.a.w.name}] [${id}] [${user}] [${missing:none}] [${missing}]",
                                root, props));
        // A backslash before $ stops expansion and is itself dropped. The backslash in C:\temp has
        // no $ after it, so it stays.
        assertEquals("${id} stays in C:\\temp", ExpandString.expand("\\${id} stays in C:\\temp", root));
    }

    @Test
    public void findXMLPicksByIndexAndGivesNullForWhatIsNotThere() throws Exception
    {
        Element root = xml("<root><a x='1'/><n>Karl</n><n>John</n></root>");
        // The index counts from 1, so n:2 is John. n:3 lies past the two n elements and gives
        // null, as do missing elements at any depth and a missing attribute.
        assertEquals("John", FindXML.findXML("root.n:2", root));
        assertNull(FindXML.findXML("root.n:3", root));
        assertNull(FindXML.findXML("root.b:1", root));
        assertNull(FindXML.findXML("root.b.c", root));
        assertNull(FindXML.findXML("root.a.[y]", root));
        assertEquals("1", FindXML.findXML("root.a.[x]", root));
    }
}
