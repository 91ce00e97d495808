package ir.talriria.app

/**
 * Marks the entry resolved as accepted; the suspend work runs inside the caller-supplied task
 * launcher.
 */
fun resolveAccept(task: (suspend () -> Unit) -> Unit, repo: Repository, entry: Entry) {
    task { repo.resolve(entry, true) }
}
