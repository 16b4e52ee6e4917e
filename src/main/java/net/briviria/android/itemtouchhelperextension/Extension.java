package net.briviria.android.itemtouchhelperextension;

/**
 * The interface sets no unit or range on the width implementers return.
 */
public interface Extension {

    /**
     * @return the width of the action
     */
    public float getActionWidth();
}
