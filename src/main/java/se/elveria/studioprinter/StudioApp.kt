package se.elveria.studioprinter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val Atkinson = FontFamily(
    Font(R.font.atkinson_regular, FontWeight.Normal),
    Font(R.font.atkinson_bold, FontWeight.Bold),
    Font(R.font.atkinson_extrabold, FontWeight.ExtraBold),
)

private fun style(size: Int = 16, weight: FontWeight = FontWeight.Normal, color: Color = Palette.Ink) =
    TextStyle(color = color, fontSize = size.sp, fontFamily = Atkinson, fontWeight = weight)

@Composable
private fun Label(text: String, size: Int = 16, weight: FontWeight = FontWeight.Normal, color: Color = Palette.Ink) =
    BasicText(text, Modifier.padding(vertical = 4.dp), style(size, weight, color))

/** A button; the chosen one of a pair, or the main action, is filled. */
@Composable
private fun Button(text: String, filled: Boolean = true, onClick: () -> Unit) = Box(
    Modifier.padding(end = 8.dp, top = 6.dp, bottom = 6.dp)
        .background(if (filled) Palette.Home else Palette.PaperRaised, RoundedCornerShape(8.dp))
        .border(1.dp, if (filled) Palette.Home else Palette.LineStrong, RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 10.dp),
) { BasicText(text, style = style(weight = FontWeight.Bold, color = if (filled) Palette.Paper else Palette.Ink)) }

@Composable
fun StudioApp(vm: AppViewModel) {
    val s by vm.state.collectAsState()
    BackHandler(s.settingsOpen) { vm.openSettings(false) }
    BackHandler(!s.settingsOpen && (s.screen == Screen.Preview || s.screen == Screen.Sending)) { vm.backHome() }
    Column(Modifier.fillMaxSize().background(Palette.Paper).verticalScroll(rememberScrollState()).padding(24.dp)) {
        if (s.settingsOpen) Settings(s, vm) else when (s.screen) {
            Screen.Finding -> Label("Looking for the studio computer\u2026", 22, FontWeight.ExtraBold)
            Screen.NotFound -> {
                Label("Nothing answered on this network", 22, FontWeight.ExtraBold)
                Label("Is the studio computer on, and is the phone on the home wifi?", color = Palette.InkSoft)
                Row {
                    Button("Try again", onClick = vm::tryAgain)
                    Button("Type the address", false) { vm.openSettings(true) }
                }
            }
            Screen.Home -> Home(s, vm)
            Screen.Sending -> {
                Label("Sending ${s.fileName}\u2026", 22, FontWeight.ExtraBold)
                s.sendError?.let {
                    Label(it, color = Palette.Danger)
                    Button("Back", onClick = vm::backHome)
                }
            }
            Screen.Preview -> Preview(s, vm)
        }
    }
}

@Composable
private fun Printer(s: UiState) {
    Label(printerLine(s.hello?.printer), weight = FontWeight.Bold)
    inkFraction(s.hello?.printer?.ink)?.let { ink ->
        Label("Ink ${(ink * 100).roundToInt()}%", color = Palette.InkSoft)
        Box(Modifier.fillMaxWidth().height(8.dp).background(Palette.Line)) {
            Box(Modifier.fillMaxWidth(ink).height(8.dp).background(Palette.Sun))
        }
    }
}

@Composable
private fun Home(s: UiState, vm: AppViewModel) {
    Label("Studio computer", 24, FontWeight.ExtraBold, Palette.Home)
    Label(s.baseUrl ?: "", color = Palette.InkSoft)
    Printer(s)
    Row {
        Button(if (s.loading) "Refreshing\u2026" else "Refresh", onClick = vm::refresh)
        Button("Settings", false) { vm.openSettings(true) }
    }
    Label("Printed", 20, FontWeight.ExtraBold)
    if (s.history.isEmpty()) Label("Nothing printed yet", color = Palette.InkSoft)
    for (row in s.history) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).border(1.dp, Palette.Line, RoundedCornerShape(8.dp))
                .clickable { vm.openPage(row.pageId, row.fileName, row.copies) }.padding(12.dp),
        ) {
            Label(row.fileName, weight = FontWeight.Bold)
            Label("${formatWhen(row.printedAt)} \u00b7 ${row.copies} ${if (row.copies == 1) "copy" else "copies"}", 14, color = Palette.InkSoft)
        }
    }
}

@Composable
private fun Settings(s: UiState, vm: AppViewModel) {
    var text by remember { mutableStateOf(s.baseUrl ?: "") }
    Label("Studio computer's address", 22, FontWeight.ExtraBold)
    BasicTextField(
        text, { text = it },
        Modifier.fillMaxWidth().padding(vertical = 8.dp).border(1.dp, Palette.LineStrong, RoundedCornerShape(8.dp)).padding(12.dp),
        textStyle = style(18),
        singleLine = true,
    )
    s.addressError?.let { Label(it, color = Palette.Danger) }
    Row {
        Button("Save") { vm.saveAddress(text) }
        Button("Close", false) { vm.openSettings(false) }
    }
}

@Composable
private fun Preview(s: UiState, vm: AppViewModel) {
    val page = s.page ?: return
    Label(page.fileName, 22, FontWeight.ExtraBold)
    Label(page.status, color = if (page.status == FILE_BAD) Palette.Danger else Palette.InkSoft)
    Label(listOfNotNull(page.paper, page.orientation).joinToString(" \u00b7 "), color = Palette.InkSoft)
    s.preview?.let {
        Image(it, "Preview of the page", Modifier.fillMaxWidth().padding(vertical = 8.dp).border(1.dp, Palette.Line))
    }
    Printer(s)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Button("\u2212", false) { vm.setCopies(s.copies - 1) }
        Label(if (s.copies == 1) "1 copy" else "${s.copies} copies", 18, FontWeight.Bold)
        Button("+", false) { vm.setCopies(s.copies + 1) }
    }
    Row {
        Button("Colour", s.colour) { vm.setColour(true) }
        Button("Mono", !s.colour) { vm.setColour(false) }
    }
    if (s.printedBefore && !s.printSubmitted) Label("Printed before", color = Palette.InkSoft)
    page.printStatus?.let { Label(it, 18, FontWeight.Bold, Palette.Home) }
    s.printError?.let { Label(it, color = Palette.Danger) }
    Row {
        if (!s.printSubmitted) Button("Print", onClick = vm::print)
        else if (page.printStatus != PRINTING) Button("Print again", onClick = vm::printAgain)
        Button("Back", false, vm::backHome)
    }
}
