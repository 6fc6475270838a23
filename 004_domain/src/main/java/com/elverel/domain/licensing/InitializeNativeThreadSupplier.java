package com.elverel.domain.licensing;

import com.google.common.base.Supplier;
import com.elverel.nativeapi.dll.NativeApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A supplier that wraps another supplier and makes sure the native foreground
 * thread is initialized (once per thread) before the wrapped supplier is called.
 */
final class InitializeNativeThreadSupplier<T> implements Supplier<T> {

    private final Logger m_logger = LoggerFactory.getLogger(InitializeNativeThreadSupplier.class);

    /**
     * The flag is static, so it is shared by every instance. Once any supplier has initialized a
     * thread, all of them skip initialization on that thread. Each new thread starts at FALSE.
     */
    private static final ThreadLocal<Boolean> WAS_THREAD_INITIALIZED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final Supplier<T> m_delegate;

    /**
     * Wraps the delegate without calling it. Native initialization waits until the first get() on
     * each thread.
     */
    static <T> InitializeNativeThreadSupplier<T> decorate(Supplier<T> delegate) {
        return new InitializeNativeThreadSupplier<>(delegate);
    }

    // use the static factory method
    private InitializeNativeThreadSupplier(Supplier<T> delegate) {
        m_delegate = delegate;
    }

    /** see interface documentation from {@link Supplier#get()} */
    @Override
    public T get() {

        initializeForegroundThread();

        return m_delegate.get();
    }


    private void initializeForegroundThread() {
        // if the current thread already ran initialize it can skip
        if (WAS_THREAD_INITIALIZED.get()) {
            return;
        }

        m_logger.debug("Initializing verifier foreground thread.");

        NativeApi.InitializeForegroundThread();

        // The flag is set only after the native call returns. If that call throws, the next get()
        // on this thread tries again.
        WAS_THREAD_INITIALIZED.set(Boolean.TRUE);

    }
}
