/*
 * Static entry points that return Source, Sink and buffered wrappers for files, streams and
 * sockets. Every method passes its arguments to a method of BaseFragment or PreferenceStore and
 * returns that result unchanged.
 */
package y4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class StreamUtils {
    /**
     * All four arguments are passed on exactly as received.
     */
    public static Sink appendingSinkWithDefaults(File file, boolean z, int i, Object obj) throws FileNotFoundException {
        return BaseFragment.g(file, z, i, obj);
    }

    /**
     * The append flag is passed through unchanged.
     */
    public static final Sink appendingSink(File file, boolean append) throws FileNotFoundException {
        return BaseFragment.d(file, append);
    }

    public static final Source source(File file) throws FileNotFoundException {
        return BaseFragment.h(file);
    }

    public static final Sink sink(File file) throws FileNotFoundException {
        return BaseFragment.b(file);
    }

    public static final Source source(InputStream inputStream) {
        return BaseFragment.i(inputStream);
    }

    public static final Sink sink(OutputStream outputStream) {
        return BaseFragment.e(outputStream);
    }

    public static final BufferedSource buffer(Source source) {
        return PreferenceStore.c(source);
    }

    public static final BufferedSink buffer(Sink sink) {
        return PreferenceStore.b(sink);
    }

    /**
     * Returns whatever BaseFragment reports for the given AssertionError.
     */
    public static final boolean isAssertionError(AssertionError isAssertionError) {
        return BaseFragment.c(isAssertionError);
    }

    public static final Sink sink(Socket socket) throws IOException {
        return BaseFragment.f(socket);
    }

    public static final Source source(Socket socket) throws IOException {
        return BaseFragment.j(socket);
    }

    /**
     * Takes no target; the Sink returned comes from PreferenceStore.
     */
    public static final Sink blackhole() {
        return PreferenceStore.a();
    }
}
