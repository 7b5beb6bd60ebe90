package se.elveria.studioprinter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that finding the studio and showing it rest on. */
class RulesTest {
    @Test
    fun normalizeAddress() {
        assertEquals("http://10.0.0.5:8631", normalizeAddress(" 10.0.0.5 "))
        assertEquals("https://studio.local:9000", normalizeAddress("https://studio.local:9000//"))
        assertEquals("http://10.0.0.5:80", normalizeAddress("10.0.0.5:80/"))
        for (bad in listOf("", "   ", "10.0. 0.5", ":8631", "http://:8631")) assertNull(bad, normalizeAddress(bad))
    }

    @Test
    fun subnetHosts() {
        assertEquals(listOf("192.168.1.6"), subnetHosts("192.168.1.5", 30))
        val wide = subnetHosts("10.1.2.3", 16)
        assertEquals(253, wide.size)
        assertEquals("10.1.2.1", wide.first())
        assertFalse("10.1.2.3" in wide)
        assertEquals(emptyList<String>(), subnetHosts("10.1.2", 24))
        assertEquals(emptyList<String>(), subnetHosts("10.1.2.300", 24))
    }

    @Test
    fun inkFraction() {
        assertEquals(0.25f, inkFraction(0.25))
        assertEquals(1f, inkFraction(1.0))
        assertEquals(0.5f, inkFraction(50.0))
        assertEquals(1f, inkFraction(150.0))
        assertEquals(0f, inkFraction(-3.0))
        assertNull(inkFraction(null))
    }

    @Test
    fun printerLine() {
        assertEquals("Printer status unknown", printerLine(null))
        assertEquals("Epson \u00b7 ready", printerLine(PrinterInfo("Epson", "idle")))
        assertEquals("Epson \u00b7 printing", printerLine(PrinterInfo("Epson", "printing")))
        assertEquals("Epson \u00b7 off or asleep", printerLine(PrinterInfo("Epson", "off")))
        assertEquals("Epson \u00b7 Paper jam", printerLine(PrinterInfo("Epson", "error", "Paper jam")))
        assertEquals("Printer \u00b7 needs attention", printerLine(PrinterInfo("", "error", " ")))
        assertEquals("Epson \u00b7 warming", printerLine(PrinterInfo("Epson", "warming")))
        assertEquals("Epson \u00b7 unknown", printerLine(PrinterInfo("Epson", "")))
    }

    @Test
    fun parseReasonAndHello() {
        assertEquals("No paper", parseReason("""{"reason":"No paper"}"""))
        assertNull(parseReason("<html>Bad gateway</html>"))
        assertNull(parseReason("""{"error":"x","reason":{"code":1}}"""))
        assertTrue(isStudio(parseHello("""{"app":"studio-printer","printer":{"name":"Epson","ink":0.4,"extra":1}}""")))
        assertFalse(isStudio(parseHello("""{"app":"router","version":"2"}""")))
        assertEquals(Hello(), parseHello("{}"))
    }
}
