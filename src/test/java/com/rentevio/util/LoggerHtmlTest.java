/*
 * Switches Logger to html mode and checks what getHTMLLog then returns. Debug lines are left out,
 * while warnings and errors are kept with their markup escaped and each line ended by <br>. An
 * exception adds its class and message, at most 512 lines survive, and the type cannot be set a
 * second time.
 */
package com.rentevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs in a JVM of its own (see the surefire settings): the logger type is chosen once.
 */
public class LoggerHtmlTest
{
    @Test
    public void htmlModeKeepsWarningsAndErrors() throws Exception
    {
        // Before any type is set, the html log is this fixed notice.
        assertEquals("HTML Logging is not being performed.", Logger.getHTMLLog());
        Logger.setLoggerType("html");
        Logger log = Logger.getLogger(LoggerHtmlTest.class);
        log.debug("not kept");
        log.warn("first\n<b>line</b>");
        log.error("failed", new IllegalStateException("boom"));

        String html = Logger.getHTMLLog();
        assertTrue(html, html.startsWith("first<br>&lt;b&gt;line&lt;/b&gt;<br>failed<br>java.lang.IllegalStateException: boom<br>"));
        assertFalse(html.contains("not kept"));

        // 600 more lines wrap the 512 slots: the oldest kept line comes first
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 600; i++)
        {
            log.warn("line " + i);
            if (i >= 88)
                lines.append("line ").append(i).append("<br>");
        }
        assertEquals(lines.toString(), Logger.getHTMLLog());
        try
        {
            // The type was already set to html above, so asking for java must throw.
            Logger.setLoggerType("java");
            throw new AssertionError("the type was set twice");
        }
        catch (Exception expected)
        {
        }
    }
}
