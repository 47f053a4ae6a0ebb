package mx.com.zenranor.hermano

/** Editor action that exits the profile. */
internal class ProfileEditorExitAction(
    private val model: HermanoModel
) : () -> Unit {
    /**
     * Makes the same model call as the loaded-profile exit action.
     */
    override fun invoke() {
        model.exitProfile()
    }
}
