package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Namespace;

/**
 * Maps of built schema parts keyed by namespace-qualified names. It also holds a stack of
 * namespace-prefix layers, one per schema file being read.
 */
public class XSDCache {
  private Logger log = Logger.getLogger(XSDCache.class.getName());
  private HashMap typeCache;
  private HashMap schemaCache;
  private HashMap groupCache;
  private HashMap attributeCache;
  private HashMap attributeGroupCache;
  private HashMap elementCache;

  private HashMap[] namespaceCache;
  private int namespaceIdx;

  /***
   * XSDCache
   */
  public XSDCache() {
    this.typeCache = new HashMap();
    this.schemaCache = new HashMap();
    this.groupCache = new HashMap();
    this.attributeCache = new HashMap();
    this.elementCache = new HashMap();
    this.attributeGroupCache = new HashMap();

    // Fixed number of namespace layers
    this.namespaceCache = new HashMap[100];
    // -1 means no layer. getNamespace and pushNamespaces rely on the index pointing at a pushed
    // layer.
    this.namespaceIdx = -1;
  }

  /***
   * show
   */
  public void show() {
    showCache("Type cache", typeCache);
    showCache("Schema cache", schemaCache);
    showCache("Group cache", groupCache);
    showCache("Attribute cache", attributeCache);
    showCache("Element cache", elementCache);
    showCache("AttributeGroup cache", attributeGroupCache);
  }

  /***
   * showCache
   *
   * @param title String
   * @param map HashMap
   */
  private void showCache(String title, HashMap map) {
    log.info(title);
    log.info("------------------------");
    for(Iterator i = map.keySet().iterator(); i.hasNext(); ) {
      log.info(i.next());
    }
  }

  /***
   * pushNamespaces (namespaces for this entire XSD)
   *
   * @param schemaFileName String
   * @throws Exception
   */
  public void pushNamespaces(String schemaFileName) throws Exception {
    Namespace namespace = null;
    boolean cache;

    // Increase the cache index
    namespaceIdx++;
    // Create a new layer to store namespaces defined below
    namespaceCache[namespaceIdx] = new HashMap();

    // Read the schema start tag from the file
    String schemaElement;
    try {
      byte[] buf = new byte[1024];
      StringBuffer content = new StringBuffer();
      int schemaStart = -1;
      int schemaEnd = -1;
      int read;
      // Reads 1024-byte blocks until the schema start tag is closed. Offsets count the characters
      // decoded so far. Example: '<' at index 10 of a block decoded after 2040 characters gives 2050.
      try (FileInputStream fis = new FileInputStream(schemaFileName)) {
      while(schemaEnd == -1 && (read = fis.read(buf, 0, buf.length)) > 0) {
        String tmp = new String(buf, 0, read);
        int decoded = content.length();
        content.append(tmp);
        for(int i=0 ; i<tmp.length() ; i++) {
          if(schemaStart == -1) {
            if(tmp.charAt(i) == '<') {
              // Splits the text after '<' on whitespace or ':', so both "schema" and a prefixed
              // "xs:schema" tag match.
              String[] elementSplit = tmp.substring(i+1).split("[\\s:]",3);
              if("schema".compareToIgnoreCase(elementSplit[0]) == 0 || (elementSplit.length > 1 && "schema".compareToIgnoreCase(elementSplit[1]) == 0)) {
                schemaStart = i + decoded;
              }
            }
          } else {
            if(tmp.charAt(i) == '>') {
              schemaEnd = i + decoded;
              break;
            }
          }
        }
      }
      }
      // If no schema tag is found, substring(-1, -1) throws. The exception is logged and rethrown.
      schemaElement = content.substring(schemaStart, schemaEnd);
    } catch(Exception ex) {
      log.error("Exception caching schema namespaces [" + schemaFileName + "]", ex);
      throw ex;
    }

    // Each attribute must be a single whitespace-free token, in double or single quotes. Example:
    // xmlns:tns="urn:a" splits into "xmlns:tns", "", "urn:a", giving prefix tns. targetNamespace
    // and a plain xmlns both map prefix "", so whichever comes later wins.
    String[] splitSchemaElement = schemaElement.split("[\\s]");
    cache = false;
    for(int i=0; i<splitSchemaElement.length; i++) {
      cache = false;
      if(splitSchemaElement[i].startsWith("targetNamespace")) {
        String[] tmp = splitSchemaElement[i].split("[\"']");
        namespace = Namespace.getNamespace(tmp[1]);
        cache = true;
      } else if(splitSchemaElement[i].startsWith("xmlns")) {
        String[] tmp = splitSchemaElement[i].split("[\"'=]");
        String[] pre = tmp[0].split(":");
        namespace = Namespace.getNamespace(pre.length < 2 ? "" : pre[1], tmp[2]);
        cache = true;
      }
      if(cache) cacheNamespace(namespace);
    }
  }

  /***
   * popNamespaces (namespaces for this entire XSD)
   */
  public void popNamespaces() {
    // Only moves the index down. The layer's map is replaced on the next push.
    namespaceIdx--;
  }

  /***
   * get the fully qualified namespace
   *
   * @param abbriev String
   * @return String
   */
   public String getNamespace(String abbriev) {
     // Looks only at the newest layer, unlike namespaceItem, which searches all layers.
     String fullNamespace = (String)namespaceCache[namespaceIdx].get(abbriev);
     if (fullNamespace == null) return "";
     return fullNamespace;
   }

   /***
    * cacheNamespace
    *
    * @param namespace Namespace
    */
    private void cacheNamespace(Namespace namespace) {
      String prefix = namespace.getPrefix();
      String uri = namespace.getURI();
      // Cache the namespace mapping
      namespaceCache[namespaceIdx].put(prefix, uri);
    }

   /***
    * namespaceItem
    *
    * @param item String
    * @return String
    */
    private String namespaceItem(String item) {
      // Searches from the newest layer down. Example: "tns:Order" with tns mapped to "urn:a" gives
      // "urn:aOrder". An unmapped prefix leaves just "Order".
      String[] parts = item.split(":");
      String ns;
      // Without a prefix the default namespace is looked up
      if(parts.length == 1) ns = "";
      else ns = parts[0];

      for(int idx = namespaceIdx; idx>=0; idx--) {
        String namespace = (String)namespaceCache[idx].get(ns);
        if(namespace != null) return namespace + parts[parts.length-1];
      }

      return parts[parts.length-1];
    }

  /***
   * putType
   *
   * @param typeName String
   * @param type XSDElementTypeComplex
   */
  public void putType(String typeName, XSDElementTypeComplex type) {
    // Every put and get goes through namespaceItem, so the same qualified name matches across
    // schemas whose prefixes map to the same URI.
    typeName = namespaceItem(typeName);
    typeCache.put(typeName, type);
  }

  /***
   * getType
   *
   * @param typeName String
   * @return XSDElementTypeComplex
   */
  public Object getType(String typeName) {
    typeName = namespaceItem(typeName);
    return typeCache.get(typeName);
  }

  /***
   * putSchema
   *
   * @param schemaName String
   * @param schema Document
   */
  public void putSchema(String schemaName, Document schema) {
    // Schema documents are keyed by the raw name, with no namespace lookup.
    schemaCache.put(schemaName, schema);
  }

  public int schemaCacheSize() {
    return schemaCache.size();
  }
  public void clearSchemaCache() {
    schemaCache = new HashMap();
  }
  public boolean schemaCached(String schemaName) {
    return schemaCache.containsKey(schemaName);
  }

  /***
   * putGroup
   *
   * @param groupName String
   * @param group XSDGroup
   */
  public void putGroup(String groupName, XSDGroup group) {
    groupName = namespaceItem(groupName);
    groupCache.put(groupName, group);
  }

  /***
   * getGroup
   *
   * @param groupName String
   * @return XSDGroup
   */
  public Object getGroup(String groupName) {
    groupName = namespaceItem(groupName);
    return groupCache.get(groupName);
  }

  /***
   * putAttribute
   *
   * @param attributeName String
   * @param attribute XSDAttribute
   */
  public void putAttribute(String attributeName, XSDAttribute attribute) {
    attributeName = namespaceItem(attributeName);
    attributeCache.put(attributeName, attribute);
  }

  /***
   * getAttribute
   *
   * @param attributeName String
   * @return XSDAttribute
   */
  public Object getAttribute(String attributeName) {
    attributeName = namespaceItem(attributeName);
    return attributeCache.get(attributeName);
  }

  /***
   * putElement
   *
   * @param elementName String
   * @param element XSDElement
   */
  public void putElement(String elementName, XSDElement element) {
    elementName = namespaceItem(elementName);
    elementCache.put(elementName, element);
  }

  /***
   * getElement
   *
   * @param elementName String
   * @return XSDElement
   */
  public Object getElement(String elementName) {
    elementName = namespaceItem(elementName);
    return elementCache.get(elementName);
  }

  /***
   * putAttributeGroup
   *
   * @param attGroupName String
   * @param attGroup XSDAttributeGroup
   */
  public void putAttributeGroup(String attGroupName, XSDAttributeGroup attGroup) {
    attGroupName = namespaceItem(attGroupName);
    attributeGroupCache.put(attGroupName, attGroup);
  }

  /***
   * getAttributeGroup
   *
   * @param attGroupName String
   * @return XSDAttributeGroup
   */
  public Object getAttributeGroup(String attGroupName) {
    attGroupName = namespaceItem(attGroupName);
    return attributeGroupCache.get(attGroupName);
  }
}
