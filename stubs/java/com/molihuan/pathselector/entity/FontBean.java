// Replaces part of PathSelector (com.molihuan.pathselector): the served AAR cannot run here (it needs
// XXPermissions, BaseRecyclerViewAdapterHelper and xtask, none of them served).
// Text with its size (sp) and colour.
package com.molihuan.pathselector.entity;

public class FontBean {
    private final String text;
    private final int size, color;

    public FontBean(String text, int size, int color) {
        this.text = text;
        this.size = size;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }
}
