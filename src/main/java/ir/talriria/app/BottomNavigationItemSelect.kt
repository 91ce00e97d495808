/*
 * Click callback that passes its fixed tab index to onSelect.
 */
package ir.talriria.app

internal class BottomNavigationItemSelect(private val onSelect: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
