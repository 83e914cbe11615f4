/*
 * Pins UaoanText.qc, which takes the text after a start marker up to the next end marker (null
 * start means from the beginning, null end means to the end), and dc, which gives the last index
 * of a marker.
 */
package com.fenlalor.player.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UaoanTextTest {
    private final UaoanText t = new UaoanText();

    @Test
    public void qcTakesFirstStartToNextEndAndDcFindsLast() {
        assertEquals("第1集", t.qc("第1集$http://h/a.m3u8", null, "$"));
        assertEquals("http://h/a.m3u8", t.qc("第1集$http://h/a.m3u8", "$", null));
        assertEquals("h", t.qc("http://h/a/b", "//", "/"));
        assertEquals("25", t.qc("x?cat=tv&start=25", "&start=", "&"));
        // A missing start marker gives "", not the whole text.
        assertEquals("", t.qc("http://h/a.m3u8", "$", null));
        // "/a/b/c.lao" has slashes at 0, 2 and 4, so the last is 4.
        assertEquals(4, t.dc("/a/b/c.lao", "/"));
        assertEquals(-1, t.dc("abc", "/"));
    }
}
