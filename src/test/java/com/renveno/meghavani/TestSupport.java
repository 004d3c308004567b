package com.renveno.meghavani;

import static org.junit.Assert.fail;

import android.content.Context;

import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: waiting for the stand-ins' replies, and fresh accounts on the API stand-in. */
public final class TestSupport {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Idles the main looper until cond holds; fails after 20 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs one ApiClient call and returns what its ok() got; fails on err(). */
    public static <T> T ok(Consumer<ApiClient.Cb<T>> call) {
        AtomicReference<Object> got = new AtomicReference<>();
        call.accept(new ApiClient.Cb<T>() {
            @Override public void ok(T data) { got.set(new Object[] {data}); }
            @Override public void err(String message) { got.set(message); }
        });
        await(() -> got.get() != null);
        if (got.get() instanceof String) fail("API error: " + got.get());
        @SuppressWarnings("unchecked") T data = (T) ((Object[]) got.get())[0];
        return data;
    }

    /** The newest one-time code that the API stand-in logged for email. */
    public static String otpFor(String email) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("stubs/run/api.log"), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                String[] f = lines.get(i).trim().split(" ");
                if (f.length == 3 && f[0].equals("OTP") && f[1].equals(email)) return f[2];
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no code logged for " + email);
    }

    /** Registers a fresh account on the stand-in, as RegisterActivity does; returns its reply (token, user). */
    public static JSONObject newAccount(String prefix) {
        Context ctx = RuntimeEnvironment.getApplication();
        String username = (prefix + System.nanoTime() % 1_000_000_000L + SEQ.incrementAndGet()).toLowerCase();
        String email = username + "@example.test";
        ApiClient api = new ApiClient(ctx);
        TestSupport.<JSONObject>ok(cb -> api.requestOtp(email, "register", cb));
        String code = otpFor(email);
        return TestSupport.<JSONObject>ok(cb -> api.register(prefix, username, email, "secret1", code, cb));
    }

    /** Saves the account's session, as LoginActivity does with a login reply. */
    public static void signIn(Context ctx, JSONObject account) {
        JSONObject u = account.optJSONObject("user");
        Session.save(ctx, account.optString("token"), u.optString("id"), u.optString("username"),
                u.optString("name"), u.optString("email"));
    }

    private TestSupport() {}
}
