/*
 * Does nothing when invoked; one shared instance serves wherever an empty callback is needed.
 */
package ir.talriria.app

internal object PageHeadingEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
