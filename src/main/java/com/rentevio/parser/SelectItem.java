/*
 * Holds one select item's accumulated SQL text, the name that orderByColumn matches, and an
 * optional XML id and flag that makeSQL turns into a mapping line for the item's column.
 */
package com.rentevio.parser;

/**
 * This class represents the individual select items.  A short list but it serves
 * to help us with SQL processing
 */
class SelectItem
{
    StringBuffer sqltext = new StringBuffer();
    String itemName;

    String xmlID;
    String xmlFlag;

    public SelectItem()
    {
    }
    public void addText(String text)
    {
        sqltext.append(text);
    }

    public String getText()
    {
        return sqltext.toString();
    }

    public void setName(String name)
    {
        itemName = name;
    }

    public String getName()
    {
        return itemName;
    }

    public void intoXML(String xmlID)
    {
        this.xmlID = xmlID;
    }

    public void intoXMLFlag(String xmlflag)
    {
        xmlFlag = xmlflag;
    }

    public String getXMLID()
    {
        return xmlID;
    }

    public String getXMLFlag()
    {
        return xmlFlag;
    }

    public String toString()
    {
        // The XML part appears only when an id is set; the flag is never printed.
        return "Select Item ["+itemName+"] = "+sqltext.toString()+(xmlID == null ? "":" - maps to XML "+xmlID);
    }

}
