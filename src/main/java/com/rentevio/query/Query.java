/*
 * Runs a plain-text SQL script through JDBC and exposes its first result set one row at a time,
 * column by column. The text comes from setQueryText or setQueryFile, and setConnection must be
 * called before any fetch. runtime substitutes ${...} variables from an XML parameter document and
 * resets all run state. The first fetch then executes the script's segments, split on #go#, until
 * one of them returns rows. Each fetch copies the current row into QueryColumn objects keyed by
 * lower-cased label, so callers can read a value as text, test it for NULL or ask whether it
 * changed since the previous row. finishSQLScript runs the segments that follow that select, on
 * the same shared Statement.
 */
package com.rentevio.query;

import com.rentevio.util.ExpandString;
import com.rentevio.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/**
 * The Query object allows JDBC queries to be run against a data source. Queries
 * may contain inline variables, along the lines of ${variable.path.expression}
 * that will be examined and expanded during the execution phase of the query. 
 * The query is defined as a plain text character string.
 *  
 */
public class Query {


    private static Logger log = Logger.getLogger(Query.class);

    /**
     * Must be set before fetch, which refuses to run without it; every Statement is created from
     * it.
     */
    private Connection connection;
    /**
     * Raw script text that still holds its ${...} variables; changes reach expandedQuery only at
     * the next runtime call.
     */
    private StringBuffer queryText;
    /**
     * Expanded script that both script runners split on the #go# separator; it stays null until
     * runtime has been called.
     */
    private String expandedQuery;
    /**
     * Created lazily and reused by both script runners; runtime closes it so that the next run
     * gets a fresh one.
     */
    private Statement statement;
    private ResultSet rs;
    /**
     * Rows fetched since the last runtime call.
     */
    private int rowcount;
    /**
     * Vendor error code of the last failed row fetch; runtime resets it to zero.
     */
    private int errornum;
    /**
     * Holds the SQLState of the last failed row fetch, not its message text; runtime resets it to
     * null.
     */
    private String errormsg;
    
    /**
     * Maps each lower-cased column label to its QueryColumn and is rebuilt on the first fetch
     * after runtime or setResultSet. Labels that repeat, or that differ only in case, share one
     * entry, and the later column replaces the earlier.
     */
    private HashMap columns;
    private int columnCount;
    /**
     * True when the next fetch must build the column map first; if rs is also null, that fetch
     * runs the script as well.
     */
    private boolean firstFetch;

    /**
     * Offset in expandedQuery just past the #go# that followed the select segment, where
     * finishSQLScript resumes. When the select was the last segment it equals the text length, and
     * nothing remains to run.
     */
    private int nextSQL;
    
    /**
     * Passed to every QueryColumn to format DATE, TIME and TIMESTAMP values; it must be set before
     * such columns are read as strings.
     */
    private SimpleDateFormat dateFormat;

    public Query() {
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Accepts a result set that is already open. With firstFetch set and rs non-null, the next
     * fetch only builds the column map and never runs the script.
     */
    public void setResultSet(ResultSet rs) {
        this.rs = rs;
        this.firstFetch = true;
    }
    
    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setQueryText(StringBuffer queryText) {
        this.queryText = queryText;
    }
    
    /**
     * Loads the script from a file and drops the current result set, so that the next fetch after
     * runtime runs the new text. The bytes are decoded with the platform default charset. Any read
     * failure is rethrown as a plain Exception that carries only the cause's toString.
     */
    public void setQueryFile(String queryFileName) throws Exception {
        
        firstFetch = true;
        rs = null;
        
        try {
            log.debug("Finding the query file [" + queryFileName + "] in the runtime environment");

            File queryFile = new File(queryFileName);
            if (queryFile == null) {
                String msg = "Could not find the query file [" + queryFileName + "]";
                log.fatal(msg);
                throw new Exception(msg);
            }
            
            // read all the bytes, then decode them once
            queryText = new StringBuffer(new String(Files.readAllBytes(queryFile.toPath())));
        }
        catch (Exception ex) {
            throw new Exception("Could not read the query file [" + queryFileName + "]: " + ex.toString());
        }

        log.debug("QUERY [" + queryText.toString() + "]");
    }

    /**
     * The query has been defined, prepare (and expand) the query to run
     * against the database for the supplied inline values and parameters.
     * 
     * @param parameters contains an XML document of inline parameters, the
     * query will find information in this XML document.
     */
    public void runtime(Document parameters) {
        XMLOutputter xout = new XMLOutputter();
        log.debug("parameters XML: " + xout.outputString(parameters));

        // parameters must not be null, because its root element is read. Variables are resolved
        // below that element first.
        expandedQuery = ExpandString.expand(queryText.toString(), parameters.getRootElement());
        log.debug("EXPANDED QUERY [" + expandedQuery + "]");

        try {
            // Resetting the counters, the flags and the JDBC objects makes the next fetch rerun
            // the whole script from its start against the new expansion.
            rowcount = 0;
            errornum = 0;
            errormsg = null;
            firstFetch = true;
            
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }
        catch (Exception ex) {
            // A failure while closing the old objects is only logged; the new expansion still
            // stands and the next fetch proceeds.
            log.warn("Exception closing the database objects", ex);
        }
    }
    
    /**
     * Execute the query SQL up to and including the first select statement.
     * 
     * @throws Exception if the execution failed.
     */
    private void runSQLScript() throws Exception {
        
        // start always points just past the last separator consumed. For "insert into t values (1)
        // #go# select * from t #go# drop table x", the insert runs with no result and the select
        // returns rows, which ends the loop. nextSQL is then left at the start of the drop
        // segment.
        try {
            int start = 0;
            int end = 0;
            String sql = null;
            while (true) {
                end = expandedQuery.indexOf("#go#", start);
                if (end == -1) {
                    // The tail after the last separator runs as a final segment. Setting start to
                    // the length sends the next pass into the branch below, which throws if that
                    // tail was not a select either.
                    if (start < expandedQuery.length()) {
                        sql = expandedQuery.substring(start, expandedQuery.length());
                        if (sql.matches("\\s+")) {
                            // Only white space is left, so no select statement was found
                            log.warn("No SQL select statement found in the script...?!");
                            throw new Exception("The SQL script did not contain a select statement.");
                        }
                        else {
                            start = expandedQuery.length();
                        }
                    }
                    else {
                        // Every statement has run, and none was a select
                        log.warn("No SQL select statement found in the script...?!");
                        throw new Exception("The SQL script did not contain a select statement.");
                    }
                }
                else {
                    // Skipping the four characters of #go# keeps the separator away from the
                    // database.
                    sql = expandedQuery.substring(start, end);
                    start = end + 4;
                    if (sql.matches("\\s+")) {
                        // That is just white space, so skip this section
                        continue;
                    }
                }
                
                // Finally filter out the comments in the code, and execute it
                sql = Query.filterOutComments(sql);
                log.debug("Running the SQL: " + sql);
                
                // Created once and shared by every segment of this run and of finishSQLScript.
                if (statement == null) {
                    statement = connection.createStatement();
                }
                // execute returns true only when the segment produced a result set, and that
                // select ends this run. Updates and DDL return false, so the loop moves on to the
                // next segment.
                if (statement.execute(sql)) {
                    log.debug("Select statement executed - thats the end of the script...");
                    rs = statement.getResultSet();
                    // fetch is already inside its first-fetch branch at this point, so it still
                    // builds the column map after this returns.
                    firstFetch = false;
                    nextSQL = start;
                    return;
                }
                else {
                    log.debug("SQL update count = " + statement.getUpdateCount());
                }
            }
        }
        catch (Exception ex) {
            // Rethrown unchanged; fetch then replaces it with its own generic message.
            log.fatal("Exception running the SQL script", ex);
            throw ex;
        }
    }
    
    /**
     * Finish the SQL script, should be called after a query result set
     * has been closed.
     */
    public void finishSQLScript() throws Exception {
        
        try {
            // Resumes at nextSQL and splits the text the same way runSQLScript does, but it runs
            // every remaining segment and returns normally at the end of the text. It executes on
            // the Statement that produced rs, and JDBC closes that result set when the Statement
            // executes again, so the rows must be read first.
            int start = nextSQL;
            int end = 0;
            String sql = null;
            while (true) {
                end = expandedQuery.indexOf("#go#", start);
                if (end == -1) {
                    if (start < expandedQuery.length()) {
                        sql = expandedQuery.substring(start, expandedQuery.length());
                        if (sql.matches("\\s+")) {
                            // That is just white space, so skip the last section
                            return;
                        }
                        else {
                            // Running the final tail sets start to the length, so the next pass
                            // returns.
                            start = expandedQuery.length();
                        }
                    }
                    else {
                        return;
                    }
                }
                else {
                    sql = expandedQuery.substring(start, end);
                    start = end + 4;
                    if (sql.matches("\\s+")) {
                        // That is just white space, so skip this section
                        continue;
                    }
                }
                
                // Finally filter out the comments in the code, and execute it
                sql = Query.filterOutComments(sql);
                log.debug("Running the SQL: " + sql);
                
                if (statement == null) {
                    statement = connection.createStatement();
                }
                // A result set produced here is never read; only the warning records it.
                if (statement.execute(sql)) {
                    log.warn("Select statement executed whilst finishing SQL - does not make sense!");
                }
                // getUpdateCount gives -1 when the segment returned a result set.
                log.debug("SQL update count = " + statement.getUpdateCount());
            }
        }
        catch (Exception ex) {
            log.fatal("Exception finishing the SQL script", ex);
            throw ex;
        }
    }

    /**
     * Read a set of SQL statements from a String and remove all comments from it.
     * As it possible to write SQL statements in many ways, this is a best effort.
     */
    public static String filterOutComments(String sql) {
        
        StringBuffer out = new StringBuffer();
        
        boolean deref = false;
        boolean comment = false;
        
        // One trailing space gives the last real character a lookahead in c1; the loop stops
        // before that space, so it never reaches the output.
        sql = new StringBuffer (String.valueOf(sql)).append(" ").toString();
        
        // Holds the previous character, so that a '/' coming after '*' can close a comment.
        char cm1 = ' ';
        for (int i = 0; i < sql.length() - 1; i++) {
            char c = sql.charAt(i);
            char c1 = sql.charAt(i + 1);
            if (i > 0) {
                cm1 = sql.charAt(i-1);
            }
            // A quote opens a literal only outside a comment, and a quote inside a literal closes
            // it. A doubled quote, as in 'it''s', therefore closes the literal and at once reopens
            // it, and the state is right again after the final quote.
            if (c == '\'' && deref == false) {
                if (comment == false) {
                    deref = true;
                }
            }
            else if (c == '\'' && deref == true) {
                deref = false;
            }
            
            // TODO: need a smarter comment processor, this will not handle
            // embedded comments in the SQL statement, nor loads of other cases.
            if (!deref && c == '/' && c1 == '*') {
                comment = true;
            }
            // The closing slash is blanked as well; the '*' before it was already blanked while
            // comment was still true.
            if (!deref && c == '/' && cm1 == '*') {
                comment = false;
                c = ' ';
            }
            if (comment) {
                c = ' ';
            }
            // Semicolons outside literals are blanked, so a segment passed to execute carries no
            // terminator.
            if (c == ';' && !deref) {
                c = ' ';
            }
            out.append(c);
        }

        return out.toString();
    }

    /**
     * Advances to the next row and returns false once the rows run out. The first call after
     * runtime runs the script, or uses a result set supplied through setResultSet, and builds one
     * QueryColumn per result column. Each later row is stored into those same objects, so each
     * column's previous value describes the row before.
     */
    public boolean fetch() throws Exception {
        
        // Checked before anything else, so a missing connection fails even when a result set was
        // supplied directly.
        if (connection == null) {
            log.warn("No connection to a database - has runtime() been called?");
            throw new Exception("No connection to a database");
        }

        try {
            if (firstFetch) {
                if (rs == null) {
                    runSQLScript();
                }
                columns = new HashMap();
                ResultSetMetaData metadata = rs.getMetaData();
                columnCount = metadata.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    QueryColumn c = new QueryColumn(
                         metadata.getColumnLabel(i), 
                         metadata.getColumnType(i),
                         metadata.isCurrency(i),
                         metadata.isNullable(i),
                         dateFormat);
                    log.debug("Adding column [" + c.getColumnName() + "] to the hashmap...");
                    columns.put(c.getColumnName(), c);
                }
                // the columns are made once, so each row is compared with the one before
                firstFetch = false;
            }
        }
        catch (Exception ex) {
            // Any failure while running the script or reading the metadata is logged with its
            // cause. Callers see only a generic message.
            log.fatal("Exception opening the resultset", ex);
            throw new Exception("Could not select from the database");
        }
 
        boolean rowFetched = false;
        try {
            rowFetched = rs.next();
        }
        catch (SQLException ex) {
            errornum = ex.getErrorCode();
            errormsg = ex.getSQLState();
            // a failed fetch is an error, not the end of the rows
            throw ex;
        }
        log.debug("Row fetched [" + rowFetched + "]");

        if (rowFetched) {
            rowcount++;
            
            // Values are read by the lower-cased label; JDBC treats column labels
            // case-insensitively in getter methods, so each value still comes from its own column.
            Iterator i = columns.values().iterator();
            while (i.hasNext()) {
                QueryColumn col = (QueryColumn) i.next();
                col.setValue(rs.getObject(col.getColumnName()));
            }
        }

        return rowFetched;
    }

    /**
     * True when the column's value differs from the previous row's, as decided by
     * QueryColumn.hasChanged. An unknown or null name logs a warning and yields false. The column
     * map exists only after the first fetch.
     */
    public boolean newValue(String columnName) {
        // Columns are stored under their lower case names
        QueryColumn col = (QueryColumn) columns.get(columnName == null ? null : columnName.toLowerCase());
        if (col != null) {
            return col.hasChanged();
        }
        log.warn("No such column in the result set [" + columnName + "]");
        return false;
    }

    /**
     * An unknown column yields an empty string, the same as a NULL value. The name must not be
     * null, since it is lower-cased.
     */
    public String getColumnValueAsString(String columnName) {
        QueryColumn col = (QueryColumn) columns.get(columnName.toLowerCase());
        if (col != null) {
            return col.getColumnValueAsString();
        }
        return "";
    }

    /**
     * An unknown column counts as NULL.
     */
    public boolean columnValueIsNull(String columnName) {
        QueryColumn col = (QueryColumn) columns.get(columnName.toLowerCase());
        if (col != null) {
            return col.columnValueIsNull();
        }
        return true;
    }
}
