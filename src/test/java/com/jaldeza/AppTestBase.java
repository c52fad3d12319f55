package com.jaldeza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldeza.a.RatingManager;
import com.jaldeza.b.DailyRandom;
import com.jaldeza.c.SearchManager;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.server.RecipesServer;
import com.lib.googleplayreferrerlibrary.ReferrerStore;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import recipesapi.RecipesApiServer;

/**
 * Runs the app under Robolectric as Android would: the recipes API replacement on loopback, Retrofit
 * calling back on the main looper as on Dalvik, and the app's static state fresh for every test, as
 * in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlurryAgent.class)
public abstract class AppTestBase {

    protected static final String PACKAGE = "com.ebooklib.engine.vypechka_20";
    protected static RecipesApiServer api;
    /** The store's own thread, put back after a test that has the store answer at once. */
    private static final ExecutorService STORE_THREAD = ContentRepository.executor;

    @BeforeClass
    public static void startHost() throws Exception {
        // Retrofit's Platform picks Android, with callbacks on the main looper, only when the VM
        // name reads Dalvik. Class.forName initialises the class while the property says so.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            // The real name is put back in finally, so nothing else sees the faked VM even if
            // loading fails.
            System.setProperty("java.vm.name", vm);
        }
        // The server is static and shared across test classes; it is started only when none is
        // running yet.
        if (api == null) startApi(RecipesApiServer.DEFAULT_DATA);
    }

    private static void startApi(String dataFile) throws Exception {
        // The previous server is stopped first so only one replacement is live at a time.
        if (api != null) api.stop();
        api = new RecipesApiServer(dataFile);
        String url = api.start();
        // API and media base URLs both point at the same loopback server.
        System.setProperty("recipes.api.url", url);
        System.setProperty("recipes.media.url", url);
    }

    /** Points the app at a new replacement server holding the given data. */
    protected static void useApi(String dataFile) throws Exception {
        startApi(dataFile);
        // A fresh RecipesServer made through its no-arg constructor, so no test reuses the
        // instance built against the previous server.
        setStatic(RecipesServer.class, "instance", newInstance(RecipesServer.class));
    }

    /** Points the app at a replacement server with this data and loads its config, as App does. */
    protected static void useApiWith(String json) throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempFile("recipes-api", ".json");
        java.nio.file.Files.write(data, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        useApi(data.toString());
        RecipesServer.getInstance().loadConfig();
        // loadConfig answers later; waiting for hasConfig keeps tests from reading a config that
        // isn't there yet.
        waitFor(() -> RecipesServer.getInstance().hasConfig());
    }

    @After
    public void newProcess() throws Exception {
        setStatic(Picasso.class, "singleton", null);
        setStatic(RatingManager.class, "instance", null);
        setStatic(DailyRandom.class, "instance", null);
        setStatic(SearchManager.class, "instance", null);
        setStatic(BaseActivity.class, "resumeCount", 0);
        ReferrerStore.setReferrerListener(null);
        ShadowFlurryAgent.events.clear();
        // Tests that swap in a direct executor get the store's own thread back here.
        ContentRepository.executor = STORE_THREAD;
        // Every test starts against the default data, whatever the last test served.
        useApi(RecipesApiServer.DEFAULT_DATA);
    }

    /** Runs the main looper, in step with real time for the app's other threads, until done. */
    protected static void waitFor(BooleanSupplier done) {
        // Each round advances the main looper by 50 ms of its clock, then sleeps 20 ms of real
        // time so the app's other threads can progress. It gives up after 10 seconds; the final
        // idle runs whatever became due on the last round.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        // Works with a private no-arg constructor; a class without one throws
        // NoSuchMethodException.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only, hence the null receiver; a static final field throws
        // IllegalAccessException here.
        field.set(null, value);
    }
}
