/*
 * Turns a script of xmlselect statements into an XML document. main reads command-line options and
 * a JDBC properties file, opens a connection, loads the script and prints the result. setSQL scans
 * the script statement by statement, with statements separated by #go#. It expands include and
 * submapping commands and hands each xmlselect to the XMLSelect parser, which supplies regenerated
 * SQL, mapping lines, a schema file and a root. Each script buffer becomes one Query and each
 * xmlselect one mapping array, kept in two parallel lists. makeXML then runs every query, applies
 * its mapping lines to each fetched row through the XSDSchema and returns the schema's document.
 */
package com.rentevio.xmltoaster;

import com.rentevio.parser.XMLSelect;
import com.rentevio.query.Query;
import com.rentevio.util.Logger;
import com.rentevio.xsd.XSDSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SQLtoXML
{
    private static Logger       log         = Logger.getLogger(SQLtoXML.class.getName());
    /**
     * Formatter for date comparisons and date parsing of column values. Each Query built by setSQL
     * is handed the object held here at that time. setDateFormat replaces the object rather than
     * changing it, so it must be called before setSQL to reach the queries.
     */
    private        SimpleDateFormat dateFormat;
    /**
     * Parameter document passed to each query at run time; its root holds one child element per
     * parameter name, and that element's text is the value.
     */
    private        Document         parameters;
    /**
     * One Query per script buffer: the top-level script first, then one for each submapping file
     * in the order its command is met, nested ones included. makeXML pairs the n-th entry here
     * with the n-th entry of mappingsList.
     */
    private        ArrayList        queryList;
    private        Connection       connection;
    private        String           rootDirectory;
    private        String           schemaFileName;
    private        XSDSchema        schema;
    /**
     * Gate checked by makeXML; it becomes true when the parsed statement names no schema or when
     * the named schema file was read and built.
     */
    private        boolean          schemaOK;
    /**
     * One String array per parsed xmlselect statement, each element one line of the parser's
     * mapping text. A buffer yields one Query but one array per xmlselect, and makeXML runs only
     * when the two lists end up the same size.
     */
    private        ArrayList        mappingsList;
    private        String           defaultDateFormat = "yyyy-MM-dd";
    /**
     * Created on the first xmlselect and reused through ReInit for every later one, submapped
     * files included.
     */
    private        XMLSelect        parser;
    /**
     * Keeps the buffer as the caller gave it, because the scan works on a filtered copy and never
     * edits this one.
     */
    private        StringBuffer     preParsedSQL;
    /**
     * Set by setSQL so that the first schema file named after it replaces any earlier one;
     * setSchemaFile clears it again.
     */
    private        boolean          newSQLStatement;
    /**
     * Root and namespace are overwritten by every parsed xmlselect, so makeXML uses the values
     * from the last one parsed.
     */
    private        String           schemaRoot;
    /**
     * Outcome text of the latest makeXML call, read through getReturnMessage.
     */
    private        String           returnMessage;
    private        String           defaultNamespace;

    /**
     * Command-line entry. It takes an optional -silent flag, -out followed by an output file and
     * -p followed by a properties file, then the script file and any number of name=value
     * parameters. Flags take effect as they are met, so -silent must come before the parameters to
     * hide their echo.
     */
    public static void main(String[] args)
    {
        try
        {
            SQLtoXML            toaster           = new SQLtoXML();
            String              scriptFile        = null;
            String              propertiesFile    = "xmltoaster.properties";
            boolean             prop              = false;
            SimpleDateFormat    dateFormat        = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss.SSS");
            boolean             silent            = false;
            FileOutputStream    xmlOutFile        = null;
            boolean             outFile           = false;

            // An option that takes a value sets a flag, and the next argument is consumed as that
            // value before any other test. For example, "-out -p" creates a file named "-p"
            // instead of reading -p as the properties flag.
            for (int i=0;i<args.length;i++)
            {
				if (args[i].equals("-silent"))
					silent = true;
				else if (args[i].equals("-out"))
					outFile = true;
				else if (outFile)
				{
					try
					{
						xmlOutFile = new FileOutputStream(args[i]);
					}
					catch (Exception ex)
					{
						System.out.println("Could not create the output file [" + args[i] + "]: " + ex.toString());
						// A null stream makes the document go to standard output below.
						xmlOutFile = null;
					}
					outFile = false;
				}
				else if (args[i].equals("-p"))
					prop = true;
                else if (prop)
                {
                    propertiesFile = args[i];
                    prop = false;
                }
                else if (scriptFile == null)
                    scriptFile = args[i];
                else
                {
                    // Only a single '=' gives two parts, so "a=b" sets a to b. "a=b=c" yields
                    // three parts, and "a=" yields one because split drops the trailing empty
                    // string; both are reported and skipped.
                    String[]  paramsplit = args[i].split("=");
                    if (paramsplit.length == 2)
                    {
						if (!silent)
	                        System.out.println("set parameter [" + paramsplit[0] + "] = [" + paramsplit[1] + "]");
                        toaster.setParameter(paramsplit[0], paramsplit[1]);
                    }
                    else
                        System.out.println("Expecting a parameter, found [" + args[i] + "]");
                }
            }

            if (scriptFile == null)
                throw new Exception("No script filename supplied - terminating");

			if (!silent)
			{
				System.out.println("Properties file =   [" + propertiesFile + "]");
				System.out.println("Running script file [" + scriptFile + "]");
			}

            // The properties file must supply the driver class, database URL, user name and
            // password under the jdbc.* keys read below. If the file cannot be opened, the
            // exception ends main through the catch at the bottom.
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile))
            {
                properties.load(in);
            }
            String jdbcClassName = properties.getProperty("jdbc.class.name");
            String jdbcDatabase = properties.getProperty("jdbc.database");
            String jdbcUsername = properties.getProperty("jdbc.username");
            String jdbcPassword = properties.getProperty("jdbc.password");

			if (!silent)
				System.out.println("Connecting to database [" + jdbcDatabase + "]");

            // Loads the driver class by name so it can register with DriverManager before the
            // connection is requested.
            Class.forName(jdbcClassName);
            Connection connection = DriverManager.getConnection(jdbcDatabase, jdbcUsername, jdbcPassword);

			if (!silent)
				System.out.println("Running the script   - " + dateFormat.format(new Date()));

            // The connection is set before the script is loaded because privateSetSQL reads
            // database metadata only when it creates the parser, which happens while the script is
            // parsed.
            toaster.setDatabaseConnection(connection);
            toaster.setSQLFromFile(scriptFile);
            Document document = toaster.makeXML();

			// makeXML returns null on any failure and records the reason in returnMessage, which
			// main does not print.
			if (document == null)
			{
				if (!silent)
					System.out.println("No XML was generated - " + dateFormat.format(new Date()));
				return;
			}
			else
			{
				if (!silent)
					System.out.println("Generated XML        - " + dateFormat.format(new Date()));
				XMLOutputter  xmlout    = new XMLOutputter();
				xmlout.setFormat(Format.getPrettyFormat());
				// Pretty-printed output goes to the -out file if it was opened, otherwise to
				// standard output.
				xmlout.output(document, (xmlOutFile == null ? System.out : xmlOutFile));
			}
        }
        catch (Exception ex)
        {
            // Any exception, from a missing script name to a database error, ends the run here as
            // one line on standard output.
            System.out.println("Exception: " + ex.toString());
        }
    }

    /**
     * Starts with the yyyy-MM-dd date format, empty query and mapping lists, an empty parameter
     * document and no schema accepted, so makeXML refuses to run until a script has been parsed.
     */
    public SQLtoXML()
    {
        dateFormat = new SimpleDateFormat(defaultDateFormat);
        mappingsList = new ArrayList();
        queryList = new ArrayList();
        schemaOK = false;
        clearParameters();
    }

    public void setDatabaseConnection(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Replaces the whole parameter document; later setParameter calls add to the root of the
     * document given here.
     */
    public void setParameters(Document parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Resets to a document whose only content is an empty root element.
     */
    public void clearParameters()
    {
        parameters = new Document(new Element("root"));
    }

    /**
     * Adds or updates one parameter. A name already present as a direct child of the root has its
     * text replaced, so setting the same name twice keeps the last value. The name becomes an
     * element name, so it must be valid as one.
     */
    public void setParameter(String paramName, String paramValue)
    {
        Element element;
        element = parameters.getRootElement().getChild(paramName);
        if (element == null)
        {
            element = new Element(paramName);
            parameters.getRootElement().addContent(element);
        }

        element.setText(paramValue);
    }

    /**
     * The script is read through cacheFile, so a name without a separator is resolved against the
     * root directory.
     */
    public void setSQLFromFile(String sqlFileName)
        throws Exception
    {
        setSQL(cacheFile(sqlFileName));
    }

    public void setSQL(String sqltext)
        throws Exception
    {
        setSQL(new StringBuffer(sqltext));
    }

    /**
     * Starts a new script. It discards queries and mappings from any previous script, marks the
     * statement as new so its schema file is loaded afresh, then parses the text. Parse errors are
     * rethrown to the caller.
     */
    public void setSQL(StringBuffer sqltext)
        throws Exception
    {
        queryList = new ArrayList();
        mappingsList = new ArrayList();
        newSQLStatement = true;
        preParsedSQL = sqltext;

        privateSetSQL(sqltext);
    }

    /**
     * Used for submapping commands. Unlike setSQL it keeps the existing lists, so the file's query
     * and mappings are appended after those of the script that named it.
     */
    private void privateSetSQLFromFile(String sqlFileName)
        throws Exception
    {
        privateSetSQL(cacheFile(sqlFileName));
    }

    /**
     * Parses one script buffer into one Query. An xmlselect is replaced in place by the SQL the
     * parser generates, and an include by the comment-filtered text of its file. A submapping
     * becomes one space once the named file has been parsed into its own Query. Any other
     * statement is left as it is.
     */
    private void privateSetSQL(StringBuffer sqltext)
        throws Exception
    {
        Query       query;
        String      tmpstr;

        // The query is added before the scan, so submapped files parsed during it come after it in
        // queryList. The list size also shows whether this is the top-level script.
        query = new Query();
        queryList.add(query);

        query.setDateFormat(dateFormat);
        try
        {
            int         idx;
            int         end;
            int         endinc;
            String[]    mappings;
            String      schemaFile;

            // Remove comments
            tmpstr = Query.filterOutComments(sqltext.toString());
            // The scan edits this new buffer, so the caller's buffer is not changed.
            sqltext = new StringBuffer(tmpstr);
            log.debug("SQLTEXT: " + sqltext);
            idx = 0;
            while (true)
            {
                // Each pass begins at the first non-blank character of a statement.
                while (idx < sqltext.length() && Character.isWhitespace(sqltext.charAt(idx)))
                    idx++;
                if (idx >= sqltext.length() - 1) // Need at least 2 more characters
                    break;

                // end marks the exclusive end of the statement, and endinc the length of the
                // separator after it: four for #go#, zero for the last statement. Every branch
                // below sets end so that the step at the bottom of the loop lands on the next
                // statement.
                end = sqltext.indexOf("#go#", idx);
                if (end == -1) // If end of file, then set to end of file
                {
                    end = sqltext.length();
                    endinc = 0;
                }
                else
                    endinc = 4;

                // The keyword is matched without regard to case and must be followed by at least
                // one more character.
                if ( (idx + 9 < sqltext.length()) && sqltext.substring(idx, idx + 9).equalsIgnoreCase("xmlselect"))
                {
                    // Terminate the statement with a semi-colon before passing it to the parser
                    tmpstr = sqltext.substring(idx, end);
                    tmpstr = tmpstr + ";";

                    try
                    {
                        if (parser == null)
                        {
                            parser = new XMLSelect(new StringReader(tmpstr));
                            // Metadata is read only here, when the parser is first created, so the
                            // column default is set only if a connection exists before the first
                            // xmlselect is parsed.
                            if (connection != null)
                            {
                                DatabaseMetaData metadata = connection.getMetaData();
                                String dbproduct = metadata.getDatabaseProductName();
                                int dbmajorversion = metadata.getDriverMajorVersion();
                                int dbminorversion = metadata.getDriverMinorVersion();
                                String       defaultValue = "null";

                                if (dbproduct.startsWith("Microsoft SQL Server"))
                                    defaultValue = "null";

                                if (dbproduct.startsWith("MySQL") && (dbmajorversion >= 5))
                                    defaultValue = "null";

                                log.debug("Database: " + dbproduct + ", version " + dbmajorversion + "." + dbminorversion);
                                parser.setColumnDefault(defaultValue);
                            }
                        }
                        else
                            parser.ReInit(new StringReader(tmpstr));

                        // A syntax error throws here, is logged and rethrown, and stops the whole
                        // parse.
                        parser.SelectStatement();
                        tmpstr = parser.getSQL();
                        sqltext.replace(idx, end, tmpstr);

                        // Since we replaced out parsed text with the regenerated SQL statement,
                        // we probably need to adjust the current position to account for the
                        // change. The way I do it is to reset the current position to the end of
                        // this sql statment, then allow it to be incremented by the end+endinc
                        // at the bottom of the while loop.
                        end = idx + tmpstr.length();
                        tmpstr = parser.getMAP();
                        // Splits on carriage return, line feed or NUL, so a map using \r\n yields
                        // an empty element between its lines, which doMapping skips.
                        mappings = tmpstr.split("[\\n\\r\\x00]");
                        mappingsList.add(mappings);
                        schemaFile = parser.getSchemaFileName();
                        schemaRoot = parser.getSchemaRoot();
                        // The schema is set only while queryList holds the top-level query alone.
                        // A submapped file adds its own query before parsing, so its xmlselect
                        // never sets the schema, and neither does one that follows a submapping in
                        // the same script.
                        if (queryList.size() <= 1)
                            setSchemaFile(schemaFile, schemaRoot);
                        defaultNamespace = parser.getDefaultNamespace();
                    }
                    catch (Exception ex)
                    {
                        log.fatal("Exception parsing the xmlselect", ex);
                        throw ex;
                    }
                }
                else if (((idx + 11) < sqltext.length()) && sqltext.substring(idx, idx + 11).equalsIgnoreCase("submapping "))
                {
                    String     filename;

                    // For example, submapping 'orders.sql' gives the name orders.sql.
                    filename = getQuotedName(sqltext, idx);
                    if (filename == null)
                    {
                        log.warn("A submapping command without a filename has been ignored");
                        // Drops the statement together with its separator; the scan resumes at idx.
                        sqltext.delete(idx, end + endinc);
                        end = idx - 1 - endinc;
                    }
                    else
                    {
                        try
                        {
                            // The named file is parsed recursively into its own Query, sharing the
                            // same parser and lists. A failure there, a missing file included, is
                            // logged and the command is removed as one without a filename would
                            // be.
                            privateSetSQLFromFile(filename);
                            sqltext.replace(idx, end, " ");
                            // The command is now the one space at idx, so the scan resumes just
                            // past the separator that follows it.
                            end = idx;
                        }
                        catch (Exception ex)
                        {
                            log.warn("Exception processing a sub-mapping", ex);
                            sqltext.delete(idx, end + endinc);
                            end = idx - 1 - endinc;
                        }
                    }
                }
                else if (((idx + 8) < sqltext.length()) && sqltext.substring(idx, idx + 8).equalsIgnoreCase("include "))
                {
                    String     filename;

                    filename = getQuotedName(sqltext, idx);
                    try
                    {
                        StringBuffer tmpbuf;

                        // A missing filename is turned into an exception so it takes the same path
                        // as a file that cannot be read.
                        if (filename == null)
                            throw new Exception("No filename specified for an include command...");

                        tmpbuf = cacheFile(filename);
                        tmpstr = Query.filterOutComments(tmpbuf.toString());
                        // The included text takes the place of the command. Its comments are
                        // filtered here because the filter for this buffer has already run. The scan
                        // resumes at the start of the included text.
                        sqltext.replace(idx, end, tmpstr);
                        end = idx - 1 - endinc;
                    }
                    catch (Exception ex)
                    {
                        log.warn("Exception reading an include file [" + filename + "]", ex);
                        // On failure only the command text is removed, so the separator now sits
                        // at idx and the usual step below moves past it.
                        sqltext.delete(idx, end);
                        end = idx;
                    }
                }

                // From end, where a separator starts, this skips its four characters and the one
                // character after them, usually a line break. With no separator, end is the buffer
                // length, so the index passes the end and the loop stops.
                idx = end + 1 + endinc;     // Move to the start of the next statement
            }

            // The whole rewritten buffer, plain statements and separators included, becomes this
            // query's text.
            query.setQueryText(sqltext);

            /*
            We have to populate the mappings array and initialise the query object. However, we will not actually
            run the query in this method.
             */
        }
        catch (Exception ex)
        {
            log.fatal("Exception in privateSetSQL", ex);
            throw ex;
        }
    }

    /**
     * Finds a single-quoted name in the statement at idx. The first quote marks the start and each
     * later quote moves the end, so 'a'b' gives a'b. The scan stops at the next #go#, or runs to
     * the end of the buffer for the last statement. Null means fewer than two quotes were found.
     */
    private String getQuotedName(StringBuffer str, int idx)
    {
        int fileStart = -1;
        int fileEnd = -1;

        for (int x = idx; x < str.length(); x++)
        {
            if (str.charAt(x) == '\'')
            {
                if (fileStart == -1)
                    fileStart = x + 1;
                else
                    fileEnd = x;
            }

            if (x + 4 <= str.length() && str.substring(x, x+4).equals("#go#"))
                break;
        }

        if ((fileStart != -1) && (fileEnd != -1))
            return str.substring(fileStart, fileEnd);
        else
            return null;
    }

    /**
     * Reads a whole file into a buffer. When rootDirectory is set, a name with no File.separator
     * is resolved against it. With root scripts and separator '/', a.sql becomes scripts/a.sql,
     * while sub/a.sql is read as given. Errors are logged and rethrown.
     */
    private StringBuffer cacheFile(String filename)
        throws Exception
    {
        try
        {
            if (rootDirectory != null)
                if (filename.indexOf(File.separator) == -1)
                    filename = rootDirectory + File.separator + filename;

            // All the bytes are read, then decoded once with the platform default charset.
            return new StringBuffer(new String(Files.readAllBytes(new File(filename).toPath())));
        }
        catch (Exception ex)
        {
            log.fatal("Exception caching the file [" + filename + "]", ex);
            throw ex;
        }
    }

    /**
     * An invalid pattern makes the SimpleDateFormat constructor throw; the error is logged and the
     * previous format stays in use.
     */
    public void setDateFormat(String format)
    {
        try
        {
            dateFormat = new SimpleDateFormat(format);
        }
        catch (Exception ex)
        {
            log.warn("Invalid date format [" + format + "]", ex);
        }
    }

    /**
     * Directory used by cacheFile for names without a separator and by setSchemaFile for every
     * schema name.
     */
    public void setRootDirectory(String directory)
    {
        rootDirectory = directory;
    }

    /**
     * Loads and builds the schema named by an xmlselect and records the outcome in schemaOK. An
     * empty or absent name means no schema file, and an empty schema is accepted. Until the next
     * setSQL, a name already set is kept and a different one only logs a warning. rootDirectory is
     * prefixed whenever it is set, even if the name already contains a directory.
     */
    private boolean setSchemaFile(String schemaFileName, String schemaRoot)
    {
        if ( (schemaFileName == null) || (schemaFileName.equals("")) )
        {
            // We are not using a schema file...
            schemaOK = true;
            schema   = new XSDSchema(null, 0);
            return true;
        }

        if ( (this.schemaFileName != null) && (!newSQLStatement) )
        {
            if (!this.schemaFileName.equals(schemaFileName))
                log.warn("The schema file has already been set to [" + this.schemaFileName + "] - will not reset to [" + schemaFileName + "]");
            return true;
        }

        newSQLStatement = false;
        this.schemaFileName = schemaFileName;
        if (rootDirectory != null)
            this.schemaFileName = rootDirectory + File.separator + this.schemaFileName;

        // The new schema object replaces the old one before the file is read, so a failed read
        // leaves a schema with only its root set and returns false.
        schema = new XSDSchema(null, 0);
        schema.setSchemaRoot(schemaRoot);

        String schemaFile = null;
        SAXBuilder builder = null;
        Document schemaXML = null;

        try
        {
            File        sf;

            sf  = new File(this.schemaFileName);
            if (sf == null)
            {
                log.error("Could not find the schema file [" + this.schemaFileName + "]");
                return false;
            }
            schemaFile = sf.getAbsolutePath();
            log.debug("Reading the schema from the file [" + this.schemaFileName + "]");
            builder = new SAXBuilder();
            // The file is parsed by JDOM's SAXBuilder. The XSDSchema is then built from both the
            // absolute path and the parsed document.
            schemaXML = builder.build(new FileReader(schemaFile));

        }
        catch (Exception x)
        {
            log.error("Exception reading the schema [" + this.schemaFileName + "]", x);
            return false;
        }

        schemaOK = schema.build(schemaFile, schemaXML);
        return schemaOK;
    }

    public String getReturnMessage()
    {
        return returnMessage;
    }

    /**
     * Runs the loaded script and returns the document. It returns null with returnMessage set when
     * there is no connection, when the query and mapping counts differ, when the schema was not
     * accepted, or when any query or mapping throws. Every query is run and mapped first, then
     * each is finished in the same order, before the schema fills the document.
     */
    public Document makeXML()
    {
        /*
         * Note: we do not need to iterate the SQL statements - each statement and mapping
         * is added to an arraylist by the setSQL() method. The following loop will iterate
         * the queries which have been setup.
         */

        if (connection == null)
        {
            log.fatal("No database connection setup.");
            returnMessage = "No database connection setup.";
            return null;
        }

        if (mappingsList.size() != queryList.size())
        {
            log.fatal("Number of mappings and queries do not match.");
            log.debug("mappings: " + mappingsList.size() + ", queryList: " + queryList.size());
            returnMessage = "Number of mappings and queries do not match.";
            return null;
        }

        if (schemaOK == false)
        {
            log.fatal("The schema is not valid");
            returnMessage = "The schema is not valid.";
            return null;
        }

        // The root from the last parsed xmlselect is applied before the document is started.
        if (schemaOK)
            schema.setSchemaRoot(schemaRoot);
        schema.initDoc();
        try
        {
            Iterator q = queryList.iterator();
            Iterator m = mappingsList.iterator();
            // The size check above ensures q has an entry for each m, so the n-th mappings array
            // is applied to the n-th query.
            while (m.hasNext())
            {
                String[]  mappings;
                Query     query;

                mappings = (String[]) m.next();
                query = (Query) q.next();
                doMapping(mappings, query);
            }

            // Now run through the scripts again and finish them.
            Iterator qq = queryList.iterator();
            while (qq.hasNext())
            {
                Query     query;

                query = (Query) qq.next();
                query.finishSQLScript();
            }
        }
        catch (Exception x)
        {
            log.fatal("Exception generating the XML", x);
            returnMessage = "Exception generating the XML [" + x.toString() + "].";
            return null;
        }

        schema.fillDoc();
        returnMessage = "XML generated successfully.";

        Document doc = schema.getDocument();
        // Only the root element is moved into the default namespace; child elements keep whatever
        // namespace the schema gave them.
        if (defaultNamespace != null)
        {
            Element root = doc.getRootElement();

            Namespace ns  = Namespace.getNamespace(defaultNamespace);

            root.setNamespace(ns);
        }
        return doc;
    }

    /**
     * Runs one query with the current parameters and applies every mapping line, in order, to each
     * fetched row. Lines starting with >> are event commands. Empty lines and lines starting with
     * $$ or # are skipped, and every other line maps a column to a document path through
     * schema.populateDoc.
     */
    private void doMapping(String[] mappings, Query query)
        throws Exception
    {
        query.setConnection(connection);
        query.runtime(parameters);

        while (query.fetch())
        {
            // Process the mapping commands
            for (int mapidx = 0; mapidx < mappings.length; mapidx++)
            {
                if (mappings[mapidx].startsWith(">>"))
                {
                    // This is an event command...
                    StringTokenizer tokens;
                    String          token;
                    StringBuffer    command;
                    boolean         choice;
                    boolean         choiceResult;
                    String[]        cmdParts;

                    // Brackets come back as tokens. For >>[STATUS{eq}A]throwNew item the tokens
                    // are >>, [, STATUS{eq}A, ] and throwNew item. The condition is tested, and if
                    // it holds, schema.throwNew receives item.
                    tokens = new StringTokenizer(mappings[mapidx], "[]", true);
                    command = new StringBuffer();
                    choice = false;
                    choiceResult = true;

                    while (tokens.hasMoreTokens())
                    {
                        token = tokens.nextToken();
                        if (token.equals("["))
                        {
                            choice = true;
                            continue;
                        }
                        else if (token.equals("]"))
                        {
                            choice = false;
                            continue;
                        }

                        if (choice)
                        {
                            // Conditions are ANDed; once one fails, the rest of the line runs
                            // nothing.
                            choiceResult = choiceResult & testChoice(token, query);
                        }
                        else if (token.startsWith(">>"))
                            continue;
                        else
                        {
                            // Text in the same token as the leading >> is dropped with it, so a
                            // command is read only after a bracket. Command text accumulates
                            // across tokens and is split on whitespace after each addition: the
                            // first word names the command and the second is its argument.
                            command.append(token);
                            if (choiceResult)
                            {
                                cmdParts = command.toString().split("\\s");
                                if (cmdParts[0].equals("throwNew"))
                                    schema.throwNew(cmdParts[1]);
                                else
                                    log.debug("Unknown command ignored: [" + cmdParts[0] + "]");
                            }
                        }
                    }
                }
                else
                {
                    // Empty lines, including those left between \r and \n, and lines starting with
                    // $$ or # carry no mapping.
                    if ((mappings[mapidx].length() == 0) || (mappings[mapidx].startsWith("$$")) || (mappings[mapidx].startsWith("#")))
                        continue;

                    StringTokenizer tokens;
                    String          token;
                    StringBuffer    rawMap;
                    StringBuffer    rsname;
                    StringBuffer    appCmd;
                    boolean         choice;
                    boolean         equals;
                    boolean         append;
                    boolean         valid;

                    // For item/name=NAME[STATUS{eq}A]:cdata the tokens put item/name in rawMap,
                    // NAME in rsname and cdata in appCmd, with STATUS{eq}A as the condition.
                    // Because = and : split the whole line, a condition holding either character
                    // is cut at that point.
                    tokens = new StringTokenizer(mappings[mapidx], "[]=:", true);
                    rawMap = new StringBuffer();
                    rsname = new StringBuffer();
                    appCmd = new StringBuffer();
                    choice = false;
                    equals = false;
                    append = false;
                    valid = true;

                    while (tokens.hasMoreTokens())
                    {
                        token = tokens.nextToken();

                        if (token.equals("="))
                        {
                            equals = true;
                            continue;
                        }
                        if (equals)
                        {
                            rsname.append(token);
                            equals = false;
                            continue;
                        }

                        if (token.equals("["))
                        {
                            choice = true;
                            continue;
                        }
                        else if (token.equals("]"))
                        {
                            choice = false;
                            continue;
                        }

                        if (token.equals(":"))
                        {
                            append = true;
                            continue;
                        }
                        else if (append)
                        {
                            appCmd.append(token);
                            append = false;
                            continue;
                        }

                        if (choice || equals)
                        {
                            if (choice)
                            {
                                boolean choiceResult;

                                choiceResult = testChoice(token, query);
                                // A failing condition skips this line for the current row only,
                                // before the column is read.
                                if (choiceResult == false)
                                {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        else
                            rawMap.append(token);
                    }

                    if (valid)
                    {
                        String columnValue;
                        boolean columnIsNull;

                        columnValue = query.getColumnValueAsString(rsname.toString());
                        columnIsNull = query.columnValueIsNull(rsname.toString());
                        schema.populateDoc(rawMap.toString(), columnValue, columnIsNull, appCmd.toString());
                    }
                }
            }
        }
    }

    /**
     * Evaluates a condition of the form field{op}value?type against the current row, with type
     * string by default. For QTY{gt}10?integer, column QTY is read as an Integer and 10 is parsed
     * the same way. A row where QTY is 12 compares as 1, so gt holds. An exception during
     * comparison or an unknown type makes the condition false.
     */
    private boolean testChoice(String choice, Query query)
    {
        StringTokenizer tokens;
        String          token;
        boolean         field;
        boolean         compar;
        boolean         value;
        boolean         type;
        String          fieldName;
        String          compareStr;
        Object          lhand;
        Object          rhand;
        String          typeCon;
        int             comparResult;

        // The first token is always the field name. After that, the brace and question-mark tokens
        // switch between reading the operator, the value and the type.
        tokens = new StringTokenizer(choice, "{}?", true);
        field = true;
        compar = false;
        value = false;
        type = false;
        fieldName = null;
        compareStr = null;
        lhand = null;
        rhand = null;
        typeCon = "string";
        comparResult = 0;

        while (tokens.hasMoreTokens())
        {
            token = tokens.nextToken();
            if (field)
            {
                fieldName = token;
                field = false;
            }
            else if (token.equals("{"))
            {
                compar = true;
            }
            else if (token.equals("}"))
            {
                compar = false;
                value = true;
            }
            else if (token.equals("?"))
            {
                type = true;
                value = false;
            }
            else if (compar)
                compareStr = token;
            else if (value)
                rhand = token;
            else if (type)
                typeCon = token;
        }

        lhand = getResultValueCol(fieldName, query, typeCon);
        try
        {
            if (typeCon.equals("string"))
            {
                // With like, the value is a regular expression that must match the whole column
                // text, so NAME{like}A.* holds for any name starting with A. For other types, like
                // means equal.
                if ( compareStr.equals("like"))
                {
                    Pattern     p = Pattern.compile((String) rhand);
                    Matcher     m = p.matcher((String) lhand);
                    if (m.matches())
                        comparResult = 0;
                    else
                        comparResult = -1;
                }
                else
                    comparResult = ((String) lhand).compareTo((String) rhand);
            }
            else if (typeCon.equals("integer"))
            {
                // The value from the condition is parsed to the column's type; text that does not
                // parse throws, and the condition is false.
                rhand = new Integer((String) rhand);
                comparResult = ((Integer) lhand).compareTo((Integer) rhand);
            }
            else if (typeCon.equals("long"))
            {
                rhand = new Long((String) rhand);
                comparResult = ((Long) lhand).compareTo((Long) rhand);
            }
            else if (typeCon.equals("short"))
            {
                rhand = new Short((String) rhand);
                comparResult = ((Short) lhand).compareTo((Short) rhand);
            }
            else if (typeCon.equals("float"))
            {
                rhand = new Float((String) rhand);
                comparResult = ((Float) lhand).compareTo((Float) rhand);
            }
            else if (typeCon.equals("double"))
            {
                rhand = new Double((String) rhand);
                comparResult = ((Double) lhand).compareTo((Double) rhand);
            }
            else if (typeCon.equals("date"))
            {
                // The value is parsed with the current dateFormat, the same one used for the
                // column.
                rhand = dateFormat.parse((String) rhand);
                comparResult = ((Date) lhand).compareTo((Date) rhand);
            }
            else
            {
                log.warn("Unknown type conversion [" + typeCon + "] - returning NOT EQUAL");
                return false;
            }
        }
        catch (Exception x)
        {
            log.warn("Exception encountered during comparison processing", x);
            return false;
        }

        // The operator chooses the test on the comparison result. newValue answers from the query
        // instead, and an unknown operator always holds.
        if (compareStr.equals("eq"))
            return comparResult == 0;
        else if (compareStr.equals("ne"))
            return comparResult != 0;
        else if (compareStr.equals("lt"))
            return comparResult < 0;
        else if (compareStr.equals("le"))
            return comparResult <= 0;
        else if (compareStr.equals("gt"))
            return comparResult > 0;
        else if (compareStr.equals("ge"))
            return comparResult >= 0;
        else if (compareStr.equals("like"))
            return comparResult == 0;
        else if (compareStr.equals("newValue"))
            return query.newValue(fieldName);
        else
            return true;
    }

    /**
     * Reads the column as plain text.
     */
    private Object getResultValueCol(String fieldName, Query query)
    {
        return getResultValueCol(fieldName, query, "string");
    }

    /**
     * The column text is trimmed before conversion, so a value padded with spaces compares equal
     * to the unpadded text.
     */
    private Object getResultValueCol(String fieldName, Query query, String typeCon)
    {
        return getColumnValue(fieldName, typeCon, query.getColumnValueAsString(fieldName).trim() );
    }


    /**
     * Converts column text to the named type. A null, empty or string type returns the text. Text
     * that fails to parse is logged and replaced by zero of that type, or by a Date of zero
     * milliseconds for date. An unknown type returns null, and testChoice then treats it as an
     * unknown conversion.
     */
    private Object getColumnValue(String fieldName, String typeCon, String value)
    {
        // A null value gives an empty string whatever the type.
        if (value == null)
            return "";

        if ((typeCon == null) || (typeCon.equals("string")) || (typeCon.equals("")))
            return value;
        else if (typeCon.equals("integer"))
        {
            try
            {
                return new Integer(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as an integer (column " + fieldName + ")");
                return new Integer(0);
            }
        }
        else if (typeCon.equals("long"))
        {
            try
            {
                return new Long(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as a long (column " + fieldName + ")");
                return new Long(0L);
            }
        }
        else if (typeCon.equals("short"))
        {
            try
            {
                return new Short(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as a short (column " + fieldName + ")");
                return new Short((short)0);
            }
        }
        else if (typeCon.equals("float"))
        {
            try
            {
                return new Float(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as a float (column " + fieldName + ")");
                return new Float(0.0f);
            }
        }
        else if (typeCon.equals("double"))
        {
            try
            {
                return new Double(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as a double (column " + fieldName + ")");
                return new Double(0.0);
            }
        }
        else if (typeCon.equals("date"))
        {
            try
            {
                return dateFormat.parse(value);
            }
            catch (Exception e)
            {
                log.warn("Error parsing [" + value + "] as a date (column " + fieldName + ")");
                return new Date(0L);
            }
        }
        return null;
    }
}
