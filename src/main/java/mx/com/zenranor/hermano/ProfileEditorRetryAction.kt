package mx.com.zenranor.hermano

/** Editor action that retries loading the profile. */
internal class ProfileEditorRetryAction(
    private val model: HermanoModel
) : () -> Unit {
    /**
     * Forwards to the model and passes no arguments of its own.
     */
    override fun invoke() {
        model.retryProfile()
    }
}
