package mx.com.zenranor.hermano

import androidx.compose.runtime.State
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget

/** Drop target that forwards each drop to the current handler held in state. */
internal class LoadedProfileDropTarget(
    private val handleDropDelegate: State<(DragAndDropEvent) -> Boolean>
) : DragAndDropTarget {
    /**
     * Reads the state on every drop, so a replaced handler applies without rebuilding this target.
     */
    override fun onDrop(event: DragAndDropEvent): Boolean =
        handleDropDelegate.value(event)
}
