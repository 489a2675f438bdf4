/*
 * Runs Version.main with System.out swapped for a buffer, restored in finally, and checks the
 * single line it prints. trim drops the line separator.
 */
package com.rentevio.xmltoaster;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void mainPrintsTheVersion()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals("XMLToaster version 1.0.12", out.toString().trim());
    }
}
