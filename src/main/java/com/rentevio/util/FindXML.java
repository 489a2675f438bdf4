/*
 * Walks a JDOM element tree along a dot-separated locator and returns either an element's trimmed
 * text or an attribute value. The first token stands for the starting element and is skipped, so
 * the walk begins at the element passed in. Each later token moves to a named child, or with
 * name:n to the n-th child of that name. A [name] token instead reads an attribute and stops the
 * walk. Any missing step gives null.
 */
package com.rentevio.util;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/** 
 * Given a dot seperated string, search a hierarchy of XML content and 
 * return the appropriate value.
 * <p>
 * Lets imagine some XML:
 * <pre>
 * &lt;root&gt;
 *   &lt;A&gt;
 *     &lt;B&gt;
 *       &lt;name&gt;Paul&lt;/name&gt;
 *     &lt;/B&gt;
 *     &lt;W&gt;
 *       &lt;name&gt;Karl&lt;/name&gt;
 *       &lt;name&gt;John&lt;/name&gt;
 *     &lt;/W&gt;
 *   &lt;/A&gt;
 * &lt;/root&gt;
 * </pre>
 * <ul>
 * <li>The search locator may simplu search directly to an element, passing
 * in <code>root.A.B.name</code> will return Paul</li>
 * <li>Searches may be applied to attributes within the tag by passing in
 * the attribute <code>root.A.B.[name]</code>, which returns the value of
 * the name attribute of B</li>
 * <li>Element list numbers, starting at 1, may be used to pick an item
 * from the list: <code>root.A.W.name:2</code> will return John.</li>
 * <li>It is possible to mix the searches and return en element index or 
 * elements attributes.</li>
 * </ul>  
 * 
 */
public class FindXML {
    
    private static Logger log = Logger.getLogger(FindXML.class);
        
    /**
     * Search below the given root element for the value described by the
     * locator. Returns the trimmed element text or the attribute value, or
     * null if nothing was found.
     */
    public static String findXML(String locator, Element root) {

        Element element = null;
        String retStr = null;
        
        String token = null;

        // StringTokenizer skips empty tokens, so "A..B" behaves like "A.B".
        StringTokenizer tokens = new StringTokenizer (locator, ".");
        token = tokens.nextToken();

        // Assume that if no root is specified you want the XML document root
        if (tokens.countTokens() == 0) {
            // For "name" the locator becomes "root.name"; the placeholder token is consumed, and
            // only "name" is looked up, as a child of the given element.
            locator = "root." + locator;
            tokens = new StringTokenizer (locator, ".");
            token = tokens.nextToken();
        }
        // The first token is never compared with the element's name, so "root.A" and "x.A" both
        // start from the element passed in.
        element = root;

        // Run through the document the find the content
        // examine each element in turn until fails, or found the whole locator
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            // Its an attribute to search for
            if (token.startsWith("[")) {
                // The attribute name runs from after '[' to the first ']'. The walk ends here, and
                // any later tokens are ignored.
                String attName = token.substring(1, token.indexOf("]"));
                retStr = element.getAttributeValue(attName);
                // Clearing element keeps the text lookup below from overwriting the attribute
                // value, which may itself be null.
                element = null;
                break;
            }
            else {
                // Indexes count from 1 among the children with that name only; for the two name
                // children of W, name:2 picks the second.
                String [] spec = token.split(":");
                // Search for that one element then please
                if (spec.length != 1) {
                    Iterator it = element.getChildren(spec[0]).iterator();
                    int idx = 1;
                    int num = 0;
                    try {
                        num = Integer.parseInt(spec[1]);
                    }
                    catch(Exception x) {
                        log.warn("Bad element index ["+spec[1]+"]");
                        // A non-numeric index falls back to the first matching child.
                        num = 1;
                    }
                    // no child at that index leaves no element
                    element = null;
                    while (it.hasNext()) {
                        Element child = (Element) it.next();
                        if (idx == num) {
                            element = child;
                            break;
                        }
                        idx++;
                    }
                }
                else {
                    // getChild gives the first child with that name, or null.
                    element = element.getChild(token);
                }
                if (element == null) {
                    return null;
                }
            }
        }
        
        if (element != null) {
            // The element's text with surrounding whitespace removed.
            retStr = element.getTextTrim();
        }

        return retStr;
    }
}
