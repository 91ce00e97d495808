/*
 * Deletes the local files, then records, then spaces, through the dao.
 */
package ir.talriria.app

suspend fun Repository.clearLocalUnlocked() {
    dao.clearFiles(); dao.clearRecords(); dao.clearSpaces()
}
