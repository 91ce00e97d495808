/*
 * Runs the repository's addSpace for the given name inside the supplied task runner.
 */
package ir.talriria.app

internal class AddSpace(private val task: (suspend () -> Unit) -> Unit, private val repo: Repository) : (String) -> Unit {
    override fun invoke(name: String) {
        task { repo.addSpace(name) }
    }
}
