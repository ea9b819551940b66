package com.velvitor.frsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does what Android does for the app, and no more: starts the launcher activity, runs the main
 * looper (and its clock) while the app's background work talks to the backend stand-in, and
 * starts the activities the app asks for.
 */
public class Host {

    /** Waits for the backend stand-in, which the build starts in its own process. */
    public static void awaitStandIn() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper, advancing its clock, until the condition holds (or fails after 30 s). */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background tasks have ended and handed on their results. */
    public static void awaitBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * The host's network from now on: the requests the app opens go out directly, but those the
     * test names fail (they go to a proxy where nothing listens). Returns the addresses opened.
     */
    public static List<String> network(Predicate<URI> fails) {
        List<String> opened = Collections.synchronizedList(new ArrayList<>());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                opened.add(uri.toString());
                return Collections.singletonList(fails.test(uri) ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return opened;
    }

    /**
     * The user leaves the screen (back) while its request to this path is under way: the request
     * is held until the screen has gone, then the app takes its answer.
     */
    public static void leaveDuring(MainActivity main, String path, Runnable request) {
        CountDownLatch left = new CountDownLatch(1);
        network(uri -> {
            try {
                if (uri.getPath().equals(path)) {
                    left.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return false;
        });
        request.run();
        main.onBackPressed();
        run(1000);
        left.countDown();
        awaitBackground();
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A new process: no static of the app's classes keeps what an earlier test left in it. */
    static void newProcess() throws Exception {
        File[] classes = new File("target/classes/com/velvitor/frsh").listFiles();
        for (File file : classes) {
            String name = file.getName();
            if (name.endsWith(".class") && !name.contains("$") && !name.equals("R.class")) {
                Class<?> type = Class.forName("com.velvitor.frsh." + name.replace(".class", ""), false, Host.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                        field.setAccessible(true);
                        Class<?> t = field.getType();
                        field.set(null, t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
                    }
                }
            }
        }
    }

    /** Starts the launcher activity as the launcher does. */
    public static ActivityController<SplashActivity> launch() throws Exception {
        awaitStandIn();
        newProcess();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return build(SplashActivity.class, launcher);
    }

    /**
     * Creates and shows an activity. Robolectric gives an activity's resources the JVM's class
     * loader, which cannot inflate SDK 35's progress drawables; Android gives them the app's.
     */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        ReflectionHelpers.setField(controller.get().getResources(), "mClassLoader", type.getClassLoader());
        ReflectionHelpers.setField(controller.get().getResources(), "mDrawableInflater", null);
        return controller.start().postCreate(null).resume().visible();
    }

    /** Starts the next activity the given one asked for, once it has asked. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        T activity = build(type, next).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The app's start: the launcher activity, then the main screen it opens. */
    public static MainActivity start() throws Exception {
        return follow(launch().get(), MainActivity.class);
    }
}
