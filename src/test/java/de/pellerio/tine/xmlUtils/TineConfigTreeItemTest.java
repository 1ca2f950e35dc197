/*
 * Checks the text TineConfigTreeItem shows: primitive and String items give "name = value", an
 * array item gives only its name, and an Object item with a null value gives "name = null".
 */
package de.pellerio.tine.xmlUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TineConfigTreeItemTest
{
    @Test
    public void valueShownForPrimitivesAndStringsOnly()
    {
        assertEquals("port = 8080", new TineConfigTreeItem(int.class, "port", 8080).toString());
        assertEquals("host = localhost", new TineConfigTreeItem(String.class, "host", "localhost").toString());
        assertEquals("values", new TineConfigTreeItem(int[].class, "values", new int[] { 1 }).toString());
        assertEquals("link = null", new TineConfigTreeItem(Object.class, "link", null).toString());
    }
}
