// Stand-in for ItemTouchHelperExtension (com.loopeer.itemtouchhelperextension), which is not
// served by Maven Central. The app only names this class as the parameter type of an empty
// adapter method (HistorytabsActivity.Recycler_View_Adapter.setItemTouchHelperExtension), so the
// stand-in has no members.
package com.loopeer.itemtouchhelperextension;

public class ItemTouchHelperExtension {
}
