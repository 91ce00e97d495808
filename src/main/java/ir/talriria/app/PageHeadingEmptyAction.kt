package ir.talriria.app

/**
 * Stateless no-op callback for headings that need no action.
 */
private object PageHeadingEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
