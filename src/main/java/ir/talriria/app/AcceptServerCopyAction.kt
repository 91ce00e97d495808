package ir.talriria.app

/**
 * Same as keeping the phone's copy, but passes false so the server's copy replaces it.
 */
fun acceptServerCopy(task: (suspend () -> Unit) -> Unit, repo: Repository, entry: Entry) {
    task { repo.resolve(entry, false) }
}
