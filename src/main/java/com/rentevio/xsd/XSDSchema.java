package com.rentevio.xsd;

import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 *  A representation of the schema. The schema is just a sequence of XSDElement instances.
 *
 */
public class XSDSchema {
    // constants
    public static String SCHEMA      = "schema";
    public static String ELEMENT     = "element";
    public static String COMPLEXTYPE = "complexType";
    public static String ANNOTATION  = "annotation";
    public static String SIMPLETYPE  = "simpleType";
    public static String RESTRICTION = "restriction";
    public static String EXTENSION   = "extension";
    public static String LIST        = "list";
    public static String SIMPLECONTENT  = "simpleContent";
    public static String COMPLEXCONTENT = "complexContent";
    public static String GROUP       = "group";
    public static String ALL         = "all";
    public static String CHOICE      = "choice";
    public static String SEQUENCE    = "sequence";
    public static String ATTRIBUTE   = "attribute";
    public static String ATTRIBUTEGROUP = "attributeGroup";
    public static String IMPORT      = "import";
    public static String INCLUDE     = "include";
    public static String ID_ATT      = "id";
    public static String NAME_ATT    = "name";
    public static String REF_ATT     = "ref";
    public static String TYPE_ATT    = "type";
    public static String ABSTRACT_ATT = "abstract";
    public static String MIXED_ATT   = "mixed";
    public static String BLOCK_ATT   = "block";
    public static String FINAL_ATT   = "final";
    public static String DEFAULT_ATT = "default";
    public static String FORM_ATT    = "form";
    public static String USE_ATT     = "use";
    public static String FIXED_ATT   = "fixed";
    public static String MAXOCCURS_ATT = "maxOccurs";
    public static String MINOCCURS_ATT = "minOccurs";
    public static String ATTFORMDEF_ATT = "attributeFormDefault";
    public static String BLOCKDEF_ATT = "blockDefault";
    public static String ELFORMDEF_ATT = "elementFormDefault";
    public static String FINALDEF_ATT = "finalDefault";
    public static String TARGNAMSP_ATT = "targetNamespace";
    public static String NAMESPACE_ATT = "xmlns";
    public static String VERSION_ATT = "version";
    public static String XMLLANG_ATT = "xml:lang";
    public static String SCHEMALOC_ATT = "schemaLocation";
    public static String BASE_ATT    = "base";


    // items for deafult population
    private Properties   properties;
    private Logger       log;        // logger category
    private XSDCache   cache;      // cache of Schema types

    // the root element
    private XSDElement   root = null;

    // cache of the top level elements in the schema
    private HashMap     topLevelElements;

    // cache of the top level types in the schema
    private HashMap     topLevelTypes;

    // used for logging
    private int         indent;

    // build document
    private Document buildDocument;
    private Element[] elementPath;
    private int elementPathIdx;
    private XSDElement[] schemaPath;
    private int schemaPathIdx;
    private String[] newTrigger;
    private boolean firstCall;
    private boolean schemaDefined;

    private SAXBuilder builder;

    private String schemaRoot;
    private ArrayList        imageElements;   // images
    private int              imageFontSize;
    private ArrayList schemaFileNames;
    private int schemaFileNamesIdx;

    // data
    private String id;
    private String attributeFormDefault;
    private String blockDefault;
    private String elementFormDefault;
    private String finalDefault;
    private String targetNamespace;
    private String version;
    private String xml_lang;   // Note special case!

    /**
     * Create instance of class
     */
    public XSDSchema(Properties properties, int indent) {
        this.properties     = properties;
        this.cache          = new XSDCache();
        // every instance and main share the same logger name
        this.log            = Logger.getLogger(XSDSchema.class.getName());
        root                = null;   // no schema used for now

        this.indent         = indent;
        schemaDefined       = false;
        builder             = new SAXBuilder();
        // don't resolve external entities in the parsed schemas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }

    /**
     *  Build a representation of the XML Schema from a Document that has
     *  been built by parsing a string representation of the schema or by reading
     *  the schema from a file.
     *
     *  A Map of the top level elements is also constructed.
     *
     *  @param  doc             the Document produced by the parser
     *  @return                 success or failure
     *
     */
    public boolean build(String fileName, Document doc) {
        // The whole file set is walked twice. The first round fills the type cache, so that
        // references in the second round can resolve to types declared later or in imported files.
        log.debug(indent + ": " + "Building representation of the XML schema");

        topLevelElements = new HashMap();
        topLevelTypes    = new HashMap();
        schemaFileNames = new ArrayList();
        schemaFileNamesIdx = 0;
        schemaFileNames.add(fileName);

        // 1st round
        cache.putSchema("main", doc);
        // privateBuild aborts on a broken element, complex type or group in the main file. A
        // failing import or include only logs a warning.
        if (!privateBuild(fileName, doc, true)) {
            log.fatal("Error building the schema");
            return false;
            }

        // 2nd round
        cache.clearSchemaCache();
        // Clearing the schema cache makes the second round load every import and include again.
        // Otherwise the schemaCached check would skip all of them.
        cache.putSchema("main", doc);
        if (!privateBuild(fileName, doc, true)) {
            log.fatal("Error building the schema");
            return false;
            }

        // find top level elements
        XSDElement topLevelElement;
        // HashMap iteration order is unspecified. Unless a name equals schemaRoot, root ends up as
        // whichever entry is visited last.
        Iterator itElements = topLevelElements.values().iterator();
        while (itElements.hasNext()) {
            topLevelElement = (XSDElement)itElements.next();
            root = topLevelElement;
            if (schemaRoot != null  &&  topLevelElement.getName().equals(schemaRoot))
                break;   // fix document root to match what the caller set
            }

        // if no top level root element: look for top level types (will take first type?!)
        if (root == null) {
            // This runs only when the main file has no top-level element. The chosen type is the
            // first one the HashMap yields, which is not necessarily the first in the file.
            XSDElementTypeComplex topLevelComplexType;
            Iterator itTypes = topLevelTypes.values().iterator();
            while (itTypes.hasNext()) {
                // only the first top level type becomes the root
                if (root != null) {
                    // The remaining types are still consumed so that each extra one logs a
                    // warning.
                    itTypes.next();
                    log.warn("More than one top level complex type has been defined - default root element set the first type.");
                    continue;
                    }

                // create a root element of the requested type
                topLevelComplexType = (XSDElementTypeComplex)itTypes.next();
                // The element uses indent 0 and is named "root" until show() or schemaRoot renames
                // it.
                root = new XSDElement(0);
                root.setElementType(topLevelComplexType);
                root.setName("root");   // a place holder
                log.info("Root element defaulted to type: " + topLevelComplexType.getName());
                }
            }

        log.debug(indent + ": " + "XML Schema representation built successfully");

        schemaDefined = true;
        return true;
        }

    /*
     * Recursive build() implementation so we can deal with import/includes at the TOP
     * level of the schema.
     */
    private boolean privateBuild(String fileName, Document doc, boolean topLevel) {

        // get Schema root element
        Element         element;
        // Each call handles one file. The main file passes topLevel true; imports and includes
        // pass false, so their components never enter topLevelElements or topLevelTypes.
        Element         xsdroot = doc.getRootElement();
        String          elementName = xsdroot.getName();
        if (!elementName.equals(SCHEMA)) {
            log.fatal("The root element of the XML document is not <" + SCHEMA + ">");
            return false;
            }

        // process Schema attributes
        id                  = xsdroot.getAttributeValue(ID_ATT);
        // These fields are overwritten by every recursive call. After build they hold the values
        // of the last file read, which is not necessarily the main schema. getDocument uses
        // targetNamespace.
        attributeFormDefault = xsdroot.getAttributeValue(ATTFORMDEF_ATT);
        blockDefault        = xsdroot.getAttributeValue(BLOCKDEF_ATT);
        elementFormDefault  = xsdroot.getAttributeValue(ELFORMDEF_ATT);
        finalDefault        = xsdroot.getAttributeValue(FINALDEF_ATT);
        targetNamespace     = xsdroot.getAttributeValue(TARGNAMSP_ATT);
        version             = xsdroot.getAttributeValue(VERSION_ATT);
        xml_lang            = xsdroot.getAttributeValue(XMLLANG_ATT);

        // cache namespaces in this schema
        try {
            // Namespaces are pushed here and popped at the end of this call, so each recursion
            // level sees its own file's prefixes. Every exit pops them.
            cache.pushNamespaces(fileName);
            }
        catch (Exception x) {
            log.fatal("Exception caching namespaces: " + x.toString());
            cache.popNamespaces();
            return false;
            }

        // look for import/include's at the first recursion
        String schemaName;
        Document importDoc;
        Iterator itSchemaElements = xsdroot.getChildren().iterator();
        while (itSchemaElements.hasNext()) {
            element = (Element)itSchemaElements.next();

            // check element name
            String elName = element.getName();
            if (!elName.equals(IMPORT)  &&  !elName.equals(INCLUDE))
                continue;

            // we know we have an import/include
            schemaName = element.getAttributeValue(SCHEMALOC_ATT);
            // The key is the schemaLocation text as written, not the resolved path. The same file
            // reached through two different relative strings is loaded twice.
            if (cache.schemaCached(schemaName)) {
                 log.debug("Schema already cached... ignoring");
                 continue;
                }

            // build import or include doc
            log.debug(elName + " schema [" + schemaName + "]");
            try {
                String schemaNameWithPath = null;
                // The location is resolved against the file that holds the import, the top of
                // schemaFileNames. Example: source "a/b/c/main.xsd", location "../../x/t.xsd"
                // gives relUp 2, keeps "a", and yields "a/x/t.xsd".
                if (schemaName.startsWith("..")) {
                    String[] srcFileName = ((String)schemaFileNames.get(schemaFileNamesIdx)).split("[/\\\\]");
                    String[] schemaNameArray = schemaName.split("[/\\\\]");
                    int relUp = 0;
                    int n = 0;
                    StringBuffer buf = new StringBuffer();
                    // n is incremented even on the failing test, which is why it is reset below. A
                    // location made only of ".." segments runs past the array, and the exception
                    // lands in the catch.
                    while (schemaNameArray[n++].equals(".."))
                        relUp++;
                    n = 0;
                    // This keeps the directory part of the source path minus relUp levels. The
                    // file name itself is the last segment, hence the extra -1.
                    while (n < srcFileName.length - 1 - relUp)
                        buf.append(srcFileName[n++] + File.separator);

                    // The ".." segments are skipped, and the rest of the location is appended with
                    // the platform separator.
                    n = relUp;
                    while (n < schemaNameArray.length) {
                        buf.append(schemaNameArray[n]);
                        if (n < schemaNameArray.length - 1)
                            buf.append(File.separator);
                        n++;
                        }

                    schemaNameWithPath = buf.toString();
                    }
                else {
                    // Locations without a leading ".." are taken as relative to the parent
                    // directory of the importing file.
                    File srcFile = new File((String)schemaFileNames.get(schemaFileNamesIdx));
                    String path = srcFile.getParent();
                    schemaNameWithPath = path + File.separator + schemaName;
                    }
                importDoc = builder.build(new FileReader(schemaNameWithPath));
                // Push before recursing and pop after, so nested relative imports resolve against
                // their own file.
                schemaFileNames.add(schemaNameWithPath);
                schemaFileNamesIdx++;
                // Marks this location as loaded for the rest of the current round.
                cache.putSchema(schemaName, doc);   // record that we have cached it

                // recurse to build the import...
                privateBuild(schemaNameWithPath, importDoc, false);
                // The recursive result is not checked. A failing imported file does not stop its
                // parent.
                schemaFileNames.remove(schemaFileNamesIdx);
                schemaFileNamesIdx--;
                }
            catch (Exception x) {
                // A null entry is stored so the same broken location is not tried again in this
                // round.
                log.warn("Exception loading an import/include schema: " + x.toString());
                // we'll carry on with the hope that this one wasn't important!
                // i.e. will find the info we need elsewhere...
                cache.putSchema(schemaName, null);   // in case later someone asks for it
                }
            }

        // process Schema elements
        final int numPasses = 2;
        // Two passes per file let an element or group that refers to a complex type declared
        // further down find it in the cache on the second pass. Together with the two rounds in
        // build, each component of the main file is built four times, and later builds replace
        // earlier map entries.
        for (int x = 0; x < numPasses; x++) {  // make two passes through doc elements

        itSchemaElements = xsdroot.getChildren().iterator();
        while (itSchemaElements.hasNext()) {
            element = (Element)itSchemaElements.next();
            elementName = element.getName();
            log.debug(indent + ": " + "Element <" + elementName + ">");

            if (elementName.equals(ELEMENT)) {
                XSDElement thisDocRoot = new XSDElement(indent);
                if (!thisDocRoot.build(element, cache, "")) {
                    log.fatal("Error processing the schema");
                    cache.popNamespaces();
                    return false;
                    }

                // save elements from the top level of all docs (i.e. individually processed docs)
                if (topLevel) {
                    topLevelElements.put(thisDocRoot.getName(), thisDocRoot);
                    }
                }
            else if (elementName.equals(SIMPLETYPE)) {
                // top level simple types are not processed here
                }
            else if (elementName.equals(COMPLEXTYPE)) {
                XSDElementTypeComplex et = new XSDElementTypeComplex(indent);
                if (!et.build(element, cache, "")) {
                    log.fatal("Error building a complex type");
                    cache.popNamespaces();
                    return false;
                    }
                log.debug("Adding type <" + et.getName() + "> to type cache");
                cache.putType(et.getName(), et);   // add complex type to cache

                if (topLevel)
                    topLevelTypes.put(et.getName(), et);
                }
            else if (elementName.equals(GROUP)) {
                XSDGroup group = new XSDGroup(indent);
                if (!group.build(element, cache, "")) {
                    log.fatal("Error building a group");
                    cache.popNamespaces();
                    return false;
                    }
                }
            else if (elementName.equals(ATTRIBUTEGROUP)) {
                // Attribute groups and attributes that fail to build only log a warning;
                // processing continues.
                XSDAttributeGroup attributeGroup = new XSDAttributeGroup();
                if (!attributeGroup.build(element, cache, "")) {
                    log.warn("Error building an attribute group");
                    }
                }
            else if (elementName.equals(ATTRIBUTE)) {
                XSDAttribute attribute = new XSDAttribute();
                if (!attribute.build(element, cache, "")) {
                    log.warn("Error building an attribute object");
                    }
                }
            else if (elementName.equals(IMPORT)  ||  elementName.equals(INCLUDE)) {
                // ignore we have done these earlier
                }
            else {
                log.debug(indent + ": " + "Unexpected element <" + elementName + "> found and ignored");
                }
            }

        } // passes

        // restore namespaces (if any) for this schema
        cache.popNamespaces();

        return true;
        }

    /**
     * Run this class (i.e. process a command line input string describing an XML Schema)
     *
     * This is only run when testing the class, of course, if it called as part of a program
     * to interrogate an XML Schema.
     */
    public static void main(String args[]) {
        Logger log = Logger.getLogger(XSDSchema.class.getName());

        try {
            XSDSchema schema = new XSDSchema(null, 0);
            SAXBuilder builder = null;
            Document schemaXML = null;
            boolean htmlForm = false;
            boolean rootNameFlag = false;
            String schemaFileName = null;
            String rootName = null;

            // "-rootName" consumes the following argument. Any other argument is taken as the
            // schema file, and the last one wins.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-htmlForm"))
                    htmlForm = true;
                else if (args[i].equals("-rootName"))
                    rootNameFlag = true;
                else if (rootNameFlag) {
                    rootName = args[i];
                    rootNameFlag = false;
                }
                else
                    schemaFileName = args[i];
            }
            if (schemaFileName == null) {
                log.fatal("The name of XSD schema was not specified.");
                return;
                }

            File sf = new File(schemaFileName);
            if (sf == null) {
                log.fatal("Could not find the schema file [" + args[0] + "]");
                return;
                }
            // An absolute path is passed so relative import locations have a parent directory to
            // resolve against.
            String schemaFile = sf.getAbsolutePath();
            log.info("Reading the schema from the file [" + schemaFile + "]");

            builder = new SAXBuilder();
            // don't resolve external entities in the parsed schema
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            schemaXML = builder.build(new FileReader(schemaFile));

            if (!schema.build(schemaFile, schemaXML)) {
                log.fatal("Error building the schema...");
                return;
                }

            log.info("Show schema...");
            schema.show(htmlForm, rootName);
            }
        catch (Exception x) {
            log.fatal("Exception: " + x.toString());
            x.printStackTrace();
            }
        }

    /**
     *  Get a reference to the Scema cache. This lets calling objects add classes to the cache
     *  that they may build when processing their representation.
     *
     *  @return     reference to the cache
     *
     */
    public XSDCache getCache() {
        return cache;
        }

    /**
     * Generate the schema.
     */
    public void show(boolean htmlForm, String rootName) {
        // The rename is permanent; root keeps the new name after show returns.
        if (root != null) {
            if (rootName != null)
                root.setName(rootName);
            root.show(0, false, htmlForm);
        }
        else {
            log.info("No root element defined so can't show schema.");
            log.info("Top level types = " + topLevelTypes.size());
            }
        }

    /**
     * Generate a list of the schema items
     */
    public LinkedList getListOfSchemaItems() {
        LinkedList listOfSchemaItems = new LinkedList();
        if (root != null) {
            root.getListOfSchemaItems(0, false, listOfSchemaItems);
            }
        return listOfSchemaItems;
        }

    /**
     * initDoc must run before populateDoc or throwNew, because it allocates the path arrays and
     * the trigger table. It also discards all pending triggers from an earlier document.
     */
    public void initDoc() {
        // document to update
        buildDocument = new Document();
        
        // Without a built schema, the root comes from schemaRoot or from the first populateDoc
        // call.
        if (!schemaDefined)
            root = null;   // so default shemeless root will be built on first call

        // create document root
        if (root != null) {
            buildDocument.setRootElement(new Element(schemaRoot != null ? schemaRoot : root.getName()));
        } else
            buildDocument.setRootElement(new Element(schemaRoot != null ? schemaRoot : "root"));

        
        // kludge: assume max element depth 100 and max elements with new element trigger i.e. 100
        elementPath = new Element[100];
        // elementPath and schemaPath allow paths of at most 100 tokens, and newTrigger allows at
        // most 100 pending triggers. A longer path throws ArrayIndexOutOfBoundsException, which
        // populateDoc's catch only logs.
        elementPathIdx = 0;
        schemaPath  = new XSDElement[100];
        schemaPathIdx  = 0;
        newTrigger     = new String[100];
        firstCall          = true;
        }
        
    /**
     * Must be set before initDoc or fillDoc to affect the root name.
     */
    public void setSchemaRoot(String rootName) {
        schemaRoot = rootName;
        }

    /**
     * elementSpec is dot-separated from the root, e.g. "order.line.qty" or "order.line.@id". Any
     * failure is logged and swallowed, so the caller is never told whether the value was stored.
     */
    public void populateDoc(String elementSpec, String value, boolean nil, String appendSeparator) {
        try {
        // process element
        String[] path = elementSpec.split("\\.");

        // now check number of elements in spec
        log.debug(elementSpec + " contains " + path.length + " elements");
        for (int q =0; q < path.length; q++) {
            log.debug("path[" + q + "] = " + path[q]);
            }

        // just stop processing this and go around for the next column if no blank?!
        if (path.length == 0) {
            // split drops trailing empty strings, so this happens only for a spec made of dots. An
            // empty spec yields one empty token.
            log.warn("Zero length element spec [" + elementSpec + "]?");
            return;
            }

        // create a root element with which to work
        if (!schemaDefined  &&  firstCall) {
            // Only the first call after initDoc names the root without a schema. Later calls'
            // first token is not compared with it.
            if (schemaRoot != null) {
                log.debug("Not using a schema - so creating the root element with the first specified element [" + schemaRoot + "]");
                buildDocument.setRootElement(new Element(schemaRoot));
            } else  {
                log.debug("Not using a schema - so creating the root element with the first specified element [" + path[0] + "]");
                log.debug("element spec: [" + elementSpec + "]");
                buildDocument.setRootElement(new Element(path[0]));             
            }
            firstCall = false;
            }

        // set first element on path
        elementPath[0]  = buildDocument.getRootElement();
        // With a schema, the schema path starts at root, and every token must be a child of the
        // previous one in the schema.
        schemaPath[0] = root;
        if (schemaDefined  &&  !elementPath[0].getName().equals(path[0])) {
            log.warn("The first element [" + path[0] + " is not the root element");
            return;
            }

        // find elements already existing: if !found create it
        int idx = 1;
        Element docElement;
        XSDElement schemaElement = null;
        boolean elementCreated = false;
        boolean xToManyElement = false;
        // xToManyElement is reset for each token, so only the last token's cardinality matters.
        // elementCreated is not reset, so creating any element on the path stops the extra sibling
        // below.
        for (; idx < path.length; idx++) {
            xToManyElement = false;

            // attribute set the element to point to the parent
            if (path[idx].startsWith("@")) {
                // Tokens after an attribute token are ignored. idx is raised so the idx-- below
                // points back at the attribute.
                idx++;       // assume attribute is last token in <elementSpec>
                break;
                }

            // element
            docElement = findElement(elementPath[idx-1], path[idx]);

            // check that element exists in schema
            if (schemaDefined) {
                // The schemaElement found here is the one tested by xToMany() for this same token.
                schemaElement = schemaPath[idx-1].getChild(path[idx]);
                if (schemaElement == null) {
                    log.warn("The element [" + path[idx] + "] is not in the schema...");
                    return;
                    }
                schemaPath[idx] = schemaElement;
                }

            // findElement returns the last child with this name, so values go into the most
            // recently created repeat.
            if (docElement == null) {
                // some new element in schema
                log.debug("Element [" + path[idx] + "] does not exist - will create it");
                docElement = new Element(path[idx]);
                elementPath[idx] = docElement;
                addElementToDocument(schemaPath[idx-1], elementPath[idx-1], docElement);

                // generate element spec string up to current point.
                StringBuffer tmp = new StringBuffer();
                for (int j = 0; j <= idx; j++) {
                    if (tmp.length() != 0)
                        tmp.append(".");
                    tmp.append(path[j]);
                    }
                // The return value is ignored. The call only consumes any pending trigger for this
                // path, so the freshly created element is not duplicated by a later call.
                triggerNew(tmp.toString());
                elementCreated = true;
                }
            else {
                // do we have a new trigger set which forces creation of a new element
                log.debug("Element [" + path[idx] + "] does exist... checking if we should create a new one...");
                StringBuffer tmp = new StringBuffer();
                for (int j = 0; j <= idx; j++) {
                    if (tmp.length() != 0)
                        tmp.append(".");
                    tmp.append(path[j]);
                    }

                // After throwNew("order.line"), the next spec through "order.line" adds a new
                // <line> sibling instead of reusing the last one. The trigger is consumed by that
                // one match.
                if (triggerNew(tmp.toString())) {
                    log.debug("New element trigger detected");
                    // create element
                    docElement = new Element(path[idx]);
                    elementPath[idx] = docElement;
                    addElementToDocument(schemaPath[idx-1], elementPath[idx-1], docElement);
                    }
                else {
                    // do we allow an extra m - n element even if element exists?
                    if (schemaDefined  &&  schemaElement.xToMany()) {
                        // Only takes effect if this is the last token. The value then goes into a
                        // new sibling instead of overwriting.
                        xToManyElement = true;
                        }
                    else {
                        // no: just put value in final element in spec
                        log.debug("X..1 cardinality... just keep going...");
                        }
                    }
                }
            elementPath[idx] = docElement;
            } // for all tokens in elementSpec


        // have built required elements: now create/enter attribute or element
        idx--;
        // For "order.line.@id", idx is 2 here, and the attribute is set on the <line> at
        // elementPath[1]. A nil value leaves the attribute untouched.
        if (path[idx].startsWith("@")) {
            if (!nil) {
                log.debug("Setting attribute [" + path[idx] + "] (on " + path[idx-1] + ") to [" + value + "]");
                elementPath[idx-1].setAttribute(path[idx].substring(1, path[idx].length()), value);
                }
            }
        else {
            boolean appendValid = false;
            String separatorChar = null;
            if (appendSeparator != null  &&  !appendSeparator.equals("")) {
                try {
                    // The expected form is name(kind), e.g. "append(comma)", which splits into two
                    // tokens. Only the text inside the parentheses is used. An unknown kind falls
                    // back to replacing the text.
                    String[] tokens = appendSeparator.split("[()]");
                    if (tokens.length != 2)
                        throw new Exception("");
                    if (tokens[1].equals("newline"))
                        separatorChar = "\n";
                    else if (tokens[1].equals("comma"))
                        separatorChar = ", ";
                    else if (tokens[1].equals("dash"))
                        separatorChar = " - ";
                    else if (tokens[1].equals("space"))
                        separatorChar = " ";
                    else 
                        throw new Exception("");

                    appendValid = true;
                    }
                catch (Exception x) {
                    appendValid = false;
                    }
                }

            if (appendValid) {
                if (!nil) {
                    log.debug("Append data to element [" + path[idx] + "] to [" + value + "]");
                    // The separator goes between values only. Nil values are not appended.
                    String data = elementPath[idx].getText();
                    data += (data.length() == 0 ? "" : separatorChar)  +  value;
                    elementPath[idx].setText(data);
                    }
                }
            else {
                // Example: with a repeatable qty already under the last <line>, each
                // "order.line.qty" call adds another <qty> rather than overwriting.
                if (xToManyElement  &&  !elementCreated) {
                    log.debug("Creating an 0..m element [" + path[idx] + "] with value [" + value + "]");
                    docElement = new Element(path[idx]);
                    if (nil)
                        docElement.setAttribute("nil", "true");
                    docElement.setText(value);
                    elementPath[idx] = docElement;
                    addElementToDocument(schemaPath[idx-1], elementPath[idx-1], docElement);
                    }
                else {
                    log.debug("Setting element [" + path[idx] + "] to [" + value + "]");
                    elementPath[idx].setText(value);
                    if (nil)
                        elementPath[idx].setAttribute("nil", "true");
                    }
                }
            }
        } // eo try
        catch (Exception x) {
            log.warn("Exception populating the document [" + elementSpec + "][" + value + "]: " + x.toString());
            x.printStackTrace();
            }
        } // populateDoc

    private void addElementToDocument(XSDElement schemaParent, Element documentParent, Element newChild) {
        // Keeps children in the order of the schema's sequence. An empty parent or an element with
        // no schema needs no ordering.
        if (schemaParent == null  ||  documentParent.getChildren().size() == 0) {
            // no schema or document - so nothing to restrict ordering!
            documentParent.addContent(newChild);
            return;
            }
        else {
        // place elements in correct order: currently written with sequence restriction only
        XSDElement[] xsdChildren = schemaParent.getChildren();

        // childIdx counts element children only. It matches the content index used by addContent
        // only while the parent holds no text or other non-element content.
        Object[] children = documentParent.getChildren().toArray();
        Element child = null;
        String newChildName = newChild.getName();

        boolean afterFlag = false;
        int childIdx = 0;
        int xsdIdx = 0;
        // xsdIdx only moves forward. A document child whose name is not in the schema scans to the
        // end, after which the new child is appended.
        while (childIdx < children.length  &&  !afterFlag) {

            // skip any elements with same name: we'll deal with these later
            child = (Element)children[childIdx];
            // Existing children with the new name are stepped over, so a new repeat lands after
            // its earlier copies.
            if (child.getName().equals(newChildName)) {
                childIdx++;
                continue;
                }

            // find child in schema: if schemaChild name is same as parent name we can insert the
            // new child after this match child in the parent i.e. before the next document structure
            // element
            while (xsdIdx < xsdChildren.length  &&  xsdChildren[xsdIdx] != null) {
                // The schema lists the new name before the current document child's name, so the
                // new child is inserted in front of that child. The decrement cancels the
                // increment below. Example: schema a,b,c, document a,c, adding b gives a,b,c.
                if (xsdChildren[xsdIdx].getName().equals(newChildName)) {
                    afterFlag = true;
                    childIdx--;
                    break;
                    }
                if (xsdChildren[xsdIdx].getName().equals(child.getName()))
                    break;
                xsdIdx++;
                }

            // next parent child
            childIdx++;
            }

        // advance past child elements with same name
        while (childIdx < children.length - 1  &&  child.getName().equals(newChildName)) {
            child = (Element)children[++childIdx];
            }

        // A null-terminated getChildren() array is assumed; the scan above stops at the first
        // null.
        if (childIdx < children.length)
            // insert before childIdx element
            documentParent.addContent(childIdx, newChild);
        else
            // add at end (can't find correct location)
            documentParent.addContent(newChild);
        }
        } // addElementToDocument()


    /**
     * Schedules one forced new element for the given spec. A spec already pending in any slot is
     * not added twice. When all 100 slots are full, the request is dropped with a warning.
     */
    public void throwNew(String elementSpec) {
        log.debug("adding throwNew [" + elementSpec + "]");

        // has this been thrown already? A consumed trigger leaves an empty slot before it.
        for (int i = 0; i < newTrigger.length; i++) {
            if (elementSpec.equals(newTrigger[i])) {
                log.debug("trigger already exists so not added");
                return;
                }
            }
        for (int i = 0; i < newTrigger.length; i++) {
            if (newTrigger[i] == null) {
                newTrigger[i] = elementSpec;
                log.debug("new trigger added");
                return;
                }
            }

        log.warn("Too many new element triggers... can't add a new one!");
        return;
        }

    /**
     * Consumes the first matching trigger, so each throwNew forces exactly one new element.
     */
    private boolean triggerNew(String elementSpec) {
        log.debug("checking triggerNew [" + elementSpec + "]");
        for (int i = 0; i < newTrigger.length; i++) {
            if (newTrigger[i] != null  &&
               newTrigger[i].equals(elementSpec)) {
                newTrigger[i] = null;
                log.debug("activate triggerNew [" + elementSpec + "] (" + i + ")");
                return true;
                }
            }

        return false;
        }

    /**
     * Searches direct children only, from the end, so the latest child with the name wins. Returns
     * null when there is none.
     */
    private Element findElement(Element parent, String childName) {
        List children = parent.getChildren();
        ListIterator it = children.listIterator();
        while (it.hasNext()) {
            it.next();
            }

        Element child;
        while (it.hasPrevious()) {
            child = (Element)it.previous();   // look from end backwards until we find child
            if (child.getName().equals(childName))
                return child;
            }

        return null;
        }

    public Document getDocument()  {

        // Only the root element gets the "tns" namespace; children keep no namespace. The document
        // is changed in place on every call.
        if (targetNamespace != null) {
            Element e = buildDocument.getRootElement();
            Namespace ns = Namespace.getNamespace("tns", targetNamespace);
            e.setNamespace(ns);
            buildDocument.setBaseURI(targetNamespace);
            }
        return buildDocument;
        }

    public void fillDoc() {
        log.debug("fillDoc()");
        // Does nothing when no schema was built.
        if (schemaDefined  &&  root != null) {
            log.debug("fillDoc() = schema defined");
            fillMandatoryChildren(root, schemaRoot != null ? schemaRoot : root.getName(), buildDocument);
            }
        }

    private void fillMandatoryChildren(XSDElement currentElement, String elementSpec, Document doc) {
        // process child elements in depth first order
        XSDElement[] children = currentElement.getChildren();
        // The children array is read up to its first null entry. Every child is descended into,
        // not only mandatory ones, so mandatory descendants of optional elements are filled
        // wherever those elements exist.
        for (int i = 0; children[i] != null; i++) {
            log.debug("fill child [" + children[i] + "]?");
            if (children[i].isMandatory()) {
                log.debug("child [" + children[i] + "] is mandatory");
                addMandatoryElementToDocument(elementSpec + "." + children[i].getName(), currentElement, doc.getRootElement());
                }
            fillMandatoryChildren(children[i], elementSpec + "." + children[i].getName(), doc);
            }

        // now process any attributes at the current level
        List attList = currentElement.getAttributeList();
        // The attribute spec ends in "@name", and the owning element is passed, because its
        // getDefaultAttValue supplies the value.
        if (attList != null) {
            Iterator it = attList.iterator();
            XSDAttribute att;
            while (it.hasNext()) {
                att = (XSDAttribute)it.next();
                if (att.isMandatory()) {
                    addMandatoryElementToDocument(elementSpec + ".@" + att.getName(), currentElement, doc.getRootElement());
                    }
                }
            }
        }

    /**
     * Walks elementSpec from the given element and follows every matching branch. Example: for
     * "order.line.qty", it recurses into each <line> with "line.qty" and adds <qty> to those that
     * have none.
     */
    private void addMandatoryElementToDocument(String elementSpec, XSDElement schemaElement, Element element) {
        String[] eSpec = elementSpec.split("\\.");
        int idx = 1;
        // Each recursion level checks that the spec's first token is the element it was given.
        if (!eSpec[0].equals(element.getName())) {
            log.warn("The parent element [" + element.getName() + "] does not match the element spec [" + elementSpec + "]");
            return;
            }

        if (idx < eSpec.length) {
            // An existing attribute is never overwritten.
            if (eSpec[idx].startsWith("@")) {
                String attname = eSpec[idx].substring(1, eSpec[idx].length());
                Attribute att = element.getAttribute(attname);
                if (att == null) {
                   element.setAttribute(attname, schemaElement.getDefaultAttValue(attname));
                   }
                return;
                }

            // form new element spec to pass down in order to reach end of path or match elements to process further
            StringBuffer tmp = new StringBuffer();
            for (int i = idx; i < eSpec.length; i++) {
                if (tmp.length() != 0)
                    tmp.append(".");
                tmp.append(eSpec[i]);
                }

            // now get all children to process i.e. we have branched
            Iterator it = element.getChildren(eSpec[idx]).iterator();
            // The last token is created only when no child of that name exists yet.
            if (!it.hasNext() && idx == eSpec.length - 1) { // Create new Element if the element does not exist at all
                Element newel = new Element(eSpec[idx]);
                addElementToDocument(schemaElement, element, newel);
                return;
                }

            // A missing intermediate element is not created; that branch is left empty.
            if (!it.hasNext()) {  // no need to process as no one will enter this part of the document
                return;
                }
            else if (it.hasNext() && idx == eSpec.length - 1) {   // we have already added all the elements we need
                return;
                }
            else {
                // The remaining spec starts with the child's name, so the name check at the next
                // level holds.
                while (it.hasNext()) {
                    addMandatoryElementToDocument(tmp.toString(), schemaElement, (Element)it.next());
                    }
                }
            }
        }
    } // class
