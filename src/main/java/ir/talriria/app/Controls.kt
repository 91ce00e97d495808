/*
 * Shared Compose form controls: a read-only dropdown over a key-to-label map, a Jalali date field
 * with a picker dialog, a reminder editor for days before a due date plus an hour, and an expand
 * arrow. The controls keep only transient UI state and report choices through callbacks, so the
 * caller owns each value and must pass the updated one back. Dates cross between screen and logic
 * as Jalali text through Dates.show and Dates.parse, and chooseJalaliMonth does the month and year
 * jumps.
 */
package ir.talriria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Corner shape shared by the fields, chips, buttons and dialogs here so they all round alike.
 */
val AppShape=RoundedCornerShape(16.dp)
/**
 * Month names in Jalali calendar order; the picker treats index 0 as month 1, so position plus one
 * is the month passed to chooseJalaliMonth.
 */
val PersianMonths=listOf("فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور","مهر","آبان","آذر","دی","بهمن","اسفند")

/**
 * Dropdown that shows options[value] in a read-only field, or a placeholder when value is not a
 * key, and sends the chosen key, not its label, to onChange before closing. The field's pixel
 * width is stored on each resize and converted with the current density, so the menu matches the
 * field exactly. The menu stops at 320dp tall and scrolls past that, as with the 24 hours.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun Choices(label:String,options:Map<String,String>,value:String,onChange:(String)->Unit){var opened by remember{mutableStateOf(false)}; var width by remember{mutableStateOf(0)}; val density=LocalDensity.current
 ExposedDropdownMenuBox(expanded=opened,onExpandedChange={opened=!opened},modifier=Modifier.fillMaxWidth().semantics{contentDescription="انتخاب: $label"}){
  OutlinedTextField(value=options[value]?:"انتخاب کنید",onValueChange={},readOnly=true,label={Text(label)},singleLine=true,trailingIcon={ExposedDropdownMenuDefaults.TrailingIcon(opened)},modifier=Modifier.menuAnchor().fillMaxWidth().onSizeChanged{width=it.width},shape=AppShape,colors=TextFieldDefaults.outlinedTextFieldColors(containerColor=MaterialTheme.colorScheme.surface,unfocusedBorderColor=MaterialTheme.colorScheme.outlineVariant))
  DropdownMenu(expanded=opened,onDismissRequest={opened=false},modifier=Modifier.requiredWidth(with(density){width.toDp()}).heightIn(max=320.dp).semantics{contentDescription="انتخاب: $label"}){options.forEach{(key,text)->DropdownMenuItem(text={Text(text)},onClick={onChange(key);opened=false})}}
 }
}

@OptIn(ExperimentalMaterial3Api::class,ExperimentalLayoutApi::class)
@Composable fun DateField(label:String,value:String,onChange:(String)->Unit,optional:Boolean=false){
 // The working date is remembered inside the open branch, so it leaves composition when the dialog
 // closes and each reopening starts again from the current value.
 var open by remember{mutableStateOf(false)}
 // The whole surface is the click target, and its semantics description gives screen readers the
 // label because the icon has none.
 Surface(onClick={open=true},modifier=Modifier.fillMaxWidth().semantics{contentDescription="انتخاب تاریخ: $label"},shape=AppShape,color=MaterialTheme.colorScheme.surface,border=BorderStroke(1.dp,MaterialTheme.colorScheme.outlineVariant)){Row(Modifier.padding(horizontal=16.dp,vertical=12.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(4.dp)){Label(label,11,MaterialTheme.colorScheme.onSurfaceVariant);Label(value.ifBlank{"انتخاب تاریخ"},15,bold=true)};Icon(painterResource(R.drawable.nav_calendar),null,Modifier.size(22.dp),tint=MaterialTheme.colorScheme.primary)}}
 // The year and month shown and stepped are taken from the Jalali form of the working date, so
 // parts[0] is the year and parts[1] is the month from 1 to 12. A value that fails to parse opens
 // the picker on today. The chosen date only reaches onChange on confirm, as Jalali text like the
 // values the forms hold and Dates.parse reads; dismissing or cancelling drops it. The next-year
 // button stops at ten years past the current Jalali year, while going back has no limit. The
 // dialog scrolls, so its buttons stay reachable on a short (or landscape) screen.
 // The day is picked in the month's grid, below the months.
 if(open){var month by remember{mutableStateOf(runCatching{Dates.parse(value)}.getOrElse{LocalDate.now()})}; val parts=Dates.show(month.toString()).latin().split('/').map{it.toInt()}; val curYear=Dates.show(LocalDate.now().toString()).latin().take(4).toInt(); Dialog(onDismissRequest={open=false},properties=DialogProperties(usePlatformDefaultWidth=false)){Surface(Modifier.fillMaxWidth().padding(16.dp).heightIn(max=700.dp),shape=AppShape,color=MaterialTheme.colorScheme.surface){Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){Text("انتخاب تاریخ",style=MaterialTheme.typography.titleLarge);Text("$label: ${Dates.show(month.toString())}",style=MaterialTheme.typography.titleMedium,color=MaterialTheme.colorScheme.primary);Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)){Text("سال",modifier=Modifier.weight(.7f));Surface(modifier=Modifier.weight(2f),shape=AppShape,color=MaterialTheme.colorScheme.surfaceVariant){Row(verticalAlignment=Alignment.CenterVertically){IconButton({month=chooseJalaliMonth(month,parts[0]-1,parts[1])},modifier=Modifier.semantics{contentDescription="سال قبل"}){Icon(painterResource(R.drawable.ic_arrow_back_ios),null,modifier=Modifier.size(16.dp),tint=MaterialTheme.colorScheme.onSurfaceVariant)};Text(parts[0].toString(),modifier=Modifier.weight(1f).semantics{liveRegion=LiveRegionMode.Polite},fontSize=15.sp,textAlign=TextAlign.Center);IconButton({month=chooseJalaliMonth(month,parts[0]+1,parts[1])},enabled=parts[0]<curYear+10,modifier=Modifier.semantics{contentDescription="سال بعد"}){Icon(painterResource(R.drawable.ic_arrow_forward_ios),null,modifier=Modifier.size(16.dp),tint=MaterialTheme.colorScheme.onSurfaceVariant)}}}}; Divider(color=MaterialTheme.colorScheme.outlineVariant); FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(8.dp),maxItemsInEachRow=4){PersianMonths.forEachIndexed{index,name->val selected=index+1==parts[1]; FilterChip(selected=selected,onClick={month=chooseJalaliMonth(month,parts[0],index+1)},modifier=Modifier.weight(1f).height(48.dp).semantics{contentDescription="ماه $name، سال ${Dates.show(month.toString())}"},label={Text(name,color=if(selected)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,fontSize=14.sp,maxLines=1,textAlign=TextAlign.Center)},shape=AppShape)}}; CalendarMonth(month,emptyList()){month=it}; Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End){TextButton(onClick={open=false},shape=AppShape){Text("انصراف")};TextButton(onClick={onChange(Dates.show(month.toString()));open=false},shape=AppShape){Text("تایید")}}}}}}
}

/**
 * Moves date to the given Jalali year and month, keeping its day where it fits. The target month's
 * length is the day count from its first day to the first of the next month, and the day is
 * clamped to it before adding day minus one. For example, day 31 moved into a 30-day month gives
 * the first plus 29 days, the 30th.
 */
fun chooseJalaliMonth(date:LocalDate,year:Int,month:Int):LocalDate{val day=Dates.show(date.toString()).latin().substringAfterLast('/').toInt(); return Dates.parse("$year/$month/1").let{it.plusDays(minOf(day,ChronoUnit.DAYS.between(it,Dates.addMonths(it,1)).toInt())-1L)}}

/**
 * Reminder offsets are days before the due date, with 0 meaning the due date itself, and an empty
 * set means reminders are off. At most 20 can be chosen: unselected chips are disabled at the cap
 * and manual entry checks it too.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ReminderSelector(days:Set<Int>,onDays:(Set<Int>)->Unit,hour:Int,onHour:(Int)->Unit){
 var custom by remember{mutableStateOf("")}; var show by remember{mutableStateOf(false)}; var error by remember{mutableStateOf<String?>(null)}
 // Last non-empty selection, restored when reminders are switched back on. It starts as 7, 3, 1
 // and 0 when days is empty at first composition.
 var last by remember{mutableStateOf(if(days.isEmpty()) setOf(7,3,1,0) else days)}
 // Switching off saves the current set before emptying it, so off then on gives back the same
 // offsets.
 ToggleRow("یادآوری فعال",days.isNotEmpty()){if(it) onDays(last) else {last=days;onDays(emptySet())}}
 Label("روزهای دلخواه را انتخاب کنید؛ انتخاب چند گزینه ممکن است.",11,MaterialTheme.colorScheme.onSurfaceVariant)
 // Any custom offsets already in days join the standard ones as chips, so a manually added 45
 // appears after 30.
 val known=listOf(0,1,3,7,14,30); val values=(known+days).distinct().sorted()
 // A lone chip in the last row gets a weighted spacer so it keeps half width. Toggling updates
 // last only when the result is non-empty, so unticking the final chip still lets the switch
 // restore the earlier set.
 values.chunked(2).forEach{row->Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){row.forEach{day->val selected=days.contains(day); FilterChip(selected,{val next=if(days.contains(day)) days-day else days+day; onDays(next); if(next.isNotEmpty()) last=next},label={Text(if(day==0)"روز سررسید" else "${day.toString().persian()} روز قبل")},modifier=Modifier.weight(1f),enabled=days.contains(day)||days.size<20,shape=AppShape)}; if(row.size==1) Spacer(Modifier.weight(1f))}}
 TextButton({show=!show},shape=AppShape){Text("انتخاب دستی")}
 // Input is converted to Latin digits before parsing, so Persian digits are accepted. A new value
 // is refused at 20 entries, but an existing one passes and leaves the set unchanged.
 if(show){Field("چند روز قبل؟ (۱ تا ۳۶۵)",custom,{custom=it;error=null});OutlinedButton({val n=custom.latin().toIntOrNull(); when{n==null||n !in 1..365->error="عدد بین ۱ تا ۳۶۵ وارد کنید";!days.contains(n)&&days.size>=20->error="حداکثر ۲۰ زمان یادآوری مجاز است";else->{onDays(days+n);last=days+n;custom="";show=false;error=null}}},shape=AppShape){Text("افزودن")};error?.let{Text(it,color=MaterialTheme.colorScheme.error)}}
 if(days.isEmpty()) Label("اعلان این سررسید خاموش است.",11,MaterialTheme.colorScheme.onSurfaceVariant)
 // Keys are hours as text so Choices can match hour.toString(); labels use Locale.US for ASCII
 // digits, so 7 becomes 07:00 before conversion to Persian digits.
 Choices("ساعت یادآوری",(0..23).associate{it.toString() to "%02d:00".format(Locale.US,it).persian()},hour.toString()){onHour(it.toInt())}
}

/**
 * The description names what a tap will do, close or open the section, so screen readers announce
 * the action and not the icon.
 */
@Composable fun ExpandArrow(expanded:Boolean)=Icon(painterResource(if(expanded)R.drawable.ic_expand_less else R.drawable.ic_expand_more),if(expanded)"بستن بخش" else "باز کردن بخش",Modifier.size(24.dp),MaterialTheme.colorScheme.primary)
