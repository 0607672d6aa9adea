/*
 * Writer that collects all output in an in-memory StringBuilder. close and flush do nothing, so
 * toString returns the text written so far at any time, even after close.
 */
package unnamed;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
	private static final long serialVersionUID = -6545114733741736020L;
	private final StringBuilder buffer;

    public StringBuilderWriter() {
        this.buffer = new StringBuilder();
    }

    @Override
	public void close() {
    }

    @Override
	public void flush() {
    }

    @Override
	public String toString() {
        return buffer.toString();
    }

    @Override
	public void write(String str) {
        // A null string is skipped, whereas append(null) below passes it to StringBuilder, which
        // appends "null".
        if (str != null) {
            buffer.append(str);
        }
    }

    @Override
	public void write(char[] cbuf, int off, int len) {
        if (cbuf != null) {
            // An off or len outside the array makes StringBuilder throw IndexOutOfBoundsException.
            buffer.append(cbuf, off, len) ;
        }
    }

    @Override
	public Writer append(CharSequence csq) {
        buffer.append(csq);
        return this;
    }

    @Override
	public Writer append(CharSequence csq, int start, int end) {
        buffer.append(csq, start, end);
        return this;
    }

    @Override
	public Writer append(char c) {
        buffer.append(c);
        return this;
    }

}
