package ir.talriria.app

/**
 * Shared callback for places that need a no-argument action that does nothing.
 */
private object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
