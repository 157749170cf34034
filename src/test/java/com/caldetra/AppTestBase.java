package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Base of the app's tests: the app runs under Robolectric as HostCaldetra starts it, against the
 * backend stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Every test user gets this password, so logins need not track it per user.
     */
    public static final String PASSWORD = "Secret12";
    /**
     * The counter resets when a sandbox reloads this class; the nanoTime in newEmail keeps
     * addresses distinct anyway.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    protected static BackendStub backend() {
        return HostCaldetra.backend;
    }

    /**
     * What a service answered: data on success, else the code and message.
     */
    public static class Answer<T> {
        public T data;
        /**
         * Stays null on success, so assertNull(answer.code) checks that the call succeeded.
         */
        public Integer code;
        public String msg;
        /**
         * Set last in both callbacks; until waits on it alone.
         */
        boolean done;
    }

    public interface ServiceCall<T> {
        void run(ServiceListener<T> listener);
    }

    /**
     * Makes a service call as a screen does and waits for its one answer.
     */
    protected static <T> Answer<T> answer(ServiceCall<T> call) {
        final Answer<T> answer = new Answer<>();
        call.run(new ServiceListener<T>() {
            @Override
            public void onSuccess(T response) {
                answer.data = response;
                answer.done = true;
            }

            @Override
            public void onFail(int code, String msg) {
                answer.code = code;
                answer.msg = msg;
                answer.done = true;
            }
        });
        // With no answer within 15 s, the test fails.
        until(() -> answer.done);
        return answer;
    }

    protected static void until(Callable<Boolean> condition) {
        Screens.until(condition);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Bundle extras) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Screens.launch(cls, intent);
    }

    /**
     * Waits for the screen to start another, starts that one and returns it.
     */
    protected static Activity next(Activity from) throws InterruptedException {
        // Waits 15 s, far longer than the 3 s that AppStart gives a screen.
        Activity next = Screens.nextWithin(from, 15000);
        assertNotNull("No screen was started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    protected static String newEmail() {
        // For example user3.<nanoTime>@test.example.
        return "user" + USERS.incrementAndGet() + "." + System.nanoTime() + "@test.example";
    }

    /**
     * Registers a user through the app's service and verifies the e-mail through the link that
     * the backend sent.
     */
    protected static String registeredEmail() throws Exception {
        final CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = User.forRegister("Ann", "Lee", newEmail(), PASSWORD);
        assertNull(answer((ServiceListener<User> l) -> UserService.register(1, request, l)).code);
        // The last message to the address is used, so a later mail replaces an earlier one.
        openLink(lastMessageTo(request.data.email).link);
        return request.data.email;
    }

    /**
     * A verified user, logged in and stored as the login screen stores it.
     */
    protected static User loggedInUser() throws Exception {
        final CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = User.forLogin(registeredEmail(), PASSWORD);
        Answer<User> login = answer((ServiceListener<User> l) -> UserService.login(1, request, l));
        assertNotNull(login.data);
        // Set before saving, so the stored profile holds the password.
        login.data.password = PASSWORD;
        Caldetra.preferenceHelper.saveUser(login.data);
        return login.data;
    }

    protected static BackendStub.Message lastMessageTo(String address) {
        BackendStub.Message last = null;
        for (BackendStub.Message message : backend().outbox()) {
            // Addresses match case-insensitively; the latest message in outbox order wins.
            if (address.equalsIgnoreCase(message.to)) {
                last = message;
            }
        }
        assertNotNull("Nothing was sent to " + address, last);
        return last;
    }

    protected static void openLink(String link) throws Exception {
        // openStream sends a GET; an HTTP error status throws an IOException and fails the caller.
        try (InputStream in = new URL(link).openStream()) {
            while (in.read() != -1) {
                // The page is read to its end, as a browser would.
            }
        }
    }
}
