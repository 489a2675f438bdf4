package com.rentevio.parser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class serves as a repository for Order By statements.  It combines knowledge from
 * the parsable order by statement and a result row so that when an array of columns are
 * returned, we know which columns are which.  A simple class that acts as both a repository
 * from the parser and an interface for the converter.
 */
class OrderBy
{
    StringBuffer sqltext = new StringBuffer();
    ArrayList orderList = new ArrayList();
    Properties throwNew = new Properties();
    Properties ascDesc = new Properties();

    public OrderBy()
    {
    }

    public void addText(String text)
    {
        sqltext.append(text);
    }

    public void setColDirection(String direction)
    {
        // Keys are "col" plus the column count, so call this after addOrderCol for its column. The
        // first column gets col1, which getGenericOrderBy reads; a call before any add lands on
        // col0, which is never read.
        int colnum = orderList.size();
        ascDesc.setProperty("col"+colnum, direction);
    }

    public void addOrderCol(String colname)
    {
        orderList.add(colname);
    }

    public void addThrowNew(String xmlid)
    {
        // Like setColDirection, this attaches to the most recently added column. Several ids for
        // one column are joined with "&&" and split again in addThrowNewCommands.
        int colnum = orderList.size();
        String val = throwNew.getProperty("col"+colnum);
        if (val != null)
        {
            val = val + "&&" + xmlid; //this can happen, surprisingly enough
        }
        else
        {
            val = xmlid;
        }
        throwNew.setProperty("col"+colnum, val);
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("SQL: "+sqltext.toString());
        Iterator i = orderList.iterator();
        while (i.hasNext())
            ret.append("\n"+i.next());
        return ret.toString();
    }

    public Iterator getIterator()
    {
        return orderList.iterator();
    }

    public String getGenericOrderBy()
    {
        StringBuffer buf = new StringBuffer();
        // Example: two columns with only the second set to DESC give " order by col1, col2 DESC".
        // An empty list gives "".
        for (int i=0;i<orderList.size();i++)
        {
            if (i == 0)
                buf.append(" order by ");
            if (i > 0)
                buf.append(", ");
            buf.append("col"+(i+1));
            String direction = ascDesc.getProperty("col"+(i+1));
            if  (direction != null)
                buf.append(" "+direction);
        }

        return buf.toString();
    }

    public void addThrowNewCommands(StringBuffer mapping)
    {
        mapping.append("\n\n");
        // Properties enumerate in hash order, so the emitted lines need not follow column order.
        Enumeration e = throwNew.propertyNames();
        while (e.hasMoreElements())
        {
            String colname = (String)e.nextElement();
            String xmlid = throwNew.getProperty(colname);
            String xmlids[] = xmlid.split("&&");
            for (int i=0;i<xmlids.length;i++)
            {
                mapping.append(">>["+colname+"{newValue}"+colname+"]throwNew "+xmlids[i]+"\n");
            }
        }
    }

}
