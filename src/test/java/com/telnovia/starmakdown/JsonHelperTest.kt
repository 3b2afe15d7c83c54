/*
 * Plain JUnit checks of Streams, with no Android runtime. An empty document gives JsonNull; broken
 * text gives JsonSyntaxException and a failing Reader gives JsonIOException. A written tree reads
 * back equal, and the Appendable wrapper writes exactly the slice asked for.
 */
package com.telnovia.starmakdown

import com.google.a.b.Streams
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JsonHelperTest {

    private fun read(text: String) = Streams.parse(JsonReader(StringReader(text)))

    @Test
    fun emptyDocumentIsJsonNull() {
        assertSame(JsonNull.INSTANCE, read(""))
    }

    @Test
    fun brokenDocumentsGiveTheirExceptions() {
        // The first text ends inside an array after valid tokens; the second has no colon after
        // the key.
        for (text in listOf("{\"a\": [1, 2", "{\"a\" 1}")) {
            // Reaching the throw means parse returned normally, which fails the test with the text
            // as the message.
            try { read(text); throw AssertionError(text) } catch (expected: JsonSyntaxException) { }
        }
        val failing = object : Reader() {
            // Every read fails, so even the first peek throws IOException, which parse reports as
            // JsonIOException and not as an empty document.
            override fun read(buf: CharArray, off: Int, len: Int): Int = throw IOException("disk")
            override fun close() {}
        }
        try { Streams.parse(JsonReader(failing)); throw AssertionError() } catch (expected: JsonIOException) { }
    }

    @Test
    fun writtenTreeReadsBackEqual() {
        val tree = JsonParser.parseString("{\"name\":\"x\",\"rows\":[[1,\"a\"],null,true]}")
        val out = StringWriter()
        Streams.write(tree, JsonWriter(out))
        assertEquals(tree, read(out.toString()))
    }

    @Test
    fun appendableAdapterWritesTheSliceAsked() {
        val target = StringBuilder()
        val writer = Streams.writerForAppendable(target)
        // Offset 2 and length 3 take "cde" from "abcdef".
        writer.write("abcdef".toCharArray(), 2, 3)
        writer.write('!'.code)
        assertEquals("cde!", target.toString())
        assertSame(writer, Streams.writerForAppendable(writer))
    }
}
