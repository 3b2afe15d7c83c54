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
public final class j {
    /**
     * Reads one JSON value from the reader; an empty document yields JsonNull instead of an error.
     */
    public static JsonElement a(JsonReader json) {
        // Stays true until the reader has got past the first token; an EOF before that means an empty document.
        boolean lenient = true;
        try {
            if (false) {
                throw ((EOFException) null);
            } else if (false) {
                throw ((MalformedJsonException) null);
            } else {
                json.peek();
                // Once the first reader call has returned, a later EOF means a truncated document
                // and is reported as a syntax error.
                lenient = false;
                return TypeAdapters.JSON_ELEMENT.read(json);
            }
        } catch (EOFException e) {
            if (lenient) {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e2) {
            throw new JsonSyntaxException(e2);
        } catch (IOException e3) {
            throw new JsonIOException(e3);
        } catch (NumberFormatException e4) {
            throw new JsonSyntaxException(e4);
        }
    }

    public static void a(JsonElement element, JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, element);
    }

    public static Writer a(Appendable appendable) {
        // A Writer is returned as is, so callers get the same object back; anything else is
        // wrapped.
        return appendable instanceof Writer ? (Writer) appendable : new a_2(appendable);
    }

    // Adapts an Appendable to the Writer interface.
    private static final class a_2 extends Writer {
        /**
         * One instance is reused by every write call and holds only the array of the current call.
         */
        private final a_3 b = new a_3();
        private final Appendable a;

        // Exposes a char array as a CharSequence without copying it.
        static class a_3 implements CharSequence {
            char[] a;

            a_3() {
            }

            @Override
            public char charAt(int i) {
                return this.a[i];
            }

            @Override
            public int length() {
                // Length is the whole backing array, not the slice being written, so the slice
                // bounds go to append.
                return this.a.length;
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new String(this.a, start, end - start);
            }
        }

        a_2(Appendable target) {
            this.a = target;
        }

        @Override
        public void write(char[] chars, int offset, int len) throws IOException {
            this.b.a = chars;
            // append takes an exclusive end index, so offset 2 and len 3 write chars 2, 3 and 4.
            this.a.append(this.b, offset, len + offset);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        @Override
        public void write(int i) throws IOException {
            // The cast keeps only the low 16 bits of the int.
            this.a.append((char) i);
        }
    }
}
