/*
 * Reads and writes JSON trees through the library's JSON_ELEMENT type adapter, and wraps an
 * Appendable so a JsonWriter can write into it. parse turns the reader's checked exceptions into
 * the unchecked JsonSyntaxException and JsonIOException. The one input that returns a value
 * instead of failing is a document with no tokens at all. The Appendable wrapper reuses one
 * CharSequence view for every array write, so the view's contents change with each call.
 */
package com.google.a.b;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

/**
 * Converts between JSON text and JsonElement trees, and adapts an Appendable to the Writer
 * interface.
 */
public final class Streams {
    /**
     * Reads one JSON value from the reader; an empty document yields JsonNull instead of an error.
     */
    public static JsonElement parse(JsonReader json) {
        // Stays true until the reader has got past the first token; an EOF before that means an empty document.
        boolean isEmpty = true;
        try {
            // peek makes the reader fetch the first token; on input with no tokens it throws
            // EOFException while isEmpty is still true.
            json.peek();
            // Once the first reader call has returned, a later EOF means a truncated document
            // and is reported as a syntax error.
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(json);
        } catch (EOFException e) {
            // Example: "" gives JsonNull.INSTANCE, while "{\"a\": [1, 2" hits EOF after the first
            // token and throws JsonSyntaxException.
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e2) {
            // MalformedJsonException and EOFException are IOExceptions, so Java requires their
            // catches before the general IOException one; otherwise bad text would be reported as
            // an I/O failure.
            throw new JsonSyntaxException(e2);
        } catch (IOException e3) {
            // Any other reader failure, such as the underlying Reader throwing on its first read,
            // becomes JsonIOException.
            throw new JsonIOException(e3);
        } catch (NumberFormatException e4) {
            // A NumberFormatException raised while reading is also reported as bad text, not as an
            // I/O failure.
            throw new JsonSyntaxException(e4);
        }
    }

    /**
     * Uses the same adapter that parse reads with; JsonHelperTest shows a tree written here
     * parsing back equal.
     */
    public static void write(JsonElement element, JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, element);
    }

    /**
     * Example: a StringWriter comes back as that same object, while a StringBuilder gets a new
     * AppendableWriter around it.
     */
    public static Writer writerForAppendable(Appendable appendable) {
        // A Writer is returned as is, so callers get the same object back; anything else is
        // wrapped.
        return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
    }

    // Adapts an Appendable to the Writer interface.
    private static final class AppendableWriter extends Writer {
        /**
         * One instance is reused by every write call and holds only the array of the current call.
         */
        private final CurrentWrite currentWrite = new CurrentWrite();
        /**
         * Every write ends up here; flush and close never touch it.
         */
        private final Appendable appendable;

        // Exposes a char array as a CharSequence without copying it.
        static class CurrentWrite implements CharSequence {
            /**
             * Replaced on each array write and not cleared afterwards.
             */
            char[] chars;

            CurrentWrite() {
            }

            @Override
            public char charAt(int i) {
                // There is no check beyond the array's own, so an index outside chars throws
                // ArrayIndexOutOfBoundsException.
                return this.chars[i];
            }

            @Override
            public int length() {
                // Length is the whole backing array, not the slice being written, so the slice
                // bounds go to append.
                return this.chars.length;
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // end is exclusive, so subSequence(2, 5) copies three chars into a new String.
                return new String(this.chars, start, end - start);
            }
        }

        AppendableWriter(Appendable target) {
            this.appendable = target;
        }

        @Override
        public void write(char[] chars, int offset, int len) throws IOException {
            // The view must point at this call's array before append reads through it.
            this.currentWrite.chars = chars;
            // append takes an exclusive end index, so offset 2 and len 3 write chars 2, 3 and 4.
            this.appendable.append(this.currentWrite, offset, len + offset);
        }

        /**
         * Nothing is buffered in this class, so there is nothing to push out.
         */
        @Override
        public void flush() {
        }

        /**
         * Closing leaves the Appendable untouched, and later writes still reach it.
         */
        @Override
        public void close() {
        }

        /**
         * Example: 0x10041 becomes the char 0x0041, 'A'.
         */
        @Override
        public void write(int i) throws IOException {
            // The cast keeps only the low 16 bits of the int.
            this.appendable.append((char) i);
        }
    }
}
