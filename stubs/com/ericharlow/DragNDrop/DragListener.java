/*
 * Replacement for the DragNDrop list library's drag callbacks (not served by any package
 * registry): told when a row starts being dragged, while it moves and when it is let go.
 */
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
