/*
 * Supplies the fixed theme name "white" as a no-argument function.
 */
package ir.talriria.app

internal object DefaultDesignTheme : () -> String {
    override fun invoke(): String {
        return "white"
    }
}
