package host;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import camera.CameraApp;

/**
 * The AIR host example: does AIR's part for one extension function, on Robolectric's Android host.
 * <pre>AirHost [-Dname=value ...] EXTENSION_CLASS FUNCTION WAIT_SECONDS [ARG ...]</pre>
 * It constructs the extension, calls initialize() and createContext(""), takes getFunctions(),
 * calls the function, prints the result and every status event until the wait ends, while the
 * main looper runs. Arguments: plain text is a String; "n:12.5" a Number, "b:true" a Boolean,
 * "json:{...}" an Object, "png:PATH" a BitmapData. It plays the user too: with -Dairhost.granted=true
 * the app's permissions are already granted; permission requests are answered as -Dairhost.answer
 * says; the stand-in camera app takes capture intents.
 * The tests use its helpers to call functions as AIR would.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

    private static final String ARGS = "airhost.args";

    /**
     * The unit separator joins the words into one property; a word containing this character would
     * be split in two when read back.
     */
    private static final String SEPARATOR = "\u001f";

    /** AIR's activity: it hands its activity results to the wrapper, as AIR's does. */
    public static class AirActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void main(String[] args) {
        launch(AirHost.class, args);
    }

    /**
     * Runs the Robolectric class's test with the arguments (args()); leading "-Dname=value" words
     * set system properties.
     */
    public static void launch(Class<?> testClass, String[] args) {
        int first = 0;
        // Only leading words count as settings; the first word without "-D" starts the arguments.
        // Splitting at the first "=" lets a value contain "=", and "-Dx" sets x to "".
        for (; first < args.length && args[first].startsWith("-D"); first++) {
            String[] setting = args[first].substring(2).split("=", 2);
            System.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
        }
        // These are set after the user's settings, so a "-D" for any of these three names is
        // overridden.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        System.setProperty("java.awt.headless", "true");
        // JUnit builds the test class itself, so the arguments reach it through this property
        // rather than a parameter.
        System.setProperty(ARGS, String.join(SEPARATOR, Arrays.copyOfRange(args, first, args.length)));
        Result result = JUnitCore.runClasses(testClass);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static String[] args() {
        // The limit of -1 keeps trailing empty words. With no words at all, this returns one empty
        // string, not an empty array.
        return System.getProperty(ARGS).split(SEPARATOR, -1);
    }

    @Test
    public void run() throws Exception {
        String[] args = args();
        // Word 0 is the extension class, word 1 the function name and word 2 the wait in seconds;
        // the rest are the function's arguments.
        FREObject[] functionArgs = new FREObject[args.length - 3];
        for (int i = 0; i < functionArgs.length; i++) {
            functionArgs[i] = arg(args[i + 3]);
        }
        // The activity and the status listener must exist before the extension is constructed and
        // called.
        LinkedBlockingQueue<String[]> events = start();
        FREObject result = call(context(args[0]), args[1], functionArgs);
        System.out.println("result: " + result);
        if (result instanceof FREArray) {
            FREArray array = (FREArray) result;
            for (int i = 0; i < array.getLength(); i++) {
                System.out.println("result[" + i + "]: " + array.getObjectAt(i));
            }
        }
        // The wait may be fractional: "0.5" gives 500 ms, counted from after the call returns.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(args[2]) * 1000);
        // The loop stops at the first null, that is, once the remaining wait has run out.
        for (String[] event; (event = nextEvent(events, end - System.currentTimeMillis())) != null; ) {
            System.out.println("event: (" + event[0] + ", " + event[1] + ")");
        }
    }

    /** Starts AIR's activity and returns the queue that receives the status events (code, level). */
    public static LinkedBlockingQueue<String[]> start() {
        // setup() takes the activity through create, start and resume.
        FREContext.activity = Robolectric.buildActivity(AirActivity.class).setup().get();
        // the app's folder on external storage, which the app makes before a BMP print
        new File(Environment.getExternalStorageDirectory(), "qwickserve").mkdirs();
        // This runs after the activity is set, because it looks up the Wi-Fi service through it.
        joinWifi();
        // the device's camera app takes both capture intents
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "camera.CameraApp";
            // Registering the resolve info lets package manager queries for the capture intent
            // find the camera app.
            Shadows.shadowOf(FREContext.activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        if (Boolean.getBoolean("airhost.granted")) {
            grantPermissions();
        }
        LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
        // The listener may be called from any thread; LinkedBlockingQueue accepts adds from any
        // thread.
        FREContext.statusEventListener = (context, code, level) -> events.add(new String[]{code, level});
        return events;
    }

    /** The device's Wi-Fi is this machine's first IPv4 network; the SSID is the interface's name. */
    private static void joinWifi() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                        DhcpInfo dhcp = new DhcpInfo();
                        dhcp.ipAddress = Integer.reverseBytes(ByteBuffer.wrap(address.getAddress().getAddress()).getInt());
                        // The shift is done on a long so that prefix 0 yields mask 0; an int shift
                        // by 32 would leave all ones. Prefix 24 gives 0xFFFFFF00, stored as
                        // 0x00FFFFFF.
                        dhcp.netmask = Integer.reverseBytes((int) (0xFFFFFFFFL << (32 - address.getNetworkPrefixLength())));
                        WifiManager wifi = (WifiManager) FREContext.activity.getSystemService(Context.WIFI_SERVICE);
                        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
                        Shadows.shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                                .setSsid(network.getName().getBytes(StandardCharsets.UTF_8)).build());
                        // Only the first non-loopback IPv4 address is used. If there is none, the
                        // shadow's Wi-Fi state is left as it was.
                        return;
                    }
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FREContext context(String extensionClass) throws Exception {
        // The extension class needs a public no-argument constructor.
        FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        return extension.createContext("");
    }

    /** Each context's functions, taken once as AIR does. */
    private static final Map<FREContext, Map<String, FREFunction>> functions = new WeakHashMap<FREContext, Map<String, FREFunction>>();

    public static FREObject call(FREContext context, String function, FREObject... args) {
        // getFunctions() is called only on a context's first call; later calls reuse that map.
        if (!functions.containsKey(context)) {
            functions.put(context, context.getFunctions());
        }
        FREFunction f = functions.get(context).get(function);
        // An unknown function name fails here rather than returning null.
        if (f == null) {
            throw new IllegalArgumentException("no function " + function);
        }
        return f.call(context, args);
    }

    /** The user grants the permissions the app asks for. */
    public static void grantPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * The user's side of activities the app started: the camera app takes a capture intent and
     * its result goes back to AIR's activity; a permission request is answered as
     * -Dairhost.answer says (grant, the default, deny, or interrupt: no answer).
     */
    private static void answerStartedActivities() throws Exception {
        ShadowActivity air = Shadows.shadowOf(FREContext.activity);
        // Each pass drains every activity started for a result since the last pass.
        for (ShadowActivity.IntentForResult started; (started = air.getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
                Instrumentation.ActivityResult result = CameraApp.capture(FREContext.activity, intent);
                // receiveResult delivers to AirActivity.onActivityResult, which passes the result
                // on to the wrapper.
                air.receiveResult(intent, result.getResultCode(), result.getResultData());
            } else if (intent.getComponent() != null) {
                // Any other explicit intent is started for real; its setup() runs onCreate, where
                // the permission request is expected to be made. Implicit intents that are not
                // captures are dropped.
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    boolean interrupted = "interrupt".equals(System.getProperty("airhost.answer"));
                    // An unset or unrecognised answer grants.
                    boolean grant = !interrupted && !"deny".equals(System.getProperty("airhost.answer"));
                    if (grant) {
                        // Permissions are granted before the callback, so checks made inside it
                        // already see them.
                        grantPermissions();
                    }
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // An interrupted request delivers empty arrays, as Android does when the user
                    // gives no answer.
                    activity.onRequestPermissionsResult(request.requestCode, interrupted ? new String[0] : request.requestedPermissions,
                            interrupted ? new int[0] : results);
                }
            }
        }
    }

    /** The next status event, running the main looper while it waits; null once the wait ends. */
    public static String[] nextEvent(LinkedBlockingQueue<String[]> events, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            answerStartedActivities();
            // Each pass idles the looper for 10 ms and then polls for 10 ms, so events are picked
            // up about every 20 ms.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            String[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        } while (System.currentTimeMillis() < end && Looper.myLooper() == Looper.getMainLooper());
        return null;
    }

    public static FREObject arg(String text) throws Exception {
        // The prefixes are checked in order, and unprefixed text is a String, so no String
        // starting with one of these prefixes can be passed. A malformed number throws.
        if (text.startsWith("n:")) {
            return FREObject.newObject(Double.parseDouble(text.substring(2)));
        } else if (text.startsWith("b:")) {
            // Any value other than "true" (in any case) gives false.
            return FREObject.newObject(Boolean.parseBoolean(text.substring(2)));
        } else if (text.startsWith("json:")) {
            // The top level must be a JSON object; "json:[...]" throws.
            return json(new JSONObject(text.substring(5)));
        } else if (text.startsWith("png:")) {
            return bitmap(text.substring(4));
        }
        return FREObject.newObject(text);
    }

    private static FREObject json(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            FREObject result = FREObject.newObject("Object", null);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.setProperty(key, json(object.get(key)));
            }
            return result;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            FREArray result = FREArray.newArray(array.length());
            for (int i = 0; i < array.length(); i++) {
                result.setObjectAt(i, json(array.get(i)));
            }
            return result;
        } else if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        } else if (value instanceof Number) {
            // Every number becomes an AS3 Number (a double), so integers beyond 2^53 lose
            // precision.
            return FREObject.newObject(((Number) value).doubleValue());
        }
        // JSON null becomes the String "null".
        return FREObject.newObject(String.valueOf(value));
    }

    /** A BitmapData holding the PNG's pixels, as AIR keeps them (32-bit ARGB words). */
    public static FREBitmapData bitmap(String pngPath) throws Exception {
        BufferedImage image = ImageIO.read(new File(pngPath));
        FREBitmapData bitmapData = FREBitmapData.newBitmapData(image.getWidth(), image.getHeight(), true,
                new Byte[]{0, 0, 0, 0});
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The word offset is (y * width + x) * 4; for width 10, pixel (3, 2) is at 92.
                // getRGB yields ARGB, so alpha is the top byte.
                bitmapData.getBits().putInt((y * image.getWidth() + x) * 4, image.getRGB(x, y));
            }
        }
        return bitmapData;
    }
}
