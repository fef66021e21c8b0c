/*
 * Integer codes for section kinds: end marker, item metadata and item data.
 */
package com.torrotix.codestation2.common.aggregate;

public class Section {
    public static final int END = 1;
    public static final int ITEM_META = 2;
    public static final int ITEM_DATA = 3;
}
