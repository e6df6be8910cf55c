package bratenia.ccma.profiler;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.legacyuuid.TestProfile;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** One Profiler window per test run, on the profile, library and reference cards the other tests share. */
final class ProfilerTestApp {
    private static ProfilerApplication app;

    private ProfilerTestApp() {
    }

    static <T> T onFx(final Callable<T> task) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    static synchronized ProfilerApplication get() throws Exception {
        if (app == null) {
            TestProfile.start();
            Preferences.initialize();
            Platform.setImplicitExit(false);
            app = onFx(() -> {
                final ProfilerApplication a = new ProfilerApplication();
                a.initialize();
                return a;
            });
        }
        return app;
    }
}
