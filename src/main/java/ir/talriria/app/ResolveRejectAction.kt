package ir.talriria.app

/**
 * Same as accepting, but passes false so the entry is resolved as rejected.
 */
fun resolveReject(task: (suspend () -> Unit) -> Unit, repo: Repository, entry: Entry) {
    task { repo.resolve(entry, false) }
}
