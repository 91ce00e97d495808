/*
 * Theme setter that accepts a theme name and does nothing with it.
 */
package ir.talriria.app

internal object NoOpThemeSetter : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
