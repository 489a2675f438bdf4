/*
 * Maps one XML value to one SQL column. extractColumnData reads the mapping element's settings,
 * then selects the values from the input document with XPath or takes a literal instead. For each
 * value it records the chain of keyed ancestor elements the value sits under. getKeyedData then
 * returns, as SQL-ready text, only the values whose ancestors agree with a requested key, so
 * values under the same repeated element end up in the same row. Before selection the input
 * document may be rewritten with UID placeholders or volatile markers, and the touched nodes are
 * kept in lists that callers read through getters, so extractColumnData must run before any getter
 * that reads extracted data.
 */
package com.rentevio.xmltoaster;

import com.rentevio.util.ExpandString;
import com.rentevio.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.xpath.XPath;

class XMLColumnMap {
   /**
    * The logger is static but reassigned by every constructor call, so all instances share it.
    */
   private static Logger log;
   private Element mapping;
   /**
    * Holds the nodes selected for this column, or a single made-up Element in the literal and
    * not-found cases. Entry i pairs with entry i of xmlKeyData.
    */
   private List xmlData;
   /**
    * Holds one ArrayList of XMLKey per entry in xmlData, listing that entry's keyed ancestors and
    * always ending with the root key.
    */
   private ArrayList xmlKeyData;
   private String xpathQuery, sqlName, sqlType, sqlFunction, ifnull;
   private int keyNumber;
   private boolean uid, key, xpath, volatileXML;
   private Properties workingVariables;
   /**
    * Both lists are created lazily and never cleared, so placeholder numbers keep growing if
    * extractColumnData runs again on another document. They stay null until a uid key column or
    * volatile column is processed.
    */
   private ArrayList uidList, volatileList;

   /**
    * Stores the mapping and the shared working variables; nothing is read from the mapping until
    * extractColumnData runs.
    */
   public XMLColumnMap(Element mapping, Properties workingVariables) {
      log = Logger.getLogger(XMLColumnMap.class.getName());

      this.mapping = mapping;
      this.workingVariables = workingVariables;
   }

   /**
    * Returns -99 unless the column is a key with a keyNumber attribute.
    */
   public int getKeyNumber() {
      return(keyNumber);
   }

   public List getColumnData() {
      return(xmlData);
   }

   public String getSQLType() {
      return(sqlType);
   }

   public String getSQLFunction() {
      return(sqlFunction);
   }

   public boolean isColumnKey() {
      return(key);
   }

   public boolean isVolatile() {
      return(volatileXML);
   }

   public String getSQLName() {
      return(sqlName);
   }

   /**
    * Returns false, after logging, in four cases: the mapping lacks xmlElement or sqlName, an
    * attribute value cannot be converted, XPath evaluation fails, or a selected node is neither
    * Element nor Attribute. Otherwise it returns true.
    */
   public boolean extractColumnData(Document xmlInput) {
      Element xmlElement, sqlNameEl;

      xmlElement = mapping.getChild("xmlElement");
      sqlNameEl = mapping.getChild("sqlName");

      if (xmlElement == null) {
         log.fatal("No xmlElement element found under the mapping element!");
         return(false);
      } else if (sqlNameEl == null) {
         log.fatal("No sqlName element found under the mapping element!");
         return(false);
      }

      // The trimmed text is the XPath expression, or the literal value when xpath is false.
      xpathQuery = xmlElement.getTextTrim();
      sqlName = sqlNameEl.getTextTrim();

      Attribute att = null;

      // When an attribute is absent the defaults are: key false, xpath true, uid false, sqlType
      // string, sqlFunction empty, ifnull null, volatile false, keyNumber -99. getBooleanValue and
      // parseInt throw on bad text, which lands in the catch below.
      try {
         att = sqlNameEl.getAttribute("key");
         key = (att == null ? false : att.getBooleanValue());

         att = xmlElement.getAttribute("xpath");
         xpath = (att == null ? true : att.getBooleanValue());

         att = xmlElement.getAttribute("uid");
         uid = (att == null ? false : att.getBooleanValue());

         att = sqlNameEl.getAttribute("sqlType");
         sqlType = (att == null ? "string" : att.getValue());

         att = sqlNameEl.getAttribute("sqlFunction");
         sqlFunction = (att == null ? "" : att.getValue());

         // setting default value to null
         att = sqlNameEl.getAttribute("ifnull");
         ifnull = (att == null ? null : att.getValue());
        
         att = sqlNameEl.getAttribute("volatile"); 
         volatileXML = (att == null ? false : att.getBooleanValue());   
         
         att = sqlNameEl.getAttribute("keyNumber");
         keyNumber = (att == null ? -99 : Integer.parseInt(att.getValue()));

         // only key values should have key numbers
         if (key == false) {
            keyNumber = -99;
         }
         // A negative keyNumber, including the -99 default, only logs a warning; the key flag
         // stays true.
         if (key == true && keyNumber < 0) {
            log.warn("Key elements MUST have a keyNumber attribute - the column will not be picked as a key.");
         }
      } catch (Exception x) {
         log.fatal(new StringBuffer("Exception trying to get the attribute values: ").
                   append(x.toString()).toString());
         return(false);
      }

      // The literal is expanded with the working variables and wrapped in one new Element named
      // after the column, keyed only by the root. The uid, volatile and xmlKeyList settings are
      // never consulted on this path.
      if (xpath == false) {
         log.debug(new StringBuffer("XML specifies literal value [").append(xpathQuery).
                   append("] for column [").append(sqlName).append("]").toString());

         xmlData = new ArrayList(1);
         xmlKeyData = new ArrayList(1);

         xpathQuery = ExpandString.expand(xpathQuery, null,
                                          workingVariables);

         Element newElement = new Element(sqlName);
         newElement.setText(xpathQuery);

         xmlData.add(newElement);

         Element root = xmlInput.getRootElement();
         ArrayList keys = new ArrayList(1);
         keys.add(new XMLKey(root.getName(), root.hashCode()));

         xmlKeyData.add(0, keys);
         return(true);
      }

      // Columns that are both "uid" and "key" get their UID values
      // pre-populated in the input document.
      if (uid && key) {
         log.debug(new StringBuffer("Pre-populating UID elements: ").append(xpathQuery).toString());

         // A path like /ROOT/ORDER/@id splits to "", ROOT, ORDER, @id. Index 1 names the root that
         // recursion starts from, so matching begins at index 2 against the root's children. This
         // runs before the XPath selection, so the selected nodes already hold the placeholders.
         String[] uidpath = xpathQuery.split("/");
         Element root = xmlInput.getRootElement();

         if (uidList == null) {
            uidList = new ArrayList();
         }
         populateUIDs(uidpath, 2, root);
      }

      log.debug(new StringBuffer("Selecting XML data using [").append(xpathQuery).
                append("] for column [").append(sqlName).append("]").toString());


      // getting volatile data
      if (volatileXML && !key && xpath) {
         // Only non-key volatile columns are marked. As with UIDs, the markers are written into
         // the document before selection, so the selected values carry them.
         log.debug(new StringBuffer("Setting up volatile XML data: ").append(xpathQuery).toString());

         String[] volatilepath = xpathQuery.split("/");
         Element root = xmlInput.getRootElement();

         if (volatileList == null) {
            volatileList = new ArrayList();
         }
         populateVolatiles(volatilepath, 2, root);
      }

      try {
         // Paths are evaluated against the root element.
         xmlData = XPath.selectNodes(xmlInput.getRootElement(),
                                     xpathQuery);

         log.debug(new StringBuffer("Number of nodes selected = ").append(xmlData.size()).toString());

         // With nothing selected the column still yields one row. That row is an Element holding
         // ifnull, or the text ~~NOXMLFOUND~~ when no ifnull was given, keyed by the root.
         if (xmlData.size() == 0) {
            xmlData = new ArrayList(1);

            Element newElement = new Element(sqlName);

            // Put the default value
            if (ifnull != null) {
               newElement.setText(ifnull);
            } else {
               newElement.setText("~~NOXMLFOUND~~");
            }
            xmlData.add(newElement);

            Element root = xmlInput.getRootElement();
            ArrayList keys = new ArrayList(1);
            keys.add(new XMLKey(root.getName(), root.hashCode()));

            xmlKeyData = new ArrayList(xmlData.size());
            xmlKeyData.add(0, keys);

         }
      } catch (Exception x) {
         log.fatal(new StringBuffer("Exception selecting nodes: ").
                   append(x.toString()).toString());
         return(false);
      }

      Element xmlKeyList = mapping.getChild("xmlKeyList");

      // xmlKeyData is rebuilt here on every XPath run, sized to the selected data. Entry n must
      // match xmlData entry n, because getKeyedData reads both by the same index.
      xmlKeyData = new ArrayList(xmlData.size());
      // Now, get all the key values.  This is a list of parents
      // above this one that have a repeating number of children.
      // It just indicates all the XML elements above this one whose
      //  names match the elements in the key list.
      if (xmlKeyList != null) {
         // Only the key names are kept, and their order in the mapping does not affect matching.
         List xmlKeys = xmlKeyList.getChildren("xmlKey");
         String keyNames[] = new String[xmlKeys.size()];

         int idx = 0;
         for (Iterator k = xmlKeys.iterator();
              k.hasNext(); ) {
            keyNames[idx] = ((Element)k.next()).getTextTrim();
            log.debug(new StringBuffer("Key[").append(idx).append("] = ").
                      append(keyNames[idx]).toString());
            idx++;
         }

         // Ok, for each one of the data items selected, we travel up
         // the tree saving the name and hashCode of the elements that
         // match the keys in the above list.
         int dataItemNumber = 0;
         for (Iterator i = xmlData.iterator();
              i.hasNext();) {
            Object node = i.next();
            Object parent;

            // An Attribute's ancestors are walked starting from its owning element, and an
            // Element's from its parent. Any other node kind aborts extraction.
            if (node instanceof Attribute == true) {
               parent = ((Attribute)node).getParent();
            } else if (node instanceof Element == true) {
               parent = ((Element)node).getParent();
            } else {
               log.debug("The parent node is not of type Element???");
               return(false);
            }

            ArrayList keyList = new ArrayList();
            // The walk stops at the Document, which is not an Element, so the root element is the
            // last ancestor checked.
            while (parent != null && parent instanceof Element == true) {
               Element parentElement = (Element)parent;
               String parentName = parentElement.getName();
               log.debug(new StringBuffer("Parent name = [").append(parentName).
                         append("]").toString());

               // See if the parent element name matches any of the
               // key names.  If so, add an XMLKey with the parent's
               // name and hashCode to the key list.  This parent
               // element could be repeated in the tree like so:
               // <TOP>
               //   <ELEMENT>
               //    <AnotherElement/>
               //   </ELEMENT>
               //   <ELEMENT>
               //    <AnotherElement/>
               //   </ELEMENT>
               // </TOP>
               // For the <AnotherElement> elements, the code has to
               // know which ELEMENT each one belongs to, so the
               // XML key is named <ELEMENT> and the hashCode of each
               // <ELEMENT> element is stored with the key such that
               // the first <AnotherElement> has a key of
               // ELEMENT / (hashCode of 1st ELEMENT) and the second
               // <AnotherElement> has a key of ELEMENT /
               // (hashCode of 2nd ELEMENT).
               for (int j = 0; j < keyNames.length;
                    j++) {
                  if (parentName.equals(keyNames[j]) == true) {
                     keyList.add(new XMLKey(parentName, parentElement.hashCode()));
                     log.debug(new StringBuffer("Key found [").append(parentName).
                               append("/").append(parentElement.hashCode()).
                               append("]").toString());
                  }
               }

               parent = ((Parent)parent).getParent();
            }

            Element root = xmlInput.getRootElement();
            // The root key is appended last for every item. If the root's name is also listed as a
            // key it appears twice with the same hash, which getKeyedData treats as agreeing.
            keyList.add(new XMLKey(root.getName(), root.hashCode()));

            xmlKeyData.add(dataItemNumber, keyList);
            dataItemNumber++;
         }
      } else {
         log.debug("No repeating elements above this one (number of rows should be 1).");

         Element root = xmlInput.getRootElement();
         ArrayList keys = new ArrayList(1);
         keys.add(new XMLKey(root.getName(), root.hashCode()));

         // every data item is keyed by the root alone
         for (int n = 0; n < xmlData.size(); n++) {
            // The same list object is shared by every entry.
            xmlKeyData.add(n, keys);
         }
      }
      return(true);
   }

   /**
    * Walks the path one segment per level, descending into every child whose name equals the
    * segment, so each repeated occurrence gets its own placeholder. At the last segment, a blank
    * or missing attribute or child element is created if needed and appended to uidList. It is
    * then given the text ${~~UID~~:n:}, where n is its position in uidList; for example, the first
    * one becomes ${~~UID~~:0:}. Nodes that already hold a non-blank value are left alone and not
    * listed.
    */
   private void populateUIDs(String uidpath[], int idx,
                             Element element) {

      if (idx == uidpath.length - 1) {
         // Set this element as a UID.
         if (uidpath[idx].startsWith("@") == true) {
            String attributeName = uidpath[idx].substring(1);

            Attribute att = element.getAttribute(attributeName);
            if (att != null && att.getValue().equals("") == false) {
               return;
            }

            if (att == null) {
               att = new Attribute(attributeName, "");
               element.setAttribute(att);
            }
            uidList.add(att);

            att.setValue(new StringBuffer("${~~UID~~:").
                         append(uidList.size() - 1).append(":}").toString());

         } else {
            Element uid = element.getChild(uidpath[idx]);
            if (uid != null && uid.getTextTrim().equals("") == false) {
               return;
            }

            if (uid == null) {
               uid = new Element(uidpath[idx]);
               element.addContent(uid);
            }
            uidList.add(uid);
            uid.setText(new StringBuffer("${~~UID~~:").
                        append(uidList.size() - 1).append(":}").toString());
         }
      } else {
         List children = element.getChildren();
         for (Iterator i = children.iterator();
              i.hasNext();) {
            Element e = (Element)i.next();

            if (e.getName().equals(uidpath[idx]) == true) {
               populateUIDs(uidpath, idx + 1,
                            e);
            }
         }
      }
   }

   // for handling volatile data
   private void populateVolatiles(String volatilepath[], int idx,
                                  Element element) {

      // Uses the same descent as populateUIDs, but every node at the last segment is marked, even
      // one that already holds a value. A blank value is first replaced by ifnull if one is set,
      // and the value is then kept after the prefix ${~~VOLATILE~~:n:}. For example, an attribute
      // holding abc becomes ${~~VOLATILE~~:0:}abc.
      if (idx == volatilepath.length - 1) {

         if (volatilepath[idx].startsWith("@") == true) {
            String attributeName = volatilepath[idx].substring(1);
            Attribute att = element.getAttribute(attributeName);
            if (att == null) {
               att = new Attribute(attributeName, "");
               element.setAttribute(att);
            }

            // if value for attribute is empty or null set it to the ifnull value, if any, else leave it as is
            String attValue = att.getValue();
            if ((attValue == null || attValue.equals("")) && ifnull != null) {
               att.setValue(ifnull);
            }
            volatileList.add(att);
            att.setValue(new StringBuffer("${~~VOLATILE~~:").
                         append(volatileList.size() - 1).append(":}").
                         append(att.getValue()).toString());
         } else {
            Element volatileElement = element.getChild(volatilepath[idx]);
            boolean newElement = false;
            if (volatileElement == null) {
               volatileElement = new Element(volatilepath[idx]);
               newElement = true;
            }

            // Element text is trimmed before the marker is built, so surrounding whitespace is
            // dropped.
            String elementValue = volatileElement.getTextTrim();
            if (elementValue == null || elementValue.equals("")) {
               volatileElement.setText(ifnull);
            }
            volatileList.add(volatileElement);
            volatileElement.setText(new StringBuffer("${~~VOLATILE~~:").
                                    append(volatileList.size() - 1).append(":}").
                                    append(volatileElement.getTextTrim()).toString());
            // A missing element is attached to its parent only after its text has been set.
            if (newElement == true) {
               element.addContent(volatileElement);
            }
         }

      } else {
         List children = element.getChildren();
         for (Iterator i = children.iterator();
              i.hasNext();) {
            Element e = (Element)i.next();

            if (e.getName().equals(volatilepath[idx]) == true) {
               populateVolatiles(volatilepath, idx + 1,
                                 e);
            }
         }
      }
   }

   public ArrayList getUIDList() {
      return(uidList);
   }

   public ArrayList getVolatileList() {
      return(volatileList);
   }

   public ArrayList getXMLKeyData() {
      return(xmlKeyData);
   }

   /**
    * Returns the SQL text of each data item whose ancestor keys agree with the given key. An item
    * is dropped when any requested key has the same element name as one of the item's keys but a
    * different hash, meaning it sits under a different occurrence of that element. Names the item
    * does not carry never exclude it, and an empty key matches everything. For example, asking for
    * ORDER/17 keeps an item keyed ORDER/17, ROOT/5 and drops one keyed ORDER/42, ROOT/5.
    */
   public ArrayList getKeyedData(ArrayList key) {
      ArrayList data = new ArrayList();

      int idx = 0;
      for (Iterator it = xmlData.iterator();
           it.hasNext(); ) {
         Object obj = it.next();

         // Relies on xmlKeyData running parallel to xmlData.
         ArrayList dataKey = (ArrayList)xmlKeyData.get(idx);

         boolean match = true;
         for (int i = 0; i < key.size() && match == true; i++) {
            XMLKey k1 = (XMLKey)key.get(i);
            for (int j = 0;
                 j < dataKey.size();
                 j++) {
               XMLKey k2 = (XMLKey)dataKey.get(j);

               if (k1.isSameKey(k2) == 1) {
                  match = false;
                  break;
               }
            }
         }

         if (match == true) {
            // String columns become quoted literals with embedded quotes doubled, so O'Brien gives
            // 'O''Brien'. Other types become a ${~~VALUE~~'...'} marker around the doubled-quote
            // value. A node that is neither Element nor Attribute contributes no value, leaving ''
            // for strings and empty text otherwise.
            StringBuffer dataValue = new StringBuffer();

            if (sqlType.equals("string") == true)
               dataValue.append("'");

            String value = null;
            if (obj instanceof Element) {
               value = ((Element)obj).getTextTrim();
            } else if (obj instanceof Attribute) {
               value = ((Attribute)obj).getValue();
            }

            if (value != null) {
               if (sqlType.equals("string") == true) {
                  value = quoteSQLString(value);
               } else {
                  value = sqlParameter(quoteSQLString(value));
               }
               dataValue.append(value);
            }

            if (sqlType.equals("string") == true)
               dataValue.append("'");

            // The function wraps the finished text, including its quotes or marker.
            if (sqlFunction != null && sqlFunction.equals("") == false) {
               dataValue = new StringBuffer(applySQLFunction(sqlFunction, dataValue.toString(),
                                                             workingVariables));
            }
            data.add(dataValue.toString());
         }

         idx++;
      }

      return(data);
   }

   private static String quoteSQLString(String value) {
      // Doubling a single quote is how SQL puts one inside a quoted literal.
      return(value.replaceAll("'", "''"));
   }

   // A value that the SQL does not quote stands in the text as a marker holding it quoted;
   // XMLtoSQL finds each marker with SQL_PARAMETER and sends its value as a statement parameter.
   static final Pattern SQL_PARAMETER = Pattern.compile("\\$\\{~~VALUE~~'((?:[^']|'')*)'\\}");

   /**
    * The output always matches SQL_PARAMETER. Its group 1 gives back the quoted value as passed,
    * still with doubled quotes, because the pattern accepts any run of non-quote characters or ''
    * pairs.
    */
   static String sqlParameter(String quotedValue) {
      return("${~~VALUE~~'" + quotedValue + "'}");
   }

   // The function text is expanded around its ${0}, then the data goes in as it is.
   static String applySQLFunction(String sqlFunction, String data, Properties workingVariables) {
      // The -1 limit keeps trailing empty parts, so text after the last ${0} is not lost. For
      // example, UPPER(${0}) splits into UPPER( and ), giving UPPER( plus the data plus ). Every
      // ${0} receives the same data, which is inserted without expansion; with no ${0} the result
      // is the expanded function text alone, without the data.
      String[] parts = sqlFunction.split("\\$\\{0\\}", -1);
      StringBuffer ret = new StringBuffer(ExpandString.expand(parts[0], null, workingVariables));
      for (int i = 1; i < parts.length; i++) {
         ret.append(data).append(ExpandString.expand(parts[i], null, workingVariables));
      }
      return(ret.toString());
   }
}
