/*
 * Replacement for the DragNDrop list library's drop callback (not served by any package registry):
 * a dragged row was dropped, moving it from one adapter position to another.
 */
package com.ericharlow.DragNDrop;

public interface DropListener {
    void onDrop(int from, int to);
}
