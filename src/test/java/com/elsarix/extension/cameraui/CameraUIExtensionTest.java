/*
 * Runs the camera extension's exported functions through AirHost under Robolectric and checks both
 * the values they return and the [code, data] pairs they post to the event queue. Each test gets
 * its queue and context from setUp. A test may steer the host through the airhost.answer and
 * camera.cancel system properties, and tearDown clears both. Asynchronous outcomes such as
 * permission answers and capture results are read with nextEvent after the synchronous call has
 * returned.
 */
package com.elsarix.extension.cameraui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import host.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CameraUIExtensionTest {

    /**
     * Queue from AirHost.start(); each entry holds an event code at index 0 and its data at index
     * 1.
     */
    private LinkedBlockingQueue<String[]> events;

    private FREContext context;

    @Before
    public void setUp() throws Exception {
        events = AirHost.start();
        context = AirHost.context(CameraUIExtension.class.getName());
    }

    @After
    public void tearDown() {
        // Both properties are set inside single tests, so clearing them here keeps a denial or a
        // cancel from carrying over to a later test.
        System.clearProperty("camera.cancel");
        System.clearProperty("airhost.answer");
    }

    /**
     * String.valueOf turns a null result into the text "null" instead of throwing, so every
     * function's answer can be compared as a string.
     */
    private String call(String function, FREObject... args) {
        return String.valueOf(AirHost.call(context, function, args));
    }

    /**
     * Sends the media type plus an options object passed through AirHost.arg with a "json:"
     * prefix. The options ask for the back device, medium video quality, a duration of -1, and
     * neither camera-roll nor cache saving.
     */
    private String launch(String mediaType) throws Exception {
        return call("launch", FREObject.newObject(mediaType), AirHost.arg("json:{\"device\":\"back\",\"videoQuality\":\"medium\","
                + "\"videoMaximumDuration\":-1,\"saveToCameraRoll\":false,\"saveFilesInCache\":false}"));
    }

    @Test
    public void theCoreFunctionsDescribeTheExtension() {
        assertEquals("2.0", call("version"));
        assertEquals("Android", call("implementation"));
        assertEquals("true", call("isSupported"));
        assertEquals("false", call("canOpenDeviceSettings"));
        assertEquals("false", call("openDeviceSettings"));
    }

    @Test
    public void aRefusedDeveloperKeyTurnsTheFunctionsOff() throws Exception {
        AirHost.grantPermissions();
        // Once vV2 refuses a key, launch, hasAuthorisation and requestAuthorisation all answer
        // false and the status reads unknown, even though permissions were granted just before.
        assertEquals("false", call("vV2", FREObject.newObject("any key"), FREObject.newObject(1)));
        assertEquals("false", launch("image"));
        assertEquals("false", call("hasAuthorisation"));
        assertEquals("false", call("requestAuthorisation"));
        assertEquals("unknown", call("authorisationStatus"));
    }

    @Test
    public void requestAuthorisationAsksTheUserAndReportsTheAnswer() throws Exception {
        assertEquals("not_determined", call("authorisationStatus"));
        assertEquals("false", call("hasAuthorisation"));
        // requestAuthorisation returns true at once; the user's answer arrives later as an
        // authorisation:changed event.
        assertEquals("true", call("requestAuthorisation"));
        assertArrayEquals(new String[]{"authorisation:changed", "{\"status\":\"authorised\"}"}, AirHost.nextEvent(events, 10000));
        assertEquals("true", call("hasAuthorisation"));
        assertEquals("authorised", call("authorisationStatus"));
    }

    @Test
    public void aDeniedOrInterruptedRequestIsNotAuthorised() throws Exception {
        System.setProperty("airhost.answer", "deny");
        assertEquals("true", call("requestAuthorisation"));
        assertArrayEquals(new String[]{"authorisation:changed", "{\"status\":\"denied\"}"}, AirHost.nextEvent(events, 10000));
        // An interrupted request goes back to not_determined rather than to denied.
        System.setProperty("airhost.answer", "interrupt");
        assertEquals("true", call("requestAuthorisation"));
        assertArrayEquals(new String[]{"authorisation:changed", "{\"status\":\"not_determined\"}"}, AirHost.nextEvent(events, 10000));
    }

    @Test
    public void launchImageCompletesWithThePictureAndItsOrientation() throws Exception {
        AirHost.grantPermissions();
        assertEquals("true", launch("image"));
        String[] event = AirHost.nextEvent(events, 10000);
        assertEquals("complete", event[0]);
        JSONObject result = new JSONObject(event[1]);
        assertEquals("image", result.getString("mediaType"));
        // the stand-in camera writes EXIF orientation 6: turned 90 degrees
        assertEquals(90, result.getInt("orientation"));
        assertTrue(new File(result.getString("path").substring("file://".length())).length() > 0);
    }

    @Test
    public void aCancelledCaptureDispatchesCancel() throws Exception {
        AirHost.grantPermissions();
        // The capture ends without a picture: launch still returns true, and the only outcome is
        // the cancel event with empty data.
        System.setProperty("camera.cancel", "true");
        assertEquals("true", launch("image"));
        assertArrayEquals(new String[]{"cancel", ""}, AirHost.nextEvent(events, 10000));
    }

    @Test
    public void launchVideoCompletesWithTheMovedFile() throws Exception {
        AirHost.grantPermissions();
        assertEquals("true", launch("video"));
        String[] event = AirHost.nextEvent(events, 10000);
        assertEquals("complete", event[0]);
        File video = new File(new JSONObject(event[1]).getString("path"));
        assertTrue(video.getParentFile().getName().equals(".elsarix_nomedia") && video.length() > 0);
    }
}
