/*
 * Always returns NoOpThemeSetter, so theme names passed to the returned setter have no effect.
 */
package ir.talriria.app

internal object ThemeSetterProvider : () -> ((String) -> Unit) {
    override fun invoke(): (String) -> Unit = NoOpThemeSetter
}
