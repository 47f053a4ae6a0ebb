package mx.com.zenranor.hermano

/** Loaded-profile action that exits the profile. */
internal class LoadedProfileExitAction(
    private val model: HermanoModel
) : () -> Unit {
    /**
     * Forwards to the model and holds no state of its own.
     */
    override fun invoke() {
        model.exitProfile()
    }
}
