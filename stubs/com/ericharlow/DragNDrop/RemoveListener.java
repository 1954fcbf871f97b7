/*
 * Replacement for the DragNDrop list library's remove callback (not served by any package
 * registry): a row at the given adapter position is to be removed.
 */
package com.ericharlow.DragNDrop;

public interface RemoveListener {
    void onRemove(int which);
}
