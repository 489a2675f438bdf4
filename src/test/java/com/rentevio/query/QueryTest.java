/*
 * Runs Query against in-memory H2 databases. One test steps through a result set handed in with
 * setResultSet, the other runs a script that has no select.
 */
package com.rentevio.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class QueryTest
{
    @Test
    public void aGivenResultSetIsComparedRowByRowAndAFailedFetchIsAnError() throws Exception
    {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:query", "sa", "");
        // Both rows have id 1 and are read in n order. So after the second fetch, newValue("id")
        // must be false, because the id is the same as on the row before.
        connection.createStatement().execute("create table t (id int, n int); insert into t values (1, 1), (1, 2)");
        ResultSet rs = connection.createStatement().executeQuery("select id from t order by n");
        Query query = new Query();
        query.setConnection(connection);
        query.setResultSet(rs);

        assertTrue(query.fetch());
        assertTrue(query.fetch());
        assertFalse(query.newValue("id"));
        // Closing the result set under the Query makes the next fetch throw SQLException, rather
        // than return false as if the rows had ended.
        rs.close();
        try
        {
            query.fetch();
            fail("a fetch from a closed result set ended the rows");
        }
        catch (SQLException expected)
        {
        }
    }

    @Test(timeout = 10000)
    public void aScriptWithNoSelectIsRefused() throws Exception
    {
        Query query = new Query();
        query.setConnection(DriverManager.getConnection("jdbc:h2:mem:noselect", "sa", ""));
        // #go# splits the text into two statements, and neither is a select. The timeout fails the
        // test if running them hangs instead of being refused.
        query.setQueryText(new StringBuffer("create table t (id int)\n#go#\ninsert into t values (1)"));
        query.runtime(new Document(new Element("root")));
        try
        {
            query.fetch();
            fail("ran without a select");
        }
        catch (Exception expected)
        {
        }
    }
}
