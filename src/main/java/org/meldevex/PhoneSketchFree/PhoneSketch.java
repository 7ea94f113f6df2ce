/*
 * Runs the launch screen of a sketch app, where three text buttons open the camera, open an image
 * picker, or open PhoneSketchImageView directly. A captured or picked image reaches
 * PhoneSketchImageView through the static BitmapRGB.mImage, not through intent extras. One touch
 * listener serves all three buttons, keeping a press flag per button and dropping it when a move
 * leaves a 142x80 rectangle held in a Polygon. A Timer runs CountDownAD five minutes after
 * creation and every four hours after that; each run fetches a url#description#image record over
 * HTTP and posts it as a notification. onDestroy cancels that timer, so a reschedule that comes
 * later is caught as IllegalStateException.
 */
package org.meldevex.PhoneSketchFree;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.eewcrbjwlvibfyrqt.AdController;
import com.lfdksp.kitngo4261.AirSDK;
import com.sd.ads.SendDroid;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneSketch extends Activity {
	

	
	private static final int SNAP_CODE = 1335;
	private static final int PICK_CODE = 1336;
	private static final int INCLUDE_IMAGES = 0x01;
	private static final int NO_ANIMATION = 0x00;
	/**
	 * The camera writes its full-size capture to this path through EXTRA_OUTPUT, and
	 * onActivityResult decodes the same path, so both sides must use one constant.
	 */
	private static final String TMPFILE_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/snap_temp.png";
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Derived as the decimal string of the hashCode of the lowercased camera folder path.
	 */
	private static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
	
	private static String getBucketId(String path) {
		return String.valueOf(path.toLowerCase().hashCode());
	}
	
	private static RemoteData rData = null;
	
	class RemoteData {
		public String pkgURL;
		public String pkgImg;
		public String pkgDesc;
	}
	
	/**
	 * Downloads and decodes on the calling thread and returns null on IOException. The return
	 * value is computed before the finally block runs, so the connection is disconnected only
	 * after decoding has finished.
	 */
	public Bitmap getBitmapFromURL(String src) {
	    HttpURLConnection connection = null;
	    try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        return BitmapFactory.decodeStream(input);
	    } catch (IOException e) {
	        
	        return null;
	    } finally {
	        if (connection != null)
	            connection.disconnect();
	    }
	}
 
	
	/**
	 * Reads the body one byte at a time and casts each byte to a char, so only single-byte text
	 * survives intact. The split must give exactly three parts: "a#b#c" gives URL a, description b
	 * and image c, while "a#b", "a#b#c#d" or any exception gives null. split drops trailing empty
	 * strings, so "a#b#" also gives null.
	 */
	RemoteData getRemoteServerData() {
		
		RemoteData temp = new RemoteData();
		HttpURLConnection con = null;
    	try {
    		final String httpURL = "http://www.appmaker.example/newAD.php";
    		URL url = new URL(httpURL);
        	con = (HttpURLConnection) url.openConnection();
       		DataInputStream dis = new DataInputStream(con.getInputStream());
       		StringBuffer buffer = new StringBuffer();
       		int read;
       		while((read=dis.read())>=0) {
       			buffer.append((char) read);
       		}
       		// response format: url#description#image
   			final String[] pkgInfo = buffer.toString().split("#");
   			if(pkgInfo.length == 3) {
   				temp.pkgURL = pkgInfo[0];
   				temp.pkgDesc = pkgInfo[1];
   				temp.pkgImg = pkgInfo[2];
   				return temp;
   			} else
   				return null;
    	} catch(Exception e) {
    		temp = null;
    	} finally {
    		if (con != null)
    			con.disconnect();
    	}
    	return temp;
	}
	
	private Notification m_Notification;
	private NotificationManager m_NotificationManager;
	private PendingIntent m_PendingIntent;
	private Intent m_Intent;
	/**
	 * Every caller in this class runs this on the Timer thread, which keeps the image download off
	 * the UI thread. Notification id 0 is reused, so each post replaces the one before.
	 */
	void doNotify(final String pkgURL, final String pkgDesc, final String pkgImg) {
		
		if("".equals(pkgURL) || "".equals(pkgDesc))
			return;
		m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Uri mUri = Uri.parse(pkgURL);
		Bitmap bm = getBitmapFromURL(pkgImg);
		
		if(bm!=null)
			Log.e("SketchAd",bm.getWidth() + " x " + bm.getHeight());
		
		m_Intent = new Intent(Intent.ACTION_VIEW, mUri);
		m_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_PendingIntent = PendingIntent.getActivity(this, 0, m_Intent, 0);
		m_Notification = new Notification();

		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.aa);

		if(bm!=null) {
			remoteViews.setImageViewBitmap(R.id.imageView, bm);
		} else {
			// With no image, the bundled notify_icon is shown instead.
			remoteViews.setImageViewResource(R.id.imageView, R.drawable.notify_icon);
		}
		remoteViews.setTextViewText(R.id.textView, pkgDesc);
		m_Notification.contentView = remoteViews;
		m_Notification.icon = R.drawable.notify_icon;
	    // The LED blinks 300 ms on and 1000 ms off; these timings apply only because
	    // FLAG_SHOW_LIGHTS is set below.
	    m_Notification.ledOnMS=300; //Set led blink
		m_Notification.ledOffMS=1000; //Set led blink
		m_Notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		m_Notification.tickerText = pkgDesc;
		m_Notification.defaults = Notification.DEFAULT_SOUND;
		m_Notification.contentIntent = m_PendingIntent;
	
		m_NotificationManager.notify(0, m_Notification);
	} 	
	
	/**
	 * Chooses one of two ad paths with equal odds: nextInt(2) returning 0 fetches and posts a
	 * server notification, and 1 starts the wall ad if airpush exists.
	 */
	private void loadAD() {
	
		final int ran = new Random().nextInt(2);
		
		if(ran==0) {
			rData = getRemoteServerData();
			if (rData != null)
				doNotify(rData.pkgURL, rData.pkgDesc, rData.pkgImg);
		} else {
			if(airpush!=null)
				airpush.startSmartWallAd();
		}
	}
	
	private final String TAG = "PhoneSketch";
	private Polygon myPolygon;
    private RelativeLayout cmd_snap = null;
    private RelativeLayout cmd_pick = null;
    private RelativeLayout cmd_demo = null;
    private TextView snap = null;
    private TextView pick = null;
    private TextView demo = null;
    private boolean isClickSnap = false;
    private boolean isClickPick = false;
    private boolean isClickDemo = false;
    private boolean debug = false;
    private AirSDK airpush = null;
    private Timer timerAD = new Timer();
    /**
     * The first delay, in milliseconds (300000 is 5 minutes); CountDownAD overwrites it with four
     * hours for every later run.
     */
    private int NOTIFYTIME = 300000;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.init);
        
        // The rectangle spans 0..142 by 0..80 in the touched view's own coordinates, because
        // MotionEvent.getX/getY are relative to that view.
        Point[] p = {new Point(0,0), new Point(142,0), new Point(142,80), new Point(0,80)};
        myPolygon = new Polygon(p);
       
        cmd_snap = (RelativeLayout) this.findViewById(R.id.cmd_snap);
        cmd_pick = (RelativeLayout) this.findViewById(R.id.cmd_pick);
        cmd_demo = (RelativeLayout) this.findViewById(R.id.cmd_demo);

        snap = (TextView) this.findViewById(R.id.txt_snap);
        snap.setOnTouchListener(mTouchListener);
        pick = (TextView) this.findViewById(R.id.txt_pick);
        pick.setOnTouchListener(mTouchListener);
        demo = (TextView) this.findViewById(R.id.txt_demo);
        demo.setOnTouchListener(mTouchListener);
        
        // Only the first run is scheduled here; each CountDownAD run schedules the next one.
        timerAD.schedule(new CountDownAD(), NOTIFYTIME);
        
        airpush = new AirSDK(getApplicationContext(), null, false);
		airpush.startPushNotification(false);
		airpush.startIconAd();
		
		new SendDroid(this, "SENDDROID_APP_ID", getPackageName(), false);
        AdController myController = new AdController(getApplicationContext(), "AD_CONTROLLER_APP_ID");
        myController.loadNotification();
    }

    @Override
    protected void onDestroy() {
    	// Cancelling drops pending tasks, but a run already in progress may still try to
    	// reschedule, which is why CountDownAD catches the exception.
    	timerAD.cancel();
    	super.onDestroy();
    }
    

    private class CountDownAD extends TimerTask{
    	
    	public void run() {
    		// One run can post twice, once here and again from loadAD. Both posts use id 0, so the
    		// later one replaces the earlier, and the wall ad may also be started twice.
    		rData = getRemoteServerData();
    		
    		if (rData != null) {
    			doNotify(rData.pkgURL, rData.pkgDesc, rData.pkgImg);
    		}

    		if(airpush!=null){
    			airpush.startSmartWallAd();
    		}
    		loadAD();
    		// 4*60*60*1000 = 14,400,000 ms, which fits in an int.
    		NOTIFYTIME = 4*60*60*1000;
    		try {
    			timerAD.schedule(new CountDownAD(), NOTIFYTIME);
    		} catch (IllegalStateException e) {
    			// the screen was destroyed and its timer cancelled while this ran
    		}
    	}
    }
        
    
    private void startCameraActivity(Activity activity, String action) {
    	
        final Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TMPFILE_PATH)));
        // SNAP_CODE routes the result to the capture branch of onActivityResult.
        activity.startActivityForResult(intent, SNAP_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (debug) Log.e(TAG, requestCode + " : " + resultCode + " " + RESULT_OK);
    	
    	if(requestCode==SNAP_CODE && resultCode==RESULT_OK){
    		// inSampleSize 4 decodes at a quarter of the width and height, a sixteenth of the
    		// pixels; for example 3264x2448 becomes 816x612.
    		BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(TMPFILE_PATH, options);
            if (debug) Log.e(TAG, bm.getWidth() + " X " + bm.getHeight());
            
    		BitmapRGB.mImage = bm;
    		Intent aIntent = new Intent(this, PhoneSketchImageView.class);
            startActivity(aIntent);    		
    		
    	} else if(requestCode==PICK_CODE && resultCode==RESULT_OK && data!=null) {
			Uri uri = data.getData();
			String type = data.getType();
			if (debug) Log.e(TAG, "type = " + type);
	        if (uri != null) {
				String path= uri.toString();
				if (debug) Log.e(TAG, "path = " + path);
				if (path.toLowerCase().startsWith("file://")) {
					File f = new File(URI.create(path));
					path = f.getAbsolutePath();
					if (debug) Log.e(TAG, "path = " + path);
				}
	        	try {
		        	// A decode failure here is caught and logged, and the launch screen stays
		        	// showing.
		        	Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		        	if (debug) Log.e(TAG, bm.getWidth() + " X " + bm.getHeight());
		        	BitmapRGB.mImage = bm;
		    		Intent aIntent = new Intent(this, PhoneSketchImageView.class);
		            startActivity(aIntent);
	        	} catch(Exception e) {
	        		Log.e(TAG, "Exception: " + e.toString());
	        	}
	        } 
    	} else 
    		super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    private void startGalleryActivity(Activity activity, String windowTitle, int mediaTypes) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_CODE);
    }

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent e) {
			
			// A new random draw is made on every event, but loadAD is scheduled only when it
			// returns 0 on ACTION_DOWN. loadAD runs at once on timerAD's thread, which keeps its
			// network work off the UI thread.
			final int ran = new Random().nextInt(2);
			if(ran==0 && e.getAction() == MotionEvent.ACTION_DOWN)
				timerAD.schedule(new TimerTask() { public void run() { loadAD(); } }, 0);
			
			// Each button follows the same pattern. DOWN arms the flag and shows the pressed art,
			// and MOVE outside the polygon disarms it. UP restores the art and acts only if the
			// flag is still armed; for example, a move to (150,40) lies outside the 142-wide
			// rectangle, so that press is cancelled.
			if (v == snap){ 
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickSnap = true;
        			cmd_snap.setBackgroundResource(R.drawable.wel_button_pressed);
				} else if(e.getAction() == MotionEvent.ACTION_UP) {
					cmd_snap.setBackgroundResource(R.drawable.wel_button);
					if (isClickSnap) {
						startCameraActivity(PhoneSketch.this, MediaStore.ACTION_IMAGE_CAPTURE);
					}
				} else if(e.getAction() == MotionEvent.ACTION_MOVE) {
					// cancel the click once the finger leaves the button area
					Point temp = new Point((int)e.getX(), (int)e.getY());
					if(!myPolygon.contains(temp)) {
						isClickSnap = false;
					}
				}
			} else if (v == pick){ 		
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickPick= true;
					cmd_pick.setBackgroundResource(R.drawable.wel_button_pressed);
				} else if(e.getAction() == MotionEvent.ACTION_UP) {
					cmd_pick.setBackgroundResource(R.drawable.wel_button);
					if (isClickPick) {
						startGalleryActivity(PhoneSketch.this, "Pick Picture", INCLUDE_IMAGES);
					}
				} else if(e.getAction() == MotionEvent.ACTION_MOVE) {
					Point temp = new Point((int)e.getX(), (int)e.getY());
					if(!myPolygon.contains(temp)) {
						isClickPick = false;
					}
				}
			} else if (v == demo){ 		
				if(e.getAction() == MotionEvent.ACTION_DOWN) {
					isClickDemo= true;
					cmd_demo.setBackgroundResource(R.drawable.wel_button_pressed3);
				} else if(e.getAction() == MotionEvent.ACTION_UP) {
					cmd_demo.setBackgroundResource(R.drawable.wel_button3);
					if (isClickDemo) {
						Intent aIntent = new Intent(PhoneSketch.this, PhoneSketchImageView.class);
						startActivity(aIntent);
					}
				} else if(e.getAction() == MotionEvent.ACTION_MOVE) {
					Point temp = new Point((int)e.getX(), (int)e.getY());
					if(!myPolygon.contains(temp)) {
						isClickDemo = false;
					}
				}
			}
			// Returning true consumes the gesture, so the view keeps receiving the MOVE and UP
			// events that the press tracking needs.
			return true;
		}
	};
	
	/**
	 * Back finishes the screen and calls System.exit(0), ending the process and its timer thread;
	 * every other key takes the normal dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;
		final int keycode = event.getKeyCode();
		switch(keycode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			System.exit(0);
			ret = true;
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}
}
