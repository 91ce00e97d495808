package ir.talriria.app

/**
 * Resolves the conflict by keeping the phone's copy; the suspend work runs inside the
 * caller-supplied task launcher.
 */
fun keepPhoneCopy(task: (suspend () -> Unit) -> Unit, repo: Repository, entry: Entry) {
    task { repo.resolve(entry, true) }
}
