/*
 * Callback through which the adapter reports the work mode the user picked.
 */
package ru.drarano.drcu.selection;

import ru.drarano.drcu.d0.webui.WorkMode;

interface OnSelectionListener {
    void onSelected(WorkMode workMode);
}
