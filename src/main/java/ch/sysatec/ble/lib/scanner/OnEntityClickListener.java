package ch.sysatec.ble.lib.scanner;

/**
 * Listener that can be used to catch an entity click
 */
public interface OnEntityClickListener {

    /**
     * Called when an entity item is clicked (i.e. selected).
     *
     * @param entity Clicked / Selected entity item
     */
    void onEntitySelected(DiscoveredEntity entity);
}
