/*
 * Sends real RetrofitClient calls to a local BackendServer that is started before each test and
 * set as AppContext's server URL. Each test then checks what the callback saw and what the server
 * recorded. The callback only records answers, failures and onFinish into this test's fields.
 * waitForFinish keeps idling the main looper so that callbacks posted there can run. The session
 * key is cleared after each test so that it does not reach the next one.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetrofitClientTest {

    private BackendServer backend;
    private final List<Object> answers = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private boolean finished;
    private boolean onMainThread;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        // Services made after this call use this base URL, with "api/" added.
        AppContext.setServerUrl(backend.baseUrl() + "api/");
        // The country is set before any service is made. The last test changes it afterwards to
        // get a refusal.
        AppContext.setCountry(new Country("us", Locale.US));
    }

    @After
    public void stopBackend() {
        AppContext.setSessionKey(null);
        backend.stop();
    }

    /**
     * A fresh callback is made for each request, and every instance writes into the same test
     * fields.
     */
    private ApiCallback<JSONObject> callback() {
        return new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Records whether success was delivered on the main thread, which the first test
                // asserts.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                answers.add(data);
            }

            @Override
            public void onFailure(String errorMsg) {
                failures.add(errorMsg);
            }

            @Override
            public void onFinish() {
                finished = true;
            }
        };
    }

    private void waitForFinish() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and stops early once onFinish has run.
        // A timeout does not fail here; the assertions that follow fail instead, for example
        // answers.get(0).
        for (int i = 0; i < 500 && !finished; i++) {
            // Robolectric's main looper is paused, so callbacks posted to it run only when it is
            // idled.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void priceTableRequestIsAnsweredFromTheBackendOnTheMainThread() throws Exception {
        RetrofitClient.request(RetrofitClient.getService(FPApiStores.class).getHCPriceTable(), callback());
        waitForFinish();

        assertTrue(failures.isEmpty());
        // If no answer arrived, get(0) throws and the test fails.
        JSONObject answer = (JSONObject) answers.get(0);
        assertTrue(answer.getBoolean("result"));
        // The price is a double, so it is compared within 0.001.
        assertEquals(24.99, answer.getJSONObject("price_table").getJSONObject("products")
                .getJSONObject("pb_8x8hard_g").getDouble("price"), 0.001);
        assertTrue(onMainThread);
        // The backend logs the method name of each call in the order the calls arrive.
        assertEquals("padesign.get_price_table", backend.store().calls.get(0));
    }

    @Test
    public void sessionKeyIsAppendedToTheFormFields() throws Exception {
        // The key is set before the request is made, so the request carries it.
        AppContext.setSessionKey("session-1");
        RetrofitClient.request(RetrofitClient.getService(FPApiStores.class).trackEvent("open_cart"), callback());
        waitForFinish();

        Map<String, Object> event = backend.store().events.get(0);
        assertEquals("open_cart", event.get("event"));
        // The key arrives among the event's form fields under "_sessionKey".
        assertEquals("session-1", event.get("_sessionKey"));
    }

    @Test
    public void requestIsRefusedWhenTheCountryChangedSinceTheServiceWasMade() throws Exception {
        // The service is made while the country is still "us".
        FPApiStores service = RetrofitClient.getService(FPApiStores.class);
        AppContext.setCountry(new Country("gb", Locale.UK));
        // There is no wait here. The failure and onFinish are checked at once, which shows they
        // happen inside request. The empty call log shows that nothing reached the backend.
        RetrofitClient.request(service.getBtToken(), callback());

        assertEquals(1, failures.size());
        assertTrue(finished);
        assertTrue(answers.isEmpty());
        assertTrue(backend.store().calls.isEmpty());
    }
}
