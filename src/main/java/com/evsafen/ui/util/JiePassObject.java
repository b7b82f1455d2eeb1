/*
 * Holds a fixed set of values passed by index, with reads that tolerate out-of-range indexes.
 */
package com.evsafen.ui.util;

/**
 * 在畫面與回呼之間傳遞的物件（以參考傳遞）。
 */
public class JiePassObject {

    private final Object[] objects;

    public JiePassObject(Object... objects) {
        // A null varargs array becomes an empty one, so every getter can index it without a null
        // check.
        this.objects = objects == null ? new Object[0] : objects;
    }

    public Object getObject(int i) {
        return i >= 0 && i < objects.length ? objects[i] : null;
    }

    public int getInt(int i) {
        Object o = getObject(i);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Non-number values are parsed as text and truncated, so "3.9" gives 3; text that is not a
        // number throws NumberFormatException.
        return o == null ? 0 : (int) Double.parseDouble(o.toString());
    }

    public String getString(int i) {
        Object o = getObject(i);
        return o == null ? null : o.toString();
    }

    public boolean contains(int i) {
        return getObject(i) != null;
    }
}
