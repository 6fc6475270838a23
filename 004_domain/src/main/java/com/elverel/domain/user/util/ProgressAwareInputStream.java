package com.elverel.domain.user.util;

import com.elverel.domain.asyncjobs.IJobProgressHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports to the job, in percent of the given length, how much of the stream has been read.
 */
public class ProgressAwareInputStream extends FilterInputStream {

    private final IJobProgressHandler m_progress;
    private final long m_length;
    private long m_read;
    private int m_percent = -1;

    public ProgressAwareInputStream(InputStream in, IJobProgressHandler progress, long length) {
        super(in);
        m_progress = progress;
        m_length = length;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        advance(b < 0 ? 0 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        advance(Math.max(n, 0));
        return n;
    }

    private void advance(int n) {
        m_read += n;
        int percent = m_length <= 0 ? 100 : (int) Math.min(100, m_read * 100 / m_length);
        if (percent != m_percent) {
            m_percent = percent;
            m_progress.setProgress(percent);
        }
    }
}
