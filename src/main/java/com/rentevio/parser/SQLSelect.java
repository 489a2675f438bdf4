/*
 * Collects one select statement from parser callbacks, keeping the surrounding SQL text apart from
 * each select item's text, and later rewrites it with a fixed column layout. Between
 * selectItemBegin and selectItemEnd, addText feeds the current SelectItem; otherwise it feeds
 * sqltext, where the first item leaves a placeholder. orderByColumn calls move key columns to the
 * front. makeSQL then writes key columns, filler columns for the other selects and this select's
 * own columns as col1, col2 and so on, and appends XML mapping lines.
 */
package com.rentevio.parser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class handles the custom portion of the xmlselect that intakes
 * the selectlist (if present) and performs the necessary processing for
 * the xmlselect.
 */
class SQLSelect
{
    StringBuffer sqltext;
    boolean inSelectItem;
    int selectItemNo;
    ArrayList selectItemList;
    SelectItem currentSelectItem;
    /**
     * Snapshot of selectItemList taken on the first orderByColumn call; makeSQL reads only this
     * array, so items ended after that call are not emitted.
     */
    Object[] selectItemArray;
    /**
     * Next array slot a key column goes into; it rises by one on every orderByColumn call, whether
     * or not the name matched.
     */
    int orderBy;
    int desiredCols;
    boolean firstSelectItem;
    int keyColumnCount;

    String uniqueColValue;

    /**
     * Emitted in place of each column that belongs to another select; it is "null" unless
     * setColumnDefault changes it.
     */
    String columnDefault = "null";

    public SQLSelect()
    {
        sqltext = new StringBuffer();
        selectItemList = new ArrayList();

        inSelectItem = false;
        firstSelectItem = true;
        selectItemNo = 0;
        orderBy = 0;
        keyColumnCount = 0;
    }

    public void setColumnDefault(String colDefault)
    {
        columnDefault = colDefault;
    }

    public void addText(String text)
    {
        if (inSelectItem == true)
            currentSelectItem.addText(text);
        else
        {
            sqltext.append(text);
        }

    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append(sqltext.toString());
        int itemNo = 0;
        Iterator i = selectItemList.iterator();
        while (i.hasNext())
        {
            SelectItem item = (SelectItem)i.next();
            ret.append("\nItem#"+itemNo+": "+item.toString());
            itemNo++;
        }
        for (int n=0;selectItemArray!=null&&n<selectItemArray.length;n++)
        {
            ret.append("\n **Item#"+n+": "+selectItemArray[n].toString());
        }
        ret.append("\nDesired col count = "+desiredCols);

        return ret.toString();
    }

    public void selectItemBegin()
    {
        inSelectItem = true;
        currentSelectItem = new SelectItem();
        // Only the first item leaves the placeholder, so makeSQL splices the whole rebuilt item
        // list in at that spot.
        if (firstSelectItem)
        {
            //add substitute string
            sqltext.append("${SELECTITEMLIST}");
            firstSelectItem = false;
        }
    }
    public void selectItemEnd()
    {
        inSelectItem = false;

        selectItemList.add(currentSelectItem);
        selectItemNo++;
    }

    public void setSelectItemName(String name)
    {
        if (currentSelectItem != null)
            currentSelectItem.setName(name);
    }

    public void intoXML(String xmlID)
    {
        if (currentSelectItem != null)
            currentSelectItem.intoXML(xmlID);
    }

    public void intoXMLFlag(String xmlflag)
    {
        if (currentSelectItem != null)
            currentSelectItem.intoXMLFlag(xmlflag);
    }

    public int getColumnCount()
    {
        return selectItemList.size();
    }

    public void setDesiredCols(int count)
    {
        desiredCols = count;
    }

    /**
     * With items [a,b,c] and orderBy 0, orderByColumn("c") swaps to [c,b,a] and orderBy becomes 1;
     * a later call for a missing name z gives [c,z,a,b], with b moved to the end.
     */
    public boolean orderByColumn(String columnName)
    {
        if (selectItemArray == null)
            selectItemArray = selectItemList.toArray();

        //move a matching select item to the next key column position
        for (int i=0;i<selectItemArray.length;i++)
        {
            // Names match ignoring case, and only the first match is moved.
            if (columnName.equalsIgnoreCase(((SelectItem)selectItemArray[i]).getName()))
            {
                Object item = selectItemArray[orderBy];
                selectItemArray[orderBy] = selectItemArray[i];
                selectItemArray[i] = item;
                orderBy++;
                keyColumnCount++;
                return true;
            }
        }

        //in this case the orderbycolumn does not exist so we add a null column with that name
        //and move the displaced item to the end

        SelectItem si = new SelectItem();
        Object item = null;
        Object[] itemArray = new Object[selectItemArray.length+1];

        si.setName(columnName);
        si.addText("null");

        // The synthetic item joins selectItemList as well as the array, and keyColumnCount also
        // rises, so getNonKeyColumnCount stays unchanged.
        selectItemList.add(si);
        // The array grows first, so orderBy may be the new last slot when every item is a key.
        for (int i=0;i<itemArray.length-1;i++)
            itemArray[i] = selectItemArray[i];
        item = itemArray[orderBy];
        itemArray[itemArray.length-1] = item;
        itemArray[orderBy] = si;

        selectItemArray = itemArray;

        orderBy++;
        keyColumnCount++;
        return true;
    }

    public int getNonKeyColumnCount()
    {
        return selectItemList.size()-keyColumnCount;
    }

    /**
     * Example with one key column k, own items p and q, selectNumber 0 and otherSelectColCounts
     * [2, 2]: "k as col1, p as col2, q as col3, null as col4, null as col5, 'X0' as qpzm"; select
     * 1 puts its own items at col4 and col5.
     */
    public boolean makeSQL(StringBuffer sqlbuf, StringBuffer mapbuf, int selectNumber, ArrayList otherSelectColCounts)
    {
        StringBuffer selectItems = new StringBuffer();
        boolean firstTime = true;

        int columnNum = 0;
        int rsColNum = 1;

        // Emitted as the literal qpzm column and used as the prefix of each mapping line, tying
        // mapping entries to rows from this select.
        uniqueColValue = "X"+selectNumber;

        //get the orderby columns in first
        for (;columnNum < keyColumnCount; columnNum++)
        {
            SelectItem item = (SelectItem)selectItemArray[columnNum];
            if (firstTime)
                firstTime = false;
            else
                selectItems.append(", ");

            selectItems.append(item.getText());
            selectItems.append(" as col"+rsColNum);

            String xmlid = item.getXMLID();
            String xmlflag = item.getXMLFlag();
            if (xmlid != null)
            {
                //build mapping entry
                mapbuf.append("\n[qpzm{eq}"+uniqueColValue+"]"+xmlid+"=col"+rsColNum);
                if (xmlflag != null)
                    mapbuf.append(":"+xmlflag);
            }
            rsColNum++;
        }

        //fill the column slots of the other selects with the default value

        for (int i=0;i<otherSelectColCounts.size();i++)
        {
            // The count stored at selectNumber is ignored; this select's remaining items take its
            // place, so they appear only if selectNumber is a valid index into the list.
            if (i != selectNumber)
            {
                for (int j=0;j<((Integer)otherSelectColCounts.get(i)).intValue();j++)
                {
                    if (firstTime)
                        firstTime = false;
                    else
                        selectItems.append(", ");

                    selectItems.append(columnDefault + " as col" + rsColNum);
                    rsColNum++;
                }
            }
            else //rest of them are just for us
            {
                for (;columnNum < selectItemArray.length; columnNum++)
                {
                    SelectItem item = (SelectItem)selectItemArray[columnNum];
                    if (firstTime)
                        firstTime = false;
                    else
                        selectItems.append(", ");

                    selectItems.append(item.getText());
                    selectItems.append(" as col"+rsColNum);

                    String xmlid = item.getXMLID();
                    String xmlflag = item.getXMLFlag();
                    if (xmlid != null)
                    {
                        //build mapping entry
                        mapbuf.append("\n[qpzm{eq}"+uniqueColValue+"]"+xmlid+"=col"+rsColNum);
                        if (xmlflag != null)
                            mapbuf.append(":"+xmlflag);
                    }
                    rsColNum++;
                }
            }

        }

        selectItems.append(", '"+uniqueColValue+"' as qpzm");

        // A limit of 2 splits only at the first placeholder, which is the one selectItemBegin
        // inserted.
        String[] splitString = sqltext.toString().split("\\$\\{SELECTITEMLIST\\}",2);

        sqlbuf.append(splitString[0]+selectItems.toString()+splitString[1]);

        return true;
    }

    public String getUniqueColValue()
    {
        return uniqueColValue;
    }
}
