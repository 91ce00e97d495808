/*
 * A function object that does nothing and returns Unit when invoked.
 */
package ir.talriria.app

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
