package ir.talriria.app

import androidx.compose.runtime.MutableState

// Accessors of the screen's MutableState, in the forms that the handlers call.

fun <T> setPreview(state: MutableState<T>, value: T) { state.value = value }
fun <T> setSelected(state: MutableState<T>, value: T) { state.value = value }
fun <T> setPreviewErrors(state: MutableState<T>, value: T) { state.value = value }
fun <T> setOutput(state: MutableState<T>, value: T) { state.value = value }
fun <T> setCurrent(state: MutableState<T>, value: T) { state.value = value }
fun <T> setContact(state: MutableState<T>, value: T) { state.value = value }
fun <T> setTab(state: MutableState<T>, value: T) { state.value = value }
fun <T> setTo(state: MutableState<T>, value: T) { state.value = value }
fun <T> setSubject(state: MutableState<T>, value: T) { state.value = value }
fun <T> setStatus(state: MutableState<T>, value: T) { state.value = value }
fun <T> setStart(state: MutableState<T>, value: T) { state.value = value }
fun <T> setSayad(state: MutableState<T>, value: T) { state.value = value }
fun <T> setReportStatus(state: MutableState<T>, value: T) { state.value = value }
fun <T> setReminderDays(state: MutableState<T>, value: T) { state.value = value }
fun <T> setPolicy(state: MutableState<T>, value: T) { state.value = value }
fun <T> setPhone(state: MutableState<T>, value: T) { state.value = value }
fun <T> setNumber(state: MutableState<T>, value: T) { state.value = value }
fun <T> setNotes(state: MutableState<T>, value: T) { state.value = value }
fun <T> setMessage(state: MutableState<T>, value: T) { state.value = value }
fun <T> setLinked(state: MutableState<T>, value: T) { state.value = value }
fun <T> setInsuranceType(state: MutableState<T>, value: T) { state.value = value }
fun <T> setHour(state: MutableState<T>, value: T) { state.value = value }
fun <T> setFrom(state: MutableState<T>, value: T) { state.value = value }
fun <T> setFirstDue(state: MutableState<T>, value: T) { state.value = value }
fun <T> setError(state: MutableState<T>, value: T) { state.value = value }
fun <T> setEditing(state: MutableState<T>, value: T) { state.value = value }
fun <T> setDown(state: MutableState<T>, value: T) { state.value = value }
fun <T> setCount(state: MutableState<T>, value: T) { state.value = value }
fun <T> setConfirmDelete(state: MutableState<T>, value: T) { state.value = value }
fun <T> setCompany(state: MutableState<T>, value: T) { state.value = value }
fun <T> setCalculateLoan(state: MutableState<T>, value: T) { state.value = value }
fun <T> setBank(state: MutableState<T>, value: T) { state.value = value }
fun <T> setAnnualRate(state: MutableState<T>, value: T) { state.value = value }
fun <T> setAmount(state: MutableState<T>, value: T) { state.value = value }
fun <T> getPreviewErrors(state: MutableState<T>): T = state.value
fun <T> getRial(state: MutableState<T>): T = state.value
fun <T> getPreview(state: MutableState<T>): T = state.value
fun <T> getFirstDue(state: MutableState<T>): T = state.value
fun <T> getDown(state: MutableState<T>): T = state.value
fun <T> getCurrent(state: MutableState<T>): T = state.value
fun <T> getCount(state: MutableState<T>): T = state.value
fun <T> getAnnualRate(state: MutableState<T>): T = state.value
fun <T> getAmount(state: MutableState<T>): T = state.value
fun <T> MutableState<T>.setAppRefresh(value: T) { this.value = value }
fun <T> MutableState<T>.setAppMessage(value: T) { this.value = value }
fun <T> MutableState<T>.setAppShowUpgrade(value: T) { this.value = value }
fun <T> MutableState<T>.setAppOutput(value: T) { this.value = value }
fun <T> MutableState<T>.setAppError(value: T) { this.value = value }
fun <T> MutableState<T>.setAppBusy(value: T) { this.value = value }
fun <T> MutableState<T>.getAppRefresh(): T = value
fun <T> MutableState<T>.getAuthCode(): T = value
fun <T> MutableState<T>.getAuthMode(): T = value
fun <T> MutableState<T>.getAuthPassword(): T = value
fun <T> MutableState<T>.getAuthPhone(): T = value
fun <T> MutableState<T>.getAuthUrl(): T = value
fun <T> MutableState<T>.getBackupPassword(): T = value
fun <T> MutableState<T>.getOutputBytes(): T = value
