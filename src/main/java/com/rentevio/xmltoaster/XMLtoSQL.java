/*
 * Runs a script of SQL statements, written as XML, against a JDBC connection, with the data taken
 * from an incoming XML document. A caller sets the connection, the script (XML, or the simpler
 * syntax compiled by XMLtoSQLScript) and the input XML, then calls runScript, which runs the
 * script's statement elements in order. For a mapped statement, doMapping extracts column values
 * through XMLColumnMap, links them into a key tree by the hash codes of their source nodes, and
 * flattens that tree into rows; runStatement then builds procedure, delete, update and insert SQL
 * for each row. Values that XMLColumnMap marks are bound as JDBC parameters by executeSQL.
 * Generated keys and re-read volatile columns are written back into the input document, which is
 * returned. Parameters, select results and the last SQL text are shared through workingVariables.
 */
package com.rentevio.xmltoaster;

import com.rentevio.parser.XMLtoSQLScript;
import com.rentevio.util.ExpandString;
import com.rentevio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

/**
 * This is the main xmltoaster class that is used to process the update/delete/insert script
 * and the XML that drives the SQL creation.
 * It first generalises the passed-in XML into a simple table resultset which is then used
 * to create the update/delete/insert program.
 *
 * SAMPLE LOGGER.PROPERTIES:
 *
 * log.root=com.rentevio.xmltoaster.XMLtoSQL
 * log.useFilename=false
 * log.useConsole=true
 * log.useAppendingFile=false
 * log.noStamp=false
 * log.Xorg.apache.jasper=off
 * log.Xorg.apache.catalina=off
 *
 * @see com.rentevio.util.ExpandString
 * @see com.rentevio.xmltoaster.XMLColumnMap
 * @see com.rentevio.parser.XMLtoSQLScript
 */

public class XMLtoSQL
{

	/**
	 * The maximum number of columns which can be key columns.
	 * All data MUST be underneath an specified element - e.g. /key1/key2/data1/data2
	 * would have two key columns 'key1' and 'key2' and two data 'column1' and 'column2'.
	 * Obviously there must be at least one key column specified.
	 */

	public static final int MAX_KEY_COLUMNS = 99;

	private static Logger log = Logger.getLogger(XMLtoSQL.class.getName());
	/**
	 * Parsed input document. It is null until setInputXML succeeds, and null again after a failed
	 * parse, which runScript refuses. Generated keys and volatile values are written into it, so
	 * the returned document can differ from what was read.
	 */
	private Document xmlInput;
	/**
	 * Rows built by the last doMapping. Each row is an ArrayList of strings aligned by index with
	 * columns, holding either SQL-ready text or the ~~NOXMLFOUND~~ marker.
	 */
	private ArrayList resultset;
	/**
	 * One XMLColumnMap per mapping element of the current statement, in script order; its index is
	 * the cell index in every resultset row.
	 */
	private ArrayList columns;

	private Connection connection;
	/**
	 * Caller-set name/value pairs. Each runScript uses them as defaults of workingVariables, so a
	 * run never changes them.
	 */
	private Properties parameters;
	/**
	 * Variables for one run. They are rebuilt by runScript with parameters as defaults, then gain
	 * select columns and _sql.statement, and are passed to ExpandString, XMLColumnMap and SQL
	 * functions.
	 */
	private Properties workingVariables;

	private int rowCount;

	/**
	 * Set on attribute, select and non-aborting SQL failures and never reset, so it can still hold
	 * an exception from an earlier run.
	 */
	private Exception lastException;
	/**
	 * Status text of the current run: null before the first run, recreated by each run, and
	 * appended to on failures and on success.
	 */
	private StringBuffer ret;
	/**
	 * Root of the compiled script; runScript reads its autocommit attribute and its statement
	 * children.
	 */
	private Element scriptRoot;

	/**
	 * Prefix that cacheFile puts before bare file names; null means names are used as given.
	 */
	private String rootDirectory;

   /**
	* This main routine (for testing) is passed the script XML filename, the input XML filename and
	* a number of applicable parameters.
	* @param args command line arguments (parameters used in the script should be of the form name=value).
	*/

	public static void main(String[] args)
	{
		try
		{
			XMLtoSQL toaster = new XMLtoSQL();
			String scriptFile = null;
			String xmlInFile = null;
			String propertiesFile = "xmltoaster.properties";
			boolean prop = false;

			// Arguments are positional apart from -p, which makes the next argument the properties
			// file, wherever it appears. The first plain argument is the script, the second the
			// input XML, and the rest are name=value parameters. E.g. "s.xml in.xml -p
			// db.properties id=7" reads db.properties and sets id to 7.
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equals("-p"))
				{
					prop = true;
				}
				else
				{
					if (prop)
					{
						propertiesFile = args[i];
						prop = false;
					}
					else
					{
						if (scriptFile == null)
						{
							scriptFile = args[i];
						}
						else
						{
							if (xmlInFile == null)
							{
								xmlInFile = args[i];
							}
							else
							{
								// A split that does not give exactly two parts is dropped
								// silently, e.g. "a=b=c" gives three parts and "a=" gives one.
								String[] paramsplit = args[i].split("=");
								if (paramsplit.length == 2)
								{
									toaster.setParameter(paramsplit[0], paramsplit[1]);
								}
							}
						}
					}
				}
			}

			if (scriptFile == null)
			{
				throw new Exception("No script filename supplied - terminating");
			}

			if (xmlInFile == null)
			{
				throw new Exception("No xml to process filename supplied - terminating");
			}

			// The properties file must supply jdbc.class.name, jdbc.database, jdbc.username and
			// jdbc.password; a missing file or a failed connection ends main through the catch
			// below.
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(propertiesFile))
			{
				properties.load(in);
			}

			String jdbcClassName = properties.getProperty("jdbc.class.name");
			String jdbcDatabase = properties.getProperty("jdbc.database");
			String jdbcUsername = properties.getProperty("jdbc.username");
			String jdbcPassword = properties.getProperty("jdbc.password");

			// Loading the driver class by name lets an older driver register itself with
			// DriverManager before the connection is requested.
			Class.forName(jdbcClassName);
			Connection connection = DriverManager.getConnection(jdbcDatabase, jdbcUsername, jdbcPassword);
			toaster.setDatabaseConnection(connection);
			// The boolean results of both set calls are ignored: a failed load leaves scriptRoot
			// or xmlInput null on this fresh object, and runScript then returns null.
			toaster.setScriptFromFile(scriptFile);
			toaster.setInputXMLFile(xmlInFile);

			Document returnDoc = toaster.runScript();

			// A script run with autocommit off leaves its transaction open.
			if (!connection.getAutoCommit())
			{
				if (returnDoc == null)
					connection.rollback();
				else
					connection.commit();
			}

			// Null is the only failure signal from runScript; the reason is in the log and, for
			// most statement failures, in getScriptMessage.
			if (returnDoc == null)
			{
			  log.fatal("Nothing returned - indicates an error occurred.");
			}
			else
			{
			  System.out.println("Returned XML:");
			  XMLOutputter xmlout = new XMLOutputter();
			  xmlout.setFormat(Format.getPrettyFormat());
			  xmlout.output(returnDoc, System.out);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Exception: " + ex.toString());
			ex.printStackTrace();
		}
	}

   /**
    * The constructor has no parameters. You must at least set the database connection
    * and script XML before you can run the script processor.
    */

	public XMLtoSQL()
	{
		// parameters must exist before setParameter is called, so construction starts with an
		// empty set.
		log.debug("Constructing XMLToSQL object...");
	    clearParameters();
	}

   /**
    * Returns the accumulated status messages.
    * @return the accumulated status messages.
    */

	public String getScriptMessage()
	{
		return ret == null ? "" : ret.toString();
	}

   /**
    * Returns the last raised exception.
    * @return the last raised exception.
    */

	public Exception getLastException()
	{
		return lastException;
	}

   /**
    * Set the script from a string.
    * The string is either (a) XML script, or
    * (b) the uncompiled script (a simple update script uses this syntax.)
    * @param script the script text (XML or uncompiled).
    * @return  <code>true</code> if the string was parsed correctly.
    * @see com.rentevio.parser.XMLtoSQLScript#parseUpdateScript
    */

	public boolean setScript(String script)
	{
		try
		{
			// XML is tried first, and the text goes to XMLtoSQLScript only if SAX parsing fails,
			// so a script that is well-formed XML is never compiled.
			SAXBuilder xmlReader = new SAXBuilder();
			Document doc = xmlReader.build(new ByteArrayInputStream(script.getBytes()));
			scriptRoot = doc.getRootElement();
		}
		catch (Exception x)
		{
		try
		{
			XMLtoSQLScript parser = new XMLtoSQLScript(new StringReader(script));
			parser.parseUpdateScript();
			scriptRoot = parser.getParsedDocumentRoot();
		}
		catch (Exception pex)
		{
			// Both errors are logged, since the text failed as either format.
			log.fatal("The input script is not XML: " + x.toString());
			log.fatal("The input script could not be parsed either: " + pex.toString());
			pex.printStackTrace();
			// A failed set also drops any earlier script, so runScript refuses to run instead of
			// reusing the previous one.
			scriptRoot = null;
			return false;
		}
		}
		return true;
	}

   /**
    * Set the root directory for the input files - i.e. if files names are specified on their
    * own, this is the directory (prefix) used.
    * @param directory the root directory for the input files.
    * @see #setInputXMLFile
    * @see #setScriptFromFile
    */

	public void setRootDirectory(String directory)
	{
		rootDirectory = directory;
	}

   /**
    * Set the script from a file.
    * The file contains either (a) XML script, or
    * (b) the uncompiled script (a simple update script uses this syntax.)
    * @param filename the script text (XML or uncompiled).
    * @return  <code>true</code> if the string was parsed correctly.
    * @see com.rentevio.parser.XMLtoSQLScript#parseUpdateScript
    */

	public boolean setScriptFromFile(String filename)
	{
		try
		{
			// cacheFile logs and rethrows read errors. Here they become false, and scriptRoot
			// keeps its earlier value because setScript is never reached.
			String script = cacheFile(filename);
			return setScript(script);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

   /**
    * Set the incoming XML string.
    * The XML is parsed (using SAX) - this procedure will fail for invalid XML.
    * @param inxml the incoming XML.
    * @return  <code>true</code> if the string was parsed correctly.
    */

	public boolean setInputXML(String inxml)
	{
		try
		{
			SAXBuilder xmlReader = new SAXBuilder();
			// an external entity or DTD that the incoming XML names is read as empty, never fetched
			xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// Only a successful parse replaces xmlInput; the entity resolver above keeps parsing
			// from reading anything outside the given text.
			xmlInput = xmlReader.build(new ByteArrayInputStream(inxml.getBytes()));
		}
		catch (Exception x)
		{
			log.fatal("Error parsing the incoming XML message [" + inxml + "] - " + x.toString());
			// On a parse failure the previous input is dropped, so runScript will report the input
			// as invalid.
			xmlInput = null;
			return false;
		}
		return true;
	}

   /**
    * Set the incoming XML from a file.
    * The XML is parsed (using SAX) - this procedure will fail for invalid XML.
    * @param filename the name of the file containing the incoming XML.
    * @return  <code>true</code> if the string was parsed correctly.
    */

	public boolean setInputXMLFile(String filename)
	{
		try
		{
			// A read failure returns false before parsing and leaves any earlier input in place,
			// unlike a parse failure, which clears it.
			String incomingXML = cacheFile(filename);
			return setInputXML(incomingXML);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Reads a whole file as text, resolving bare names against rootDirectory. E.g. with
	 * rootDirectory /data, in.xml becomes /data/in.xml, while sub/in.xml, which contains the
	 * separator, is used as given.
	 */
	private String cacheFile(String filename)
	throws Exception
	{
		try
		{
			if ((rootDirectory != null) && (filename.indexOf(File.separator) == -1))
		    {
				filename = rootDirectory + File.separator + filename;
		    }

			// read all the bytes, then decode them once
			return new String(Files.readAllBytes(new File(filename).toPath()));
		}
		catch (Exception ex)
		{
			// The exception is rethrown so the set methods can return false while the log keeps
			// the cause.
			log.fatal("Exception caching the file [" + filename + "]", ex);
			throw ex;
		}
	}

   /**
    * Set the database connection (JDBC).
    * @param connection the database connection.
    */

	public void setDatabaseConnection(Connection connection)
	{
		// The connection is borrowed: runScript changes its autocommit and may roll it back, but
		// the shown code commits or closes it only in main.
		this.connection = connection;
	}

   /**
    * Set one of the parameters. These parameters can be referenced in the script XML.
    * @param paramName the name of the parameter.
    * @param paramValue the value of the parameter.
    */

	public void setParameter(String paramName, String paramValue)
	{
		// A later call with the same name replaces the value; the values become defaults for the
		// next runScript.
		parameters.setProperty(paramName, paramValue);
	}

   /**
    * Clear all the set parameters - should be cleared before each set of input
    * is processed (via <code>runScript</code>).
    * @see #runScript
    */

	public void clearParameters()
	{
		// A new object is made instead of clearing the old one, so earlier workingVariables keep
		// the defaults they were built with.
		parameters = new Properties();
	}

   /**
    * Runs the script on the input XML.
    * All input parameters are checked out first - an error is raised if one of the pieces
    * of data has not been set (or cleared when it should be set. The script is then run
    * sequentially (all statements processed in order). The whole database interaction can be transactioned, but it is
    * relied on the script engine to remove poor data before a delete or update is processed.
    * @see com.rentevio.util.ExpandString
    * @return the parsed input XML (possibly enhanced during the processing step), or <code>null</code>
    * if an error occurred.
    */

	public Document runScript()
	{
		Iterator i;

		// The three checks come before any state is touched, so a refused run leaves ret and
		// workingVariables as the previous run left them.
		if (connection == null)
		{
			log.fatal("The database connection has not been set.");
			return null;
		}

		if (scriptRoot == null)
		{
			log.fatal("The script XML has not be initialised.");
			return null;
		}

		if (xmlInput == null)
		{
			log.fatal("The input XML is invalid or has not been set.");
			return null;
		}

		// A fresh Properties with parameters as defaults: variables set during the run shadow
		// parameters of the same name without changing them, and are gone at the next run.
		workingVariables = new Properties(parameters);
		ret = new StringBuffer();

		try
		{
			// The script root must carry a boolean autocommit attribute. If it is missing,
			// getAttribute returns null and the call throws; a non-boolean value also throws, and
			// either way the run ends here with null.
			boolean autoCommit = scriptRoot.getAttribute("autocommit").getBooleanValue();
			log.debug("Setting autocommit to [" + autoCommit + "]");
			connection.setAutoCommit(autoCommit);
		}
		catch (Exception ex)
		{
			log.fatal("Exception setting autocommit: " + ex.toString());
			return null;
		}

		// Only direct children named statement are run, in document order.
		List statements = scriptRoot.getChildren("statement");
		log.info("Number of statements to process = " + statements.size());

		int count = 1;

		Properties parameterCollection = new Properties();

		i = statements.iterator();

		while (i.hasNext())
		{
			boolean sts;

			log.debug("Running statement " + count + " of " + statements.size());
			Element statement = (Element)i.next();
			// The first failing statement ends the run. Work already done is not undone here, so
			// with autocommit off the caller decides whether to roll back, as main does.
			sts = runStatement(statement);

			if (sts == false)
			{
				log.fatal("Error running a script statement.");
				return null;
			}

			count++;
		}

		ret.append("Update script finished successfully.");
		// The input document is returned even if nothing changed it, so null alone means failure.
		return xmlInput;
	}

	/**
	 * Runs one statement element and returns false to stop the script. Literal and
	 * singleton-select statements run their expanded SQL directly and return. Otherwise the
	 * mapping elements are flattened into rows, and each row gets a procedure call, a delete, an
	 * update and an insert in that order, each only if its flag is set. With update and insert
	 * both set, the insert runs only when the update touched no row.
	 */
	private boolean runStatement(Element statementElement)
	{
		Attribute att = null;
		boolean insert, update, procedure, literal, delete, select;
		String description;

		log.debug("Starting runStatement method...");

		try
		{
			att = statementElement.getAttribute("insert");
			// Each flag is false when its attribute is absent; a present but non-boolean value
			// throws and fails the statement.
			insert = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("update");
			update = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("procedure");
			procedure = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("literal");
			literal = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("delete");
			delete = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("select");
			select = (att != null) ? att.getBooleanValue() : false;

			att = statementElement.getAttribute("description");
			description = (att != null) ? att.getValue() : "no description";
		}
		catch (Exception x)
		{
			log.debug("Exception trying to get the attribute values: " + x.toString());
			lastException = x;
			ret.append("Exception trying to get an attribute value.");
			return false;
		}

		log.info("STATEMENT: " + description);
		log.debug("insert      = " + insert);
		log.debug("update      = " + update);
		log.debug("procedure   = " + procedure);
		log.debug("literal     = " + literal);
		log.debug("delete      = " + delete);
		log.debug("select      = " + select);

		// Literal must stand alone. Select may be combined with other flags, but its branch
		// returns before any mapping, so those flags then have no effect.
		if (literal && (procedure || delete || insert || update || select))
		{
			log.fatal("Literal statements exclude all other types.");
			ret.append("Problem in the update script - literal statements exclude all other types.");
			return false;
		}

		Element targetNameElement = statementElement.getChild("targetName");
		Element onErrorElement = statementElement.getChild("onError");
		Element onWarningElement = statementElement.getChild("onWarning");
		Element conditionElement = statementElement.getChild("condition");
		Element literalSQLElement = statementElement.getChild("literalSQL");
		Element selectElement = statementElement.getChild("singletonSelect");
		List mappingElements = statementElement.getChildren("mapping");

		// A singletonSelect child waives targetName whether or not the select flag is set.
		if (targetNameElement == null && !literal && (selectElement == null))
		{
			log.fatal("Target name element is required, unless literal SQL or select statement specified!");
			ret.append("Problem in the update script - target name element is required, unless SQL or select statement specified.");
			return false;
		}
		else
		{
			if (!literal && (selectElement == null))
			{
				log.debug("target name = " + targetNameElement.getTextTrim());
			}
		}

		if (literal)
		{
			if (literalSQLElement == null)
			{
				log.fatal("The literal SQL flag is set but no SQL has been specified.");
				ret.append("Problem in the update script - no SQL specified for a literal statement.");
				return false;
			}

			String literalSQL = literalSQLElement.getTextTrim();
			// The SQL is expanded against the input root and workingVariables, so values from
			// earlier selects can be used in it.
			literalSQL = ExpandString.expand(literalSQL, xmlInput.getRootElement(), workingVariables);

			if (literalSQL == null || literalSQL.equals(""))
			{
				// An empty literal only logs a warning; the statement still succeeds.
				log.warn("No SQL specified in a literal SQL XML element.");
			}
			else
			{
				// runSQL returns -1 to abort; zero rows, unless an onWarning aborts, still counts
				// as success.
				int sts = runSQL(literalSQL, onErrorElement, onWarningElement);

				if (sts < 0)
				{
					return false;
				}
			}

			return true;
		}

		if (select)
		{
			if (selectElement == null)
			{
				log.fatal("The singleton select flag is set but no SQL has been specified.");
				ret.append("Problem in the update script - no SQL specified for a singleton select.");
				return false;
			}

			String selectSQL = selectElement.getTextTrim();
			selectSQL = ExpandString.expand(selectSQL, xmlInput.getRootElement(), workingVariables);
			log.info("Trace SQL: " + selectSQL);

			try (Statement statement = connection.createStatement())
			{
				// The result set is not closed on its own; closing the statement at the end of the
				// try closes it too.
				ResultSet rs = statement.executeQuery(selectSQL);

				if (rs.next() == false) // only check for 1 return row (we don't care if there are more)
				{
					log.warn("The select [" + selectSQL + "] retrieved zero rows.");

					// Without an onWarning element zero rows are accepted and no variable changes.
					// With one, abort defaults to true and transaction to ignore; only the value
					// rollback rolls back, and that happens before the message is expanded.
					if (onWarningElement != null)
					{
						Attribute abortAtt = onWarningElement.getAttribute("abort");
						Attribute transactionAtt = onWarningElement.getAttribute("transaction");
						boolean abort = (abortAtt == null) ? true : abortAtt.getBooleanValue();
						String transaction = (transactionAtt == null) ? "ignore" : transactionAtt.getValue();
						String message = onWarningElement.getTextTrim();

						if (transaction.equals("rollback"))
						{
							connection.rollback();
						}

						message = ExpandString.expand(message, xmlInput.getRootElement(), workingVariables);
						log.warn(message);

						if (abort)
						{
							ret.append(message);
							return false;
						}
					}
				}
				else
				{
					ResultSetMetaData meta = rs.getMetaData();
					int cols = meta.getColumnCount();

					// Each column becomes a variable named by its label, e.g. a column labelled
					// nextid sets workingVariables nextid to that row's value for later
					// statements.
					for (int i = 1; i <= cols; i++)
					{
						String colName = meta.getColumnLabel(i);
						String colValue = rs.getString(i);

						// later columns with the same name overwrite earlier values; a NULL sets none
						if (colValue != null)
							workingVariables.setProperty(colName, colValue);
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure here, a failed rollback included, fails the statement and records
				// the exception.
				log.fatal("Exception running the select: " + selectSQL + ": " + ex.toString());
				lastException = ex;
				ret.append("Exception running the select statement [" + selectSQL + "].");
				return false;
			}

			return true;
		}

		// delegate the mapping to an auxiliary method
		// this handles all the xpath nightmares

		boolean sts = doMapping(mappingElements);

		// doMapping rebuilds columns and resultset for this statement, replacing those of the
		// previous one.
		if (sts == false)
		{
			log.fatal("Error performing the mapping process.");
			ret.append("Error performing the mapping process for an update statement.");
			return false;
		}
		else
		{
			// Set for a row when an update key holds a UID marker and insert is off.
			boolean uidInvolved;

			Iterator it = resultset.iterator();
			while (it.hasNext())
			{
				// The insert decision after an update reads this per-row count.
				int rowcount = 0;
				ArrayList data = (ArrayList)it.next();
				uidInvolved = false;

				// Builds execute procedure name (col = value, ...) from every column with data,
				// keys included. E.g. columns id and name holding 5 and 'Bo' give execute
				// procedure p (id = 5, name = 'Bo') as showSQL prints it.
				if (procedure)
				{
					StringBuffer sql = new StringBuffer();
					sql.append("execute procedure ");
					sql.append(targetNameElement.getTextTrim());
					sql.append(" (");

					boolean firstCol = true;

					for (int idx = 0; idx < columns.size(); idx++)
					{
						String sqldata = (String)data.get(idx);

						// Columns whose data was not found are left out rather than passed as
						// null.
						if (!sqldata.equals("~~NOXMLFOUND~~"))
						{
							if (firstCol)
							{
								firstCol = false;
							}
							else
							{
								sql.append(", ");
							}

							sql.append(((XMLColumnMap)columns.get(idx)).getSQLName());
							sql.append(" = ");
							sql.append(sqldata);
						}
					}

					sql.append(")");
					log.debug("PROCEDURE [" + showSQL(sql.toString()) + "]");
					rowcount = runSQL(sql.toString(), onErrorElement, onWarningElement);
					log.debug("Rows affected = " + rowcount);

					if (rowcount < 0)
					{
						ret.append("Problem running a procedure in the update script [" + showSQL(sql.toString()) + "].");
						return false;
					}
				}

				// Deletes by every key column of the row, joined with and; non-key columns play no
				// part.
				if (delete)
				{
					StringBuffer sql = new StringBuffer();
					sql.append("delete from ");
					sql.append(targetNameElement.getTextTrim());
					sql.append(" where ");

					boolean firstKey = true;
					boolean skipDelete = false;

					for (int idx = 0; idx < columns.size(); idx++)
					{
						if (((XMLColumnMap)columns.get(idx)).isColumnKey())
						{
							String sqldata = (String)data.get(idx);

							// A missing, empty or UID-marked key skips the delete for this row,
							// since a where clause without that key would match more rows. The
							// loop still goes on, but skipDelete stops the statement.
							if (sqldata.equals("~~NOXMLFOUND~~") || sqldata.equals("") ||
								sqldata.indexOf("${~~UID~~") != -1)
							{
								log.warn("One of the keys for a delete statement does not exist [" +
								         ((XMLColumnMap)columns.get(idx)).getSQLName() +
								         "] - will not run the delete.");
								skipDelete = true;
								continue;
							}

							if (firstKey)
							{
								firstKey = false;
							}
							else
							{
								sql.append(" and ");
							}

							sql.append(((XMLColumnMap)columns.get(idx)).getSQLName());
							sql.append(" = ");
							sql.append(sqldata);
						}
					}

					// The !firstKey test also stops a statement with no key columns at all, which
					// would end in a bare where.
					if (!skipDelete && !firstKey)
					{
						log.debug("DELETE [" + showSQL(sql.toString()) + "]");
						rowcount = runSQL(sql.toString(), onErrorElement, onWarningElement);
						log.debug("Rows affected = " + rowcount);

						if (rowcount < 0)
						{
							ret.append("Problem running a delete in the update script [" + showSQL(sql.toString()) + "]");
							return false;
						}
					}
				}

				// Non-key columns with data go into the set list and key columns into the where
				// clause. E.g. key id = 5, name = 'Bo' and a not-found age give update t set name
				// = 'Bo' where id = 5.
				if (update)
				{
					StringBuffer sql = new StringBuffer();
					sql.append("update ");
					sql.append(targetNameElement.getTextTrim());
					sql.append(" set ");

					boolean firstCol = true;
					boolean firstKey = true;
					StringBuffer where = new StringBuffer();

					boolean skipUpdate = false;

					// Columns whose values carry a volatile marker; after the update they are read
					// back from the table with the same where clause and written into the input
					// XML.
					ArrayList volatileList = new ArrayList();

					for (int idx = 0; idx < columns.size(); idx++)
					{
						if (((XMLColumnMap)columns.get(idx)).isColumnKey())
						{
							if (firstKey)
							{
								firstKey = false;
							}
							else
							{
								where.append(" and ");
							}

							String columnData = (String)data.get(idx);

							// A UID marker in a key means the row's key is still to be generated,
							// so no existing row can match it.
							if (columnData.indexOf("${~~UID~~") != -1)
							{
								skipUpdate = true;

								if (!insert)
								{
									log.debug("A UID column must be generated - setting insert flag to true.");
									uidInvolved = true;
								}

								break; // one UID in a set of keys is sufficient to not do an update
								// using the keys...
							}

							if (columnData.equals("~~NOXMLFOUND~~") || columnData.equals(""))
							{
								skipUpdate = true;
								log.warn("Skipping an update because not all key columns have data.");
								break;
							}

							where.append(((XMLColumnMap)columns.get(idx)).getSQLName());
							where.append(" = ");
							where.append(columnData);
						}
						else
						{
							String sqldata = (String)data.get(idx);

							// mark as volatile if need be

							if (sqldata.indexOf("${~~VOLATILE~~") != -1)
							{
								String[] tmp = sqldata.split("}", 2);
								String[] tmp2 = tmp[0].split(":");
								String idxstr = tmp2[1];

								try
								{
									int tmpidx = Integer.parseInt(idxstr);

									VolatileColumnInfo columnInfo =
										new VolatileColumnInfo((XMLColumnMap)columns.get(idx), tmpidx);

									volatileList.add(columnInfo);

									// only the marker goes, whatever stands before it
									sqldata = tmp[0].substring(0, tmp[0].indexOf("${~~VOLATILE~~")) + tmp[1];
								}
								catch (Exception ex)
								{
									log.warn("Exception processing a volatile column: " + ex.toString());
								}
							}

							// A missing value drops the column from the set list, so the stored
							// value stays as it is.
							if (!sqldata.equals("~~NOXMLFOUND~~"))
							{
								if (firstCol)
								{
									firstCol = false;
								}
								else
								{
									sql.append(", ");
								}

								sql.append(((XMLColumnMap)columns.get(idx)).getSQLName());
								sql.append(" = ");
								sql.append(sqldata);
							}
						}
					}

					// No SQL runs when a key is missing or holds a UID marker; a row with no
					// settable column also ends here, since set would be empty.
					if (!skipUpdate)
					{

						if (!firstCol)
						{
							sql.append(" where ");
							sql.append(where);

							log.debug("UPDATE [" + showSQL(sql.toString()) + "]");
							rowcount = runSQL(sql.toString(), onErrorElement, onWarningElement);
							log.debug("Rows affected = " + rowcount);

							// do the volatile processing here

							if (volatileList.size() != 0)
							{
								StringBuffer volatileSelect = new StringBuffer();
								boolean firstLoop = true;
								volatileSelect.append("select ");

								Iterator volatileIterator = volatileList.iterator();

								while (volatileIterator.hasNext())
								{
									VolatileColumnInfo c = (VolatileColumnInfo)(volatileIterator.next());

									if (firstLoop)
									{
										firstLoop = false;
									}
									else
									{
										volatileSelect.append(", ");
									}

									volatileSelect.append(c.getColumn().getSQLName());
								}

								volatileSelect.append(" from " + targetNameElement.getTextTrim());
								volatileSelect.append(" where " + where);

								log.debug("Selecting volatile data: " + showSQL(volatileSelect.toString()));
								// executeSQL binds any marked values in the where clause, and the
								// statement is closed at the end of this try.
								try (Statement statement = executeSQL(volatileSelect.toString(), false))
								{
									ResultSet resultset = statement.getResultSet();

									if (resultset.next() == false) // only check for 1 return row (we don't care if there are more)
									{
										log.warn("The volatile select [" + showSQL(volatileSelect.toString()) + "] returned no rows.");
									}
									else
									{
										ResultSetMetaData metadata = resultset.getMetaData();
										int colCount = metadata.getColumnCount();

										for (int i = 1; i <= colCount; i++)
										{
											// Result column i maps to volatileList entry i - 1
											// because the select names the columns in that order.
											VolatileColumnInfo volCol = (VolatileColumnInfo)volatileList.get(i - 1);
											String colValue = resultset.getString(i);
											ArrayList xmlData = volCol.getColumn().getVolatileList();
											// getIndex picks the XML node that the marker pointed
											// at, and the fetched value replaces that attribute's
											// value or element's text.
											Object object = xmlData.get(volCol.getIndex());

											if (object instanceof Attribute)
											{
												((Attribute)object).setValue(colValue);
											}
											else
											{
												if (object instanceof Element)
												{
													((Element)object).setText(colValue);
												}
											}
										}
									}
								}
								catch (Exception sqlex)
								{
									// A failed read-back is only logged; the update itself stands.
									log.warn("Exception refreshing volatile data from the database: " + sqlex.toString());
								}
							}

							// After the update, -1 fails the statement, zero rows with insert set
							// falls through to the insert, and anything else ends the row. E.g.
							// with update and insert set, 1 row updated skips the insert, while 0
							// rows updated inserts instead.
							if ((rowcount <= 0) || !insert)
							{
								if (rowcount < 0)
								{
									ret.append("Problem running the SQL statement [" + showSQL(sql.toString()) + "]");
									return false;
								}
								else
								{
									if (insert)
									{
										log.info("No rows updated... performing insert.");
									}
									else
									{
										continue;
									}
								}
							}
							else
							{
								continue;
							}
						}
						else
						{
							// A skipped update, or one with no settable column, ends the row, so
							// no insert follows for it.
							continue;
						}
					}
				}

				// Builds insert into t (cols) values (vals) from every column with data, keys
				// included, except a UID-marked column, whose value the database generates.
				if (insert || uidInvolved)
				{
					StringBuffer sql = new StringBuffer();
					sql.append("insert into ");
					sql.append(targetNameElement.getTextTrim());
					sql.append(" (");

					StringBuffer colnames = new StringBuffer();
					StringBuffer colvalues = new StringBuffer();

					// look for UID elements - only one allowed

					int uididx = -1;
					// XML node that receives the generated key; passing it to runSQL asks the
					// driver for generated keys.
					Object uidObject = null;

					// columns with data

					boolean columnsWithData = false;
					boolean keyWithData = false;

					// Key condition for the volatile read-back. Every key goes into it whatever
					// its value, and a UID marker stays until the generated key replaces it below.
					StringBuffer volatileSelectWhere = new StringBuffer();
					boolean firstWhereClause = true;

					// volatile list

					ArrayList volatileList = new ArrayList();

					// add UIDs to the list of columns

					for (int idx = 0; idx < columns.size(); idx++)
					{
						XMLColumnMap columnMap = ((XMLColumnMap)columns.get(idx));
						String colname = columnMap.getSQLName();
						String colvalue = (String)data.get(idx);

						if (columnMap.isColumnKey())
						{
	                        if (firstWhereClause)
							{
							  firstWhereClause = false;
							}
							else
							{
								volatileSelectWhere.append(" and ");
							}

			                volatileSelectWhere.append(columnMap.getSQLName() + " = " + colvalue);
						}

						// Only the first UID-marked column is used. The text between the first and
						// second ':' of its value must parse as a number indexing the column's UID
						// list.
						if (colvalue.indexOf("${~~UID~~") != -1)
						{
							if (uididx != -1)
							{
								log.warn("More than one UID column has been specified - ignored.");
							}
							else
							{
								String[] tmp = colvalue.split(":");
								String idxstr = tmp[1];

								try
								{
									ArrayList arr = columnMap.getUIDList();
									uididx = Integer.parseInt(idxstr);
									uidObject = arr.get(uididx);
								}
								catch (Exception ex)
								{
									// A bad index leaves uidObject null, so the insert runs
									// without asking for generated keys.
									log.warn("Problem parsing UID idx [" + tmp[1] + "]: " + ex.toString());
								}
							}
						}
						else
						{
							// mark as volatile if need be

							if (colvalue.indexOf("${~~VOLATILE~~") != -1)
							{
								String[] tmp = colvalue.split("}", 2);
								String[] tmp2 = tmp[0].split(":");
								String idxstr = tmp2[1];

								try
								{
									int tmpidx = Integer.parseInt(idxstr);

									VolatileColumnInfo columnInfo =
										new VolatileColumnInfo(columnMap, tmpidx);

									volatileList.add(columnInfo);

									colvalue = tmp[0].substring(0, tmp[0].indexOf("${~~VOLATILE~~")) + tmp[1];
								}
								catch (Exception ex)
								{
									log.warn("Exception processing a volatile column: " + ex.toString());
								}
							}

							// Not-found values are left out, so those columns are absent from the
							// insert.
							if (!colvalue.equals("~~NOXMLFOUND~~"))
							{
								if (!columnMap.isColumnKey())
								{
									columnsWithData = true;
								}
								else
								{
									keyWithData = true;
								}

								if (colnames.length() != 0)
								{
									colnames.append(", ");
									colvalues.append(", ");
								}

								colnames.append(colname);
								colvalues.append(colvalue);
							}
						}

					}

					sql.append(colnames);
					sql.append(") values (");
					sql.append(colvalues);
					sql.append(")");

					// A row with no data is skipped but still counts as success; a row with only
					// key data is skipped as well, since it adds nothing beyond the keys.
					if (!columnsWithData && !keyWithData)
					{
						log.warn("An insert statement with no data is not valid [" + showSQL(sql.toString()) + "] - not running statement.");
					}
					else
					{
						if (!columnsWithData && keyWithData)
						{
							log.debug("An insert statement with only key column data ignored [" + showSQL(sql.toString()) + "]");
							continue;
						}

						log.debug("INSERT [" + showSQL(sql.toString()) + "]");
						// With uidObject set, runSQL reads the first generated key and writes it
						// into that XML node before returning.
						rowcount = runSQL(sql.toString(), onErrorElement, onWarningElement, uidObject);
						log.debug("Rows affected = " + rowcount);

						// do the volatile processing here

						if (volatileList.size() != 0)
						{
							StringBuffer volatileSelect = new StringBuffer();
							boolean firstLoop = true;
							volatileSelect.append("select ");

							Iterator volatileIterator = volatileList.iterator();

							while (volatileIterator.hasNext())
							{
								VolatileColumnInfo c = (VolatileColumnInfo)(volatileIterator.next());

								if (firstLoop)
								{
									firstLoop = false;
								}
								else
								{
									volatileSelect.append(", ");
								}

								volatileSelect.append(c.getColumn().getSQLName());
							}

							volatileSelect.append(" from " + targetNameElement.getTextTrim());

							String replacementString = null;
							String updatedWhereClause = null;

							// The generated key, now in the XML, replaces each ${~~UID...} marker
							// of the where clause up to its first '}', so the read-back finds the
							// new row.
							if (uidObject instanceof Attribute)
							{
								replacementString = ((Attribute)uidObject).getValue();
							}
							else if (uidObject instanceof Element)
							{
								replacementString = ((Element)uidObject).getTextTrim();
							}

							updatedWhereClause = volatileSelectWhere.toString().replaceAll("\\$\\{~~UID.*?\\}", replacementString);

							volatileSelect.append(" where " + updatedWhereClause);

							log.debug("Selecting volatile data: " + showSQL(volatileSelect.toString()));
							try (Statement statement = executeSQL(volatileSelect.toString(), false))
							{
								ResultSet resultset = statement.getResultSet();

								if (resultset.next() == false) // only check for 1 return row (we don't care if there are more)
								{
									log.warn("The volatile select [" + showSQL(volatileSelect.toString()) + "] returned no rows.");
								}
								else
								{
									ResultSetMetaData metadata = resultset.getMetaData();
									int colCount = metadata.getColumnCount();

									for (int i = 1; i <= colCount; i++)
									{
										VolatileColumnInfo volCol = (VolatileColumnInfo)volatileList.get(i - 1);
										String colValue = resultset.getString(i);
										ArrayList xmlData = volCol.getColumn().getVolatileList();
										Object object = xmlData.get(volCol.getIndex());

										if (object instanceof Attribute)
										{
											((Attribute)object).setValue(colValue);
										}
										else
										{
											if (object instanceof Element)
											{
												((Element)object).setText(colValue);
											}
										}
									}
								}
							}
							catch (Exception sqlex)
							{
								log.warn("Exception refreshing volatile data from the database: " + sqlex.toString());
							}
						}

						// The count is checked only after the read-back, so a failed insert still
						// attempts the volatile select before the statement fails.
						if (rowcount < 0)
						{
							ret.append("Problem running an insert statement [" + showSQL(sql.toString()) + "]");
							return false;
						}
					}
				}
			}
		}

		// Reached only by mapped statements, since the literal and select branches return earlier.
		log.debug("ROWS GENERATED = " + resultset.size());
		return true;

	}

    /**
     * Shorthand for statements that need no generated key.
     */
    private int runSQL(String sql, Element onErrorElement, Element onWarningElement)
	{
		return runSQL(sql, onErrorElement, onWarningElement, null);
	}

	/**
	 * Runs one statement and returns its update count, with -1 from a result-producing statement
	 * reported as 1, or returns -1 to abort the script. onWarning handles zero affected rows and
	 * onError handles exceptions; each may roll back, and abort defaults to true in both. A
	 * non-aborting warning returns 0 quietly, and a non-aborting error returns 0 with its message
	 * in ret.
	 */
	private int runSQL(String sql, Element onErrorElement, Element onWarningElement, Object uid)
	{
		int rowcount = 0;
		String shownSQL = showSQL(sql);
		// The SQL as shown is stored before running, so onWarning and onError messages expanded
		// below see the statement that caused them.
		workingVariables.setProperty("_sql.statement", shownSQL);

		log.info("Trace SQL: " + shownSQL);

		try (Statement statement = executeSQL(sql, uid != null))
		{
			if (uid != null)
			{
				// Only the first generated key is read; if none came back, getString fails and the
				// onError handling below applies.
				ResultSet rs = statement.getGeneratedKeys();
				rs.next();
				String generatedUID = rs.getString(1);

				log.debug("Generated UID for [" + uid.toString() + "] = " + generatedUID);

				if (uid instanceof Element)
				{
					((Element)uid).setText(generatedUID);
				}

				if (uid instanceof Attribute)
				{
					((Attribute)uid).setValue(generatedUID);
				}

				log.debug("Generated UID = " + generatedUID);
			}

			// getUpdateCount gives -1 when the statement produced a result set; that is reported
			// as one row, so such statements never reach onWarning.
			rowcount = statement.getUpdateCount();

			if (rowcount == -1)
			{
				rowcount = 1;
			}

			// Without an onWarning element, zero rows simply returns 0.
			if (rowcount == 0 && onWarningElement != null)
			{
				Attribute abortAtt = onWarningElement.getAttribute("abort");
				Attribute transactionAtt = onWarningElement.getAttribute("transaction");
				boolean abort = (abortAtt == null) ? true : abortAtt.getBooleanValue();
				String transaction = (transactionAtt == null) ? "ignore" : transactionAtt.getValue();
				String message = onWarningElement.getTextTrim();

				if (transaction.equals("rollback"))
				{
					connection.rollback();
				}

				message = ExpandString.expand(message, xmlInput.getRootElement(), workingVariables);
				log.warn(message);

				if (abort)
				{
					ret.append(message);
					return -1;
				}
			}
		}
		catch (Exception x)
		{
			log.fatal("Exception running the SQL [" + shownSQL + "]: " + x.toString());

			// Without onError every exception aborts. With it, transaction defaults to rollback
			// and abort to true, and a failed rollback is only logged.
			if (onErrorElement != null)
			{
				try
				{
					Attribute abortAtt = onErrorElement.getAttribute("abort");
					Attribute transactionAtt = onErrorElement.getAttribute("transaction");
					boolean abort = (abortAtt == null) ? true : abortAtt.getBooleanValue();
					String transaction = (transactionAtt == null) ? "rollback" : transactionAtt.getValue();
					String message = onErrorElement.getTextTrim();

					message = ExpandString.expand(message, xmlInput.getRootElement(), workingVariables);
					log.fatal(message);

					if (transaction.equals("rollback"))
					{
						try
						{
							connection.rollback();
						}
						catch (Exception ex)
						{
							log.warn("Exception rolling back the script transaction: " + ex.toString());
						}
					}

					if (abort)
					{
						return -1;
					}
					else
					{
						// A non-aborting error is recorded and reported as zero rows, so an update
						// with insert set then tries the insert.
						ret.append(message);
						lastException = x;
						return 0;
					}
				}
				catch (Exception ex)
				{
					// Problems reading onError itself, such as a non-boolean abort value, abort
					// the script.
					log.fatal("Unexpected exception processing onErrorElement: " + ex.toString());
					return -1;
				}
			}
			else
			{
				return -1;
			}
		}

		return rowcount;
	}

	// The SQL as it is shown: each marked value in its place.
	private static String showSQL(String sql)
	{
		// Each SQL_PARAMETER match is replaced by its group 1; quoteReplacement keeps any '$' or
		// '\' in a value literal.
		return XMLColumnMap.SQL_PARAMETER.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(m.group(1)));
	}

	// Runs the SQL with each marked value sent as a parameter; the caller closes the statement.
	private Statement executeSQL(String sql, boolean generatedKeys) throws SQLException
	{
		// Each marked value becomes '?', and its group 1 is bound in order as a string with
		// doubled quotes turned back into single ones. E.g. a marked O''Neil, doubled by
		// getColumnData, is bound as O'Neil.
		ArrayList values = new ArrayList();
		StringBuffer text = new StringBuffer();
		Matcher m = XMLColumnMap.SQL_PARAMETER.matcher(sql);

		while (m.find())
		{
			values.add(m.group(1).replace("''", "'"));
			m.appendReplacement(text, "?");
		}
		m.appendTail(text);

		int keys = generatedKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS;
		// A plain Statement is used when nothing is marked, since there is nothing to bind;
		// generated keys are then requested through the execute flag.
		Statement statement = values.isEmpty() ? connection.createStatement() : connection.prepareStatement(text.toString(), keys);

		try
		{
			if (!values.isEmpty())
			{
				for (int i = 0; i < values.size(); i++)
					((PreparedStatement)statement).setString(i + 1, (String)values.get(i));
				((PreparedStatement)statement).execute();
			}
			else if (generatedKeys)
				statement.execute(sql, keys);
			else
				statement.execute(sql);
			// The statement is returned open so the caller can read its update count, result set
			// or generated keys.
			return statement;
		}
		catch (SQLException ex)
		{
			// On failure the statement is closed here, because the caller never receives it.
			statement.close();
			throw ex;
		}
	}

	/**
	 * Turns the mapping elements into rows. Each XMLColumnMap extracts its nodes from the input.
	 * Key columns are placed in a tree under rsroot, ordered by key number, each linked under an
	 * element whose source node's hash code is among the node's relatives' hashes. Data columns
	 * hang under the deepest matching key. Finally each element on the deepest key path yields one
	 * row, built from its data children and its key ancestors. Hash codes of input nodes stand for
	 * their identity throughout.
	 */
	private boolean doMapping(List mappingElements)
	{
		log.debug("Mapping XML into Columns... ");
		// columns is replaced before extraction, so a failure leaves it partly filled and
		// resultset still holding the previous statement's rows.
		columns = new ArrayList();

		Iterator i = mappingElements.iterator();

		while (i.hasNext())
		{
			Element mapping = (Element)i.next();
			XMLColumnMap columnMap = new XMLColumnMap(mapping, workingVariables);
			// One failed extraction fails the whole mapping.
			boolean sts = columnMap.extractColumnData(xmlInput);

			if (sts == false)
			{
				log.fatal("Could not extract the XML data.");
				return false;
			}

			columns.add( columnMap);
		}

		// flatten the XML
		// this involves creating a new XML document and building in all the
		// significant keys (so we can map the data items back to them
		// this gets VERY messy...

		Document xmlresultset = new Document();
		Element rsroot = new Element("rsroot");
		Element workingElement = null;
		boolean keyfound = false;
		boolean firstkey = true;
		int keyNumber, keyCount = 0;
		StringBuffer leastSignificantKey = new StringBuffer();
		// Gains one step for each key column with data, e.g. /rsroot/region/store for keys region
		// (number 0) and store (number 1); the final path selects the deepest keys, one row each.
		leastSignificantKey.append("/rsroot"); // root of the result tree

	    xmlresultset.setRootElement(rsroot);

		// Key numbers are scanned from 0 up to MAX_KEY_COLUMNS - 1, so gaps are allowed and
		// nesting follows the number, not the script order.
		for (keyNumber = 0; keyNumber < MAX_KEY_COLUMNS; keyNumber++)
		{
			i = columns.iterator();

			while (i.hasNext())
			{
				XMLColumnMap colmap = (XMLColumnMap)i.next();

				if (colmap.isColumnKey() && colmap.getKeyNumber() == keyNumber)
				{
					keyfound = true;
					// keyCount counts key columns, not distinct numbers, and limits the descent
					// for data columns below.
					keyCount++;

					List columnData = colmap.getColumnData();
					Iterator dataIterator = columnData.iterator();
					boolean addedToXPath = false;

					while (dataIterator.hasNext())
				    {
					  Object columnObject = dataIterator.next();
					  String dataValue = getColumnData(colmap, columnObject);

					  // The source node's hash code is stored on the tree element so later nodes
					  // can find it among their relatives.
					  int hashCode = columnObject.hashCode();

					  Element keyElement = new Element(colmap.getSQLName());
					  Attribute keyHash = new Attribute("hashcode", "" + hashCode);

					  if (!addedToXPath)
					  {
						  leastSignificantKey.append("/" + colmap.getSQLName());
						  addedToXPath = true;
					  }

					  keyElement.setAttribute(keyHash);
					  keyElement.setText(dataValue);

					  // Keys of the first number found go directly under rsroot; firstkey changes
					  // only after that whole number is done, so all its values become siblings.
					  if (firstkey)
					  {
						  rsroot.addContent(keyElement);
					  }
					  else
					  {
						  // walk down the tree to find the correct parent
						  // for the current data

						  String[] hashKeyList = getHashKeyListForElement(columnObject);
						  // The walk moves to the first child whose hash is in this node's list
						  // and attaches the key where no child matches or no children exist.
						  workingElement = rsroot;

						  // find the correct position in the tree for this data piece
						  // get the key list from the current hashed item
						  // now there may be many parents (up the path) that
						  // may match, so get them all first...
						  // then match them against the key from the existing path
						  // even if one of them is an exact match, we
						  // still need to check further

						  traversal:
						  while (true)
						  {
							List children = workingElement.getChildren();

		                    if (children.size() == 0)
		                    {
			                   workingElement.addContent(keyElement);
			                   break traversal;
		                    }

						    Iterator childIterator = children.iterator();
						    boolean found = false;

						    while (childIterator.hasNext())
						    {
		                      Element child = (Element)childIterator.next();
		                      Attribute hashAtt = child.getAttribute("hashcode");
		                      String hash = hashAtt.getValue();
							  found = false;

		                      for (int idx = 0; idx < hashKeyList.length; idx++)
		                      {
		                        if (hash.equals(hashKeyList[idx]))
		                        {
									workingElement = child;
									found = true;
									break;
		                        }
		                      }

		                      if (found)
		                      {
			                    break;
		                      }
						    }

							if (!found)
							{
								workingElement.addContent(keyElement);
								break traversal;
							}
						  }
					  }
				    }
				}
			}

			if (keyfound)
			{
				firstkey = false;
			}
		}

		// now we have the resultset framework with the most significant
		// keys hooked up, we can start hooking in the data with
		// all the most signifcant keys that it references
		// we know that it is not a key

		i = columns.iterator();

		while (i.hasNext())
	    {
		  XMLColumnMap colmap = (XMLColumnMap)i.next();

		  // Only non-key columns are placed in this pass; keys were placed above.
		  if (!colmap.isColumnKey())
		  {
			List columnData = colmap.getColumnData();
			Iterator dataIterator = columnData.iterator();

			while (dataIterator.hasNext())
			{
				Object columnObject = dataIterator.next();
				String dataValue = getColumnData(colmap, columnObject);
				int hashCode = columnObject.hashCode();

			    Element dataElement = new Element(colmap.getSQLName());
			    Attribute dataHash = new Attribute("hashcode", "" + hashCode);

			    dataElement.setAttribute(dataHash);
			    dataElement.setText(dataValue);

			    // walk the tree to find the most junior key element
			    // that does not match this data

			  	String[] hashKeyList = getHashKeyListForElement(columnObject);
			  	// The walk descends at most keyCount levels, each time following the first child
			  	// whose hash is in this node's list.
			  	workingElement = rsroot;

			  	// find the correct position in the tree for this data piece
			  	// get the key list from the current hashed item
			  	// now there may be many parents (up the path) that
			  	// may match, so get them all first...
			  	// then match them against the key from the existing path
			  	// even if one of them is an exact match, we
			  	// still need to check further

			  	int keylevel;

			  	matchOnLevel:
			  	for (keylevel = 0; keylevel < keyCount; keylevel++)
			  	{
			      List children = workingElement.getChildren();

		          if (children.size() == 0)
		          {
		        	// this is an orphaned item (no significant key)
		          	log.warn("An orphaned piece of data: " + dataValue + " - ignored.");
		        	// Setting keylevel to keyCount sends the element to the full-match branch
		        	// below, so it is attached at the current node.
		        	keylevel = keyCount;
			  		break matchOnLevel;
		          }

				  Iterator childIterator = children.iterator();
				  boolean found = false;

				  while (childIterator.hasNext())
				  {
		            Element child = (Element)childIterator.next();
		            Attribute hashAtt = child.getAttribute("hashcode");
		            String hash = hashAtt.getValue();
					found = false;

		            for (int idx = 0; idx < hashKeyList.length; idx++)
		            {
		              if (hash.equals(hashKeyList[idx]))
		              {
					    workingElement = child;
					    found = true;
					    break;
		              }
		            }

		            if (found)
		            {
			          break;
		            }
				  }

				  // A level with no matching child stops the descent; propegateData then copies
				  // the data to every element at the deepest level below, so a value shared by
				  // several keys reaches each of their rows.
				  if (!found)
				  {
					break matchOnLevel;
				  }
			  	}

			  	if (keylevel < keyCount)
			  	{
				  // propegate the data down until we no longer have a parent

				  propegateData(dataElement, workingElement, keylevel, keyCount);
			  	}
			  	else
			  	{
				  // by this stage, we've matched the entire path down to the item to which we are adding data

                  Element x = (Element)dataElement.clone();
			      workingElement.addContent(x);
				}
			}
		  }
	    }

		// walk the tree and extract all the path sequences that terminate
		// with actual data to generate the data returned to the calling client
		// (the resultset as it were)

		// we now know, in great detail (hashcodes out the wazoo) exactgly the mapping from
		// the input columns + input keys to the columns and keys being mapped to.
		// so we can specify exactly how many rows and columns are generated (in an arraylist)
		// and delegated to the caller

		resultset = new ArrayList();

	    // Tree elements are matched to columns by SQL name, so when two mappings share a name only
	    // the first column is filled.
	    String[] columnHeadings = new String[columns.size()];

		Iterator columnIterator = columns.iterator();

	    for (int idx = 0; columnIterator.hasNext(); idx++)
		{
			XMLColumnMap map = (XMLColumnMap)columnIterator.next();
			columnHeadings[idx] = map.getSQLName();
	    }

		try
		{
			// Each element at the deepest key path becomes a row; keys with a shorter path, e.g. a
			// region with no stores, produce none.
			XPath xpath = XPath.newInstance(leastSignificantKey.toString());
			List accessKeys = xpath.selectNodes(rsroot);
			Iterator it = accessKeys.iterator();

			while (it.hasNext())
		    {
			  Element keyElement = (Element)it.next();
			  ArrayList data	= new ArrayList();

			  // set everything to "no xml found"

			  for (int n=0; n < columns.size(); n++)
			  {
				// Every cell starts as the not-found marker, which the statement builders leave
				// out.
				data.add("~~NOXMLFOUND~~");
			  }

			  // add all the direct undercuts (these are the actual data items)

			  Iterator children = keyElement.getChildren().iterator();

			  // Direct children are the data values attached at this key.
			  while (children.hasNext())
			  {
				Element child = (Element)children.next();
		        String dataName = child.getName();
			    String dataValue = child.getTextTrim();

			    for (int colidx = 0; colidx < columnHeadings.length; colidx++)
			    {
				  if (columnHeadings[colidx].equals(dataName))
				  {
					data.set(colidx, dataValue);
					break;
				  }
				}
			  }

			  // traverse up the tree to collect all the rest of the columns

			  while (keyElement != null)
			  {
			    String dataName = keyElement.getName();
			    String dataValue = keyElement.getTextTrim();

			    for (int colidx = 0; colidx < columnHeadings.length; colidx++)
			    {
				  if (columnHeadings[colidx].equals(dataName))
				  {
					data.set(colidx, dataValue);
					break;
				  }
				}

				keyElement = keyElement.getParentElement();
			  }

			  resultset.add(data);
			}
		}
		catch (Exception ex)
		{
			log.fatal("Exception flattening the XML: " + ex.toString());
			return false;
		}

		return true;
	}

	/**
	 * Descends keyCount - keylevel levels and clones the data element onto every element at that
	 * depth, e.g. with keyCount 2 and keylevel 1 onto each child of workingElement. Branches that
	 * end sooner receive nothing.
	 */
	private void propegateData(Element dataElement, Element workingElement, int keylevel, int keyCount)
	{
	  if (keylevel >= keyCount)
	  {
        Element x = (Element)dataElement.clone();
	    workingElement.addContent(x);
	  }
	  else
	  {
	    List children = workingElement.getChildren();
	    keylevel++;

		Iterator it = children.iterator();

		while (it.hasNext())
		{
		  Element child = (Element)it.next();
		  propegateData(dataElement, child, keylevel, keyCount);
		}
	  }
	}

	/**
	 * Renders one node as SQL text for the map's type. string and date values are quoted with
	 * embedded quotes doubled; other types go through XMLColumnMap.sqlParameter so executeSQL can
	 * bind them. The SQL function, if any, is applied last. E.g. a string node O'Neil gives
	 * 'O''Neil', an empty string node gives '', and an empty number node gives the not-found
	 * marker.
	 */
	private String getColumnData(XMLColumnMap map, Object obj)
	{
		// extract the actual xml data required and apply the SQL function

		StringBuffer dataValue = new StringBuffer();
		boolean quoteDataValue = false;

		if (map.getSQLType().equals("string") || map.getSQLType().equals("date"))
		{
			quoteDataValue = true;
		}

		if (quoteDataValue)
		{
		  dataValue.append("'");
		}

		if (obj instanceof Element)
		{
			String value = ((Element)obj).getTextTrim();
			value = value.replaceAll("'", "''");

			// A node whose text equals the not-found marker is treated as missing.
			if (value.equals("~~NOXMLFOUND~~"))
			{
				return "~~NOXMLFOUND~~"; // this will be ignored on output
			}

			// disallow columns with no data

			if (!quoteDataValue && value.equals(""))
			{
				return "~~NOXMLFOUND~~"; // this will be ignored on output
			}

			dataValue.append(quoteDataValue ? value : XMLColumnMap.sqlParameter(value));
		}
		else
		{
			// A node that is neither Element nor Attribute adds no value, leaving '' for quoted
			// types and empty text otherwise.
			if (obj instanceof Attribute)
			{
				String value = ((Attribute)obj).getValue();
				value = value.replaceAll("'", "''");

				if (value.equals("~~NOXMLFOUND~~"))
				{
					return "~~NOXMLFOUND~~"; // this will be ignored on output
				}

				// disallow columns with no data

				if (!quoteDataValue && value.equals(""))
				{
					return "~~NOXMLFOUND~~"; // this will be ignored on output
				}

				dataValue.append(quoteDataValue ? value : XMLColumnMap.sqlParameter(value));
			}
		}

		if (quoteDataValue)
		{
		  dataValue.append("'");
		}

		String sqlFunction = map.getSQLFunction();

		// The function receives the rendered text, with its quotes or marker, together with
		// workingVariables.
		if (sqlFunction != null && !sqlFunction.equals(""))
		{
			dataValue = new StringBuffer(XMLColumnMap.applySQLFunction(sqlFunction, dataValue.toString(), workingVariables));
		}

		return dataValue.toString();
	}

	/**
	 * Lists as strings the hash codes that place a node: its parent element, the parent's
	 * attributes and the parent's leaf children with text, then, for each ancestor up to the root,
	 * its attributes and its own leaf children with text. For an attribute the owning element
	 * counts as parent, so key and data attributes on one element match. doMapping tests tree
	 * elements against this list only for membership, so order does not matter.
	 */
	private String[] getHashKeyListForElement(Object obj)
	{
		ArrayList hashList = new ArrayList();
		Element workingElement = null;

		if (obj instanceof Attribute)
		{
			Attribute att = (Attribute)obj;
			workingElement = att.getParent();
		}
		else
		{
			workingElement = ((Element)obj).getParentElement();
		}

		if (workingElement != null)
		{
			hashList.add("" + workingElement.hashCode());
			getAttributeHashCodes(workingElement, hashList);

			while (workingElement != null)
			{
				List children = workingElement.getChildren();

				Iterator i = children.iterator();

				while (i.hasNext())
				{
					Element e = (Element)i.next();

					if (e.getChildren().size() == 0)
					{
						if (!e.getTextTrim().equals(""))
						{
							hashList.add("" + e.hashCode());
							getAttributeHashCodes(e, hashList);
						}
					}
				}

				workingElement = workingElement.getParentElement();

				if (workingElement != null)
				{
					getAttributeHashCodes(workingElement, hashList);
				}
			}
		}
		else
		{
			// A root element has no parent, so only its own attributes identify it.
			getAttributeHashCodes(((Element)obj), hashList);
		}

		String[] returnValue = new String[hashList.size()];

		// The copy keeps list order even though it runs from the end.
		for (int i = hashList.size(); i > 0; i--)
		{
			returnValue[i - 1] = (String)(hashList.get(i - 1));
		}

		return returnValue;
	}

	/**
	 * Adds each attribute's hash code as a string, in attribute order.
	 */
	private void getAttributeHashCodes(Element element, ArrayList hashList)
	{
		Iterator i = element.getAttributes().iterator();

		while (i.hasNext())
		{
		  Attribute att = (Attribute)i.next();
		  hashList.add("" + att.hashCode());
		}
	}

}
