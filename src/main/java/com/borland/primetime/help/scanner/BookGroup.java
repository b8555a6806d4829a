/*
 * Holds one mutable group title; the setter stores it and the getter returns it unchanged.
 */
package com.borland.primetime.help.scanner;

class BookGroup {
    private String groupTitle;

    public void setGroupTitle(String title) {
        this.groupTitle = title;
    }

    public String getGroupTitle() {
        return this.groupTitle;
    }

}
