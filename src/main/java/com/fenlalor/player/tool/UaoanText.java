package com.fenlalor.player.tool;

/**
 * Text helpers.
 */
public class UaoanText {
    /**
     * Text between the first start and the next end; null start = from the beginning, null or
     * missing end = to the end; "" when start is missing.
     */
    public String qc(String text, String start, String end) {
        if (text == null) return "";
        int a = 0;
        if (start != null) {
            a = text.indexOf(start);
            if (a < 0) return "";
            a += start.length();
        }
        int b = end == null ? -1 : text.indexOf(end, a);
        return b < 0 ? text.substring(a) : text.substring(a, b);
    }

    /** Index of the last s in text (-1 when absent). */
    public int dc(String text, String s) {
        return text.lastIndexOf(s);
    }
}
