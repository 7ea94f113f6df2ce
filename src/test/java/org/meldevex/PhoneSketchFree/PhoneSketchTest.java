/*
 * Robolectric tests of the welcome screen PhoneSketch, the sketch screen and BitmapRGB.toSketch.
 * Each test gets a fresh welcome screen from setUp and drives its buttons with raw touch events.
 * It then checks the intents started or results received, and builds the started sketch screen to
 * compare the picture it shows. The static mImage is shared across tests, so setUp clears it
 * first.
 */
package org.meldevex.PhoneSketchFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSketchTest.ShadowMedia.class)
public class PhoneSketchTest {

	// The phone's MediaStore reads the Uri; Robolectric's own hands back a blank bitmap.
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws Exception {
			// The reflector call runs the framework's own getBitmap, which opens the Uri through
			// the resolver, instead of returning the shadow's blank result.
			return reflector(MediaReflector.class).getBitmap(cr, url);
		}
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static @Direct
		Bitmap getBitmap(ContentResolver cr, Uri url);
	}

	private PhoneSketch activity;

	@Before
	public void setUp() {
		// mImage is static and outlives an activity, so a picture left by an earlier test would
		// otherwise reach the sketch screen.
		BitmapRGB.mImage = null;
		activity = Robolectric.setupActivity(PhoneSketch.class);
	}

	// a black square in the middle of white paper
	static Bitmap shape(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		// A default Paint fills with opaque black; for 60x40 the square covers pixels x 15 to 44
		// and y 10 to 29.
		new Canvas(bm).drawRect(w / 4, h / 4, w * 3 / 4, h * 3 / 4, new Paint());
		return bm;
	}

	private static File write(Bitmap bm, File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so decoding the file gives back exactly the drawn pixels, which the
			// sameAs check after Pick relies on.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private void touch(int id, int action, float x) {
		// Events go to the txt_ views, while the checks read the cmd_ views' backgrounds.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	private void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN, 10);
		touch(id, MotionEvent.ACTION_UP, 10);
	}

	private int background(int id) {
		// Resource id the background drawable was loaded from, which tells the pressed and
		// released images apart.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	// the picture that a sketch screen shows
	private static Bitmap shown(Activity screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		// Relies on the sketch screen setting a single ImageView holding a BitmapDrawable as its
		// content.
		return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
	}

	// the picture that the sketch screen started by the welcome screen shows
	private Bitmap sketchScreen() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhoneSketchImageView.class.getName(), started.getComponent().getClassName());
		return shown(Robolectric.buildActivity(PhoneSketchImageView.class, started).setup().get());
	}

	@Test
	public void startShowsFullScreenWelcomeWithThreeButtons() {
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals("Snap", ((TextView) activity.findViewById(R.id.txt_snap)).getText().toString());
		assertEquals("Pick", ((TextView) activity.findViewById(R.id.txt_pick)).getText().toString());
		assertEquals("Demo", ((TextView) activity.findViewById(R.id.txt_demo)).getText().toString());
	}

	@Test
	public void recreatedWelcomeScreenEndsItsAdTimer() throws Exception {
		// Timer threads are found by the java.util.Timer default names Timer-N among threads that
		// weren't running before setup; exactly one must appear, and after recreate it must die
		// within five seconds.
		List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
		ActivityController<PhoneSketch> screen = Robolectric.buildActivity(PhoneSketch.class).setup();
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(1, timers.size());
		screen.recreate();
		timers.get(0).join(5000);
		assertFalse(timers.get(0).isAlive());
	}

	@Test
	public void snapAsksCameraAndHandsQuarterSizePictureOn() throws Exception {
		// Down swaps in the pressed background, and up restores it and starts the camera.
		touch(R.id.txt_snap, MotionEvent.ACTION_DOWN, 10);
		assertEquals(R.drawable.wel_button_pressed, background(R.id.cmd_snap));
		touch(R.id.txt_snap, MotionEvent.ACTION_UP, 10);
		assertEquals(R.drawable.wel_button, background(R.id.cmd_snap));
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		// The camera writes its picture to the EXTRA_OUTPUT file, so the test writes a 400x200
		// image there itself before sending the result.
		Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(shape(400, 200), new File(output.getPath()));

		// A cancelled result must start nothing; only RESULT_OK loads the file, and the picture
		// arrives at a quarter size, 400x200 to 100x50.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals(100, BitmapRGB.mImage.getWidth());
		assertEquals(50, BitmapRGB.mImage.getHeight());
		assertEquals(100, sketchScreen().getWidth());
	}

	@Test
	public void pickReadsTheReturnedUriAndLogsOneThatCannotBeRead() throws Exception {
		press(R.id.txt_pick);
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("image/*", asked.getType());
		File picture = write(shape(60, 40), new File(activity.getCacheDir(), "pick.png"));

		// A Uri to a file never written makes the read fail: nothing starts and a line is logged
		// under the PhoneSketch tag.
		Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(missing));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowLog.getLogsForTag("PhoneSketch").isEmpty());

		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Unlike Snap, a picked picture keeps its full 60x40 size.
		assertTrue(shape(60, 40).sameAs(BitmapRGB.mImage));
		assertEquals(60, sketchScreen().getWidth());
	}

	@Test
	public void demoOpensSketchOfDemoPicture() {
		touch(R.id.txt_demo, MotionEvent.ACTION_DOWN, 10);
		assertEquals(R.drawable.wel_button_pressed3, background(R.id.cmd_demo));
		touch(R.id.txt_demo, MotionEvent.ACTION_UP, 10);
		assertEquals(R.drawable.wel_button3, background(R.id.cmd_demo));
		Bitmap demo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.demo);
		// Demo hands no picture on, so the sketch screen falls back to the demo drawable, which
		// must match sketching it here.
		assertTrue(BitmapRGB.toSketch(demo).sameAs(sketchScreen()));
	}

	@Test
	public void sketchScreenShowsSketchOfHandedPicture() {
		BitmapRGB.mImage = shape(60, 40);
		Bitmap sketch = shown(Robolectric.buildActivity(PhoneSketchImageView.class).setup().get());
		assertTrue(BitmapRGB.toSketch(shape(60, 40)).sameAs(sketch));
	}

	@Test
	public void sketchTurnsDarkShapeIntoOutlineOnWhitePaper() {
		Bitmap sketch = BitmapRGB.toSketch(shape(60, 40));
		assertEquals(60, sketch.getWidth());
		assertEquals(40, sketch.getHeight());
		// At (2,2) the paper has grey 255 and blur 0, giving 255*255/255 = 255, white. At (30,20)
		// the whole 9-pixel window lies inside the square, so blur is 255 and the pixel is white.
		// At (16,20) the row window x 12 to 20 holds 3 paper pixels, so blur is 6*255/9 = 170 and
		// grey 0 stays black.
		assertEquals(Color.WHITE, sketch.getPixel(2, 2));
		assertEquals(Color.WHITE, sketch.getPixel(30, 20));
		assertEquals(Color.BLACK, sketch.getPixel(16, 20));
	}

	@Test
	public void slidingOffAButtonCancelsItsPress() {
		for (int id : new int[] {R.id.txt_snap, R.id.txt_pick, R.id.txt_demo}) {
			// The test takes x 200 as off the button: moving there and lifting must cancel the
			// press, so no screen starts.
			touch(id, MotionEvent.ACTION_DOWN, 10);
			touch(id, MotionEvent.ACTION_MOVE, 200);
			touch(id, MotionEvent.ACTION_UP, 200);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backKeyFinishesAndExitsOtherKeysGoOn() {
		final int[] status = {-1};
		SecurityManager old = System.getSecurityManager();
		// The manager lets every permission through, so it can be put back later. It turns
		// System.exit into a SecurityException after recording the status, which keeps the test
		// JVM alive.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}
		});
		try {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			assertFalse(activity.isFinishing());
			// Back must call finish before exiting with status 0, since finishing is checked after
			// the exit threw.
			assertThrows(SecurityException.class,
					() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, status[0]);
	}

	@Test
	public void doNotifyPostsNotificationThatOpensTheUrl() {
		activity.doNotify("", "Try it", "no image");
		activity.doNotify("http://app.example/get", "", "no image");
		List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		assertTrue(posted.isEmpty());

		activity.doNotify("http://app.example/get", "Try it", "no image");
		posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Try it", n.tickerText.toString());
		// contentView is a RemoteViews; applying it inflates real views whose text and icon can be
		// read.
		ViewGroup shown = (ViewGroup) n.contentView.apply(activity, new FrameLayout(activity));
		assertEquals("Try it", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
		ImageView icon = shown.findViewById(R.id.imageView);
		assertEquals(R.drawable.notify_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The Intent wrapped in the PendingIntent, which must open the url with ACTION_VIEW.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("http://app.example/get", opens.getDataString());
	}

	@Test
	public void touchesFetchAdsAwayFromTheMainThread() {
		final Thread main = Thread.currentThread();
		final int[] fetchesOnMain = {0};
		// the test plays the network: every http fetch fails
		URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
			@Override protected URLConnection openConnection(URL u) throws IOException {
				if (Thread.currentThread() == main) fetchesOnMain[0]++;
				throw new IOException("no network");
			}
		});
		for (int i = 0; i < 40; i++) {
			touch(R.id.txt_demo, MotionEvent.ACTION_DOWN, 10);
			touch(R.id.txt_demo, MotionEvent.ACTION_MOVE, 200);
			touch(R.id.txt_demo, MotionEvent.ACTION_UP, 200);
		}
		// Background fetches aren't waited for: only fetches run on the test thread during the
		// touches count.
		assertEquals(0, fetchesOnMain[0]);
	}
}
