/*
 * Parses characters one at a time from a Reader, with a one-character lookahead. readNext builds
 * each record, and the iterator buffers one record ahead so that hasNext can tell when the input
 * ends. The reader is owned here: close passes through to it.
 */
package com.elverel.domain.user.csv.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads CSV records: fields split on the delimiter, quoted fields may hold delimiters, line breaks
 * and doubled quotes; the escape character ('\0' for none) takes the next character literally.
 * A blank line gives one empty field.
 */
public class CsvReader implements Iterable<String[]>, AutoCloseable {

    private final Reader m_reader;
    private final char m_delimiter;
    private final char m_quote;
    private final char m_escape;
    /**
     * -2 means no character is buffered. -1 is kept as the Reader's end-of-stream value, so the
     * two never clash.
     */
    private int m_next = -2;

    public CsvReader(Reader reader, char delimiter, char quote, char escape) {
        m_reader = reader;
        m_delimiter = delimiter;
        m_quote = quote;
        m_escape = escape;
    }

    private int peek() throws IOException {
        if (m_next == -2) {
            m_next = m_reader.read();
        }
        return m_next;
    }

    private int read() throws IOException {
        int c = peek();
        m_next = -2;
        return c;
    }

    /**
     * Returns the next record, or null at the end of the input.
     */
    public String[] readNext() throws IOException {
        // Checking for end of input first means an empty input, or input that ends right after a
        // line break, gives null and not a trailing empty record. For example, "a\n" yields ["a"]
        // and then null.
        if (peek() == -1) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            int c = read();
            // Line breaks inside quotes become part of the field. A CR followed by LF is taken as
            // one break, so "a,b\r\nc" gives [a,b] and then [c].
            if (c == -1 || (!quoted && (c == '\n' || c == '\r'))) {
                if (c == '\r' && peek() == '\n') {
                    read();
                }
                fields.add(field.toString());
                return fields.toArray(new String[0]);
            }
            // An escape as the last character of the input is not used as an escape, so the
            // branches below handle it like any other character.
            if (m_escape != '\0' && c == m_escape && peek() != -1) {
                field.append((char) read());
            } else if (c == m_quote) {
                // Inside quotes, a doubled quote adds one quote, so "a""b" reads as a"b. Any other
                // quote switches the quoted state.
                if (quoted && peek() == m_quote) {
                    field.append((char) read());
                } else {
                    // The switch works anywhere in a field, not only at its start. For example,
                    // x"y,z"w reads as the single field xy,zw.
                    quoted = !quoted;
                }
            } else if (c == m_delimiter && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append((char) c);
            }
        }
    }

    @Override
    public Iterator<String[]> iterator() {
        return new Iterator<String[]>() {
            private String[] m_record;

            @Override
            public boolean hasNext() {
                try {
                    // Reads at most one record ahead and keeps it until next takes it, so repeated
                    // hasNext calls do not skip records.
                    if (m_record == null) {
                        m_record = readNext();
                    }
                    return m_record != null;
                } catch (IOException e) {
                    // IOException is wrapped because the Iterator methods cannot declare checked
                    // exceptions.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                String[] record = m_record;
                m_record = null;
                return record;
            }
        };
    }

    @Override
    public void close() throws IOException {
        m_reader.close();
    }
}
