/*
 * Wraps a servlet response so that whatever the handler writes, through either the byte stream or
 * the character writer, goes to the real response and also into an in-memory copy that toByteArray
 * returns. Each accessor builds its tee on first call and returns the same object afterwards, so
 * all writes through it land in the one shared copy. Characters are copied as bytes in the
 * response's character encoding.
 */
package com.telnonor.framework.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 响应内容照常写给客户端，同时留一份副本供日志读取
 */
public class ResponseWrapper extends HttpServletResponseWrapper {
    /**
     * Holds the whole body written so far; it is never cleared.
     */
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            final ServletOutputStream target = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    target.write(b);
                    // Written only after the real stream accepted the byte, so a failing write
                    // leaves the copy without it.
                    copy.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    target.write(b, off, len);
                    copy.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // Only the real stream needs flushing; the copy is in memory.
                    target.flush();
                }

                @Override
                public boolean isReady() {
                    return target.isReady();
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                    target.setWriteListener(listener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            final PrintWriter target = super.getWriter();
            // 不缓冲：字符直接写入原响应的 writer，由容器负责刷出
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] chars, int off, int len) throws IOException {
                    target.write(chars, off, len);
                    // Each chunk is encoded separately with the encoding read at write time; for
                    // example "é" under UTF-8 adds two bytes to the copy.
                    copy.write(new String(chars, off, len).getBytes(getCharacterEncoding()));
                }

                @Override
                public void flush() {
                    target.flush();
                }

                @Override
                public void close() {
                    target.close();
                }
            });
        }
        return writer;
    }

    /**
     * Returns the bytes copied up to this call, as a new array.
     */
    public byte[] toByteArray() {
        return copy.toByteArray();
    }
}
