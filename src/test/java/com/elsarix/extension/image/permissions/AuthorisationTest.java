/*
 * Checks the Authorisation helper on its own. The helper is built around a minimal extension
 * context, asked whether the camera permission is held, and then asked twice to request it. The
 * first request is interrupted through the airhost.answer property and reports not_determined. The
 * second, with the property cleared, reports authorised and leaves the permission held.
 */
package com.elsarix.extension.image.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;

import host.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class AuthorisationTest {

    /** The extension context that a caller of the helper hands in. */
    static class Context extends FREContext implements IExtensionContext {
        @Override
        public Map<String, FREFunction> getFunctions() {
            return Collections.emptyMap();
        }

        @Override
        public void dispose() {
        }

        /**
         * Routing dispatchEvent to dispatchStatusEventAsync is what lets the helper's
         * authorisation:changed events show up in the queue from AirHost.start().
         */
        @Override
        public void dispatchEvent(String code, String data) {
            dispatchStatusEventAsync(code, data);
        }
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        LinkedBlockingQueue<String[]> events = AirHost.start();
        Authorisation authorisation = new Authorisation(new Context());
        String[] camera = {Manifest.permission.CAMERA};
        assertFalse(authorisation.hasPermissions(camera));
        System.setProperty("airhost.answer", "interrupt");
        try {
            assertTrue(authorisation.requestPermissions(camera));
            assertArrayEquals(new String[]{"authorisation:changed", "{\"status\":\"not_determined\"}"}, AirHost.nextEvent(events, 10000));
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the interrupt answer set
            // for other tests.
            System.clearProperty("airhost.answer");
        }
        assertTrue(authorisation.requestPermissions(camera));
        assertArrayEquals(new String[]{"authorisation:changed", "{\"status\":\"authorised\"}"}, AirHost.nextEvent(events, 10000));
        assertTrue(authorisation.hasPermissions(camera));
    }
}
