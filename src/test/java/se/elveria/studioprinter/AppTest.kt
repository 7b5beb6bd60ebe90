package se.elveria.studioprinter

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app's jobs, run through MainActivity against the stand-in studio from stubs/. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("studio", 0)
    private val studios = mutableListOf<Process>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val ready = "Studio printer \u00b7 ready"

    @After
    fun stop() {
        scenario?.close()
        stopStudios()
        // Robolectric makes a new Application for each test, which this factory would not see
        // (robolectric issue 6251).
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun stopStudios() = studios.forEach { it.destroy(); it.waitFor() }

    /** Starts the stand-in studio and gives its address once it answers. */
    private fun studio(port: Int = freePort(), host: String = "127.0.0.1"): String {
        studios += ProcessBuilder("java", "stubs/StudioServer.java", "$port", host).inheritIO().start()
        val base = "http://$host:$port"
        repeat(150) { if (Api.hello(base) != null) return base else Thread.sleep(200) }
        error("the stand-in studio didn't start")
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Opens the app as its host does, with an address saved earlier or a file shared to it. */
    private fun launch(saved: String? = null, share: File? = null, type: String = "image/png") {
        saved?.let { prefs.edit().putString("address", it).commit() }
        val intent = Intent(app, MainActivity::class.java)
        share?.let { intent.setAction(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(it)) }
        scenario = ActivityScenario.launch(intent)
    }

    /** Waits for the text; Robolectric's clock stands still unless moved, so time passes for the app's timers. */
    private fun see(text: String, exact: Boolean = false) = rule.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text, !exact).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun file(name: String, bytes: ByteArray = png()) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A page printed at the studio through the app's Api, as from another phone. */
    private fun printed(base: String, name: String, copies: Int) {
        val id = Api.sendPage(base, png(), "image/png", name)
        while (Api.page(base, id).status == GETTING_READY) Thread.sleep(100)
        Api.print(base, id, copies, false)
        while (Api.page(base, id).printStatus != PRINTED) Thread.sleep(100)
    }

    @Test
    fun findsTheSavedStudio() {
        launch(studio())
        see(ready)
    }

    @Test
    fun findsTheStudioByScanningTheSubnet() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 30)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        val base = studio(PORT, "127.0.0.2")
        launch()
        see(ready)
        assertEquals(base, prefs.getString("address", null))
    }

    @Test
    fun tryAgainFromNotFound() {
        val port = freePort()
        launch("http://127.0.0.1:$port")
        see("Nothing answered on this network")
        studio(port)
        tap("Try again")
        see(ready)
    }

    @Test
    fun homeShowsPrinterAndHistory() {
        val base = studio()
        printed(base, "cat.png", 2)
        launch(base)
        see("Ink 78%")
        see("cat.png")
        see("2 copies")
    }

    @Test
    fun refreshReloadsAndSearchesWhenTheStudioIsGone() {
        val base = studio()
        launch(base)
        see("Nothing printed yet")
        printed(base, "late.png", 1)
        tap("Refresh")
        see("late.png")
        stopStudios()
        tap("Refresh")
        see("Nothing answered on this network")
    }

    @Test
    fun settingsChecksAndSavesTheAddress() {
        val base = studio()
        launch("http://127.0.0.1:${freePort()}")
        see("Nothing answered on this network")
        tap("Type the address")
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("not an address")
        tap("Save")
        see("Type an address like 192.168.1.108")
        field.performTextReplacement("127.0.0.1:${freePort()}")
        tap("Save")
        see("Nothing answered at that address")
        field.performTextReplacement(base.removePrefix("http://"))
        tap("Save")
        see(ready)
        assertEquals(base, prefs.getString("address", null))
    }

    @Test
    fun sharedFileOpensPreview() {
        launch(studio(), file("photo.png"))
        see("photo.png", exact = true)
    }

    @Test
    fun refusedFileShowsTheReasonAndGoesBack() {
        launch(studio(), file("empty.png", ByteArray(0)))
        see("The file was empty, so there is nothing to print")
        tap("Back")
        see("Nothing printed yet")
    }

    @Test
    fun previewShowsThePageOrThatItCouldNotBeOpened() {
        val base = studio()
        launch(base, file("photo.png"))
        see("Ready to print")
        see("A4 \u00b7 landscape")
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("Preview of the page").fetchSemanticsNodes().isNotEmpty() }
        scenario?.close()
        launch(base, file("notes.txt", "just words".toByteArray()), "text/plain")
        see(FILE_BAD)
    }

    @Test
    fun printsCopiesInMonoAndAgain() {
        val base = studio()
        launch(base, file("photo.png"))
        see("Ready to print")
        tap("+")
        tap("Mono")
        tap("Print")
        see(PRINTED, exact = true)
        assertTrue(Http.request("$base/api/history").text.contains(""""copies":2,"colour":"mono""""))
        tap("Print again")
        see("Print", exact = true)
    }

    @Test
    fun printRefusalShowsTheReason() {
        launch(studio(), file("notes.txt", "just words".toByteArray()), "text/plain")
        see(FILE_BAD)
        tap("Print")
        see("That file couldn't be opened, so it can't be printed")
    }

    @Test
    fun historyRowReopensItsPage() {
        val base = studio()
        printed(base, "cat.png", 2)
        launch(base)
        see("cat.png")
        tap("cat.png")
        see("2 copies")
        see("Printed before")
        see(PRINTED, exact = true)
    }

    @Test
    fun backFromPreviewReloadsHistory() {
        val base = studio()
        launch(base, file("photo.png"))
        see("Ready to print")
        printed(base, "other.png", 1)
        tap("Back")
        see("other.png")
    }
}
