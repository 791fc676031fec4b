/*
 * Shows one short text item at a time from numbered XML pages that are fetched over HTTP into a
 * cache directory on external storage, together with a rotating advertisement button, a blinking
 * share-by-SMS button and a background that changes periodically and is drawn half transparent.
 * Worker threads do every download and report back through mHandler messages, which run on the UI
 * thread and are the only place a page's items are loaded and shown. Each page download also gets
 * a 20-second timer, which posts a retry if the worker is still running. Tapping the right or left
 * quarter of the text moves the item index; crossing a page edge changes Current_Page_counter,
 * loads that page and prefetches its neighbours. Page, index, highest page and background counter
 * are saved to SharedPreferences after each item is shown and restored in onCreate.
 */
package com.zensarel.www;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;

public class DuDuXiaohuaActivity extends Activity 
{
	private static final String TAG = "DuduXiaohua";
	private Context mContext = null; 
	private LinearLayout mRootLayout = null;
	private LinearLayout mbottomLayout = null;
	private ImageButton mAdvertiseImageButton = null;
	private ImageButton mDuanxinImageButton = null;
	/**
	 * Main text view. It shows the current item's title and text separated by a newline, and
	 * zoomBitmap picks its text colour from the background image.
	 */
	private TextView JokeText = null;
	private Thread mTickThread = null;
	
	/**
	 * Items of the loaded page in document order. Each is a map whose key "JokeText" holds the
	 * title attribute and whose key "info" holds the text attribute. It stays null until the first
	 * STOP message.
	 */
	private List<Map<String, Object>> CurrentXiaohua;
	
	/**
	 * Name of the page file being shown or fetched, always built from Current_Page_counter; page 3
	 * gives xiaohua_3.xml.
	 */
	private String CurrentXml = null;
    private String PreXml = "Prexiaohua.xml";
    private String NextXml = "Nextxiaohua.xml";
    /**
     * Item count of CurrentXiaohua, set by the STOP handler. DisplayCurrentIndex compares the
     * index against it, and it is 0 before the first page loads.
     */
    private int TotalNumberInCurrentXml = 0;
    
    /**
     * Local cache directory holding every downloaded page, advertisement and background.
     * downloadAdFromServer and downloadfileFromServer refuse names that resolve outside it.
     */
    private static final String MANIFESTPATH = "/mnt/sdcard/.Duduxiaohua/";
    private static final String MANIFESTFILE = "xiaohua";
    /**
     * Remote base address; the remote name of each file is this base plus the same relative name
     * used locally.
     */
    private static final String MANIFESTHTTP = "http://content.example/Duduxiaohua/";
    
    private boolean isDownloadingfile = false;
    
    /////////////////////////////////////////////////////////////////
    private int dayOffset = 0;
    private int year_today = 0;
    private int month_today = 0;
    private int day_today = 0;
    
    private ScrollView mainView = null;

    
    /**
     * Page number, starting at 1. It is 0 only before loadCurrentStatus runs, and a stored -1
     * means nothing was saved yet.
     */
    private int Current_Page_counter = 0;
    /**
     * Index of the shown item. A tap may push it to -1 or to the page size; DisplayCurrentIndex
     * and the STOP handler bring it back into range.
     */
    private int Current_Index_in_Page = 0;
    
    /**
     * Highest page number saved so far, raised only by SaveCurrentStatus. FAIL, empty pages and a
     * backward wrap from page 1 all jump to it.
     */
    private int Max_Page_counter = 1;
    /**
     * Direction of the last edge tap: 1 forward, -1 back, 0 before any tap. RECEIVEFILEFAIL uses
     * it to step past a page that timed out.
     */
    private int nextstep = 0;
    
    /**
     * Advertisement image name. It is set by the preload loop and by an Adfile element in a page,
     * and read by the ADDOWNLOADED handler.
     */
    private String AD_Picture;
    /**
     * Target opened by the advertisement button; an Adurl element in a loaded page replaces it.
     */
    private String AD_Url = "http://shop.example/";
    /**
     * Counts one-second ticks; its parity picks which of the two share-button images is shown.
     */
    private int DuanXinImageCounter = 1;
    /**
     * Number of rotating advertisement images, indexed 0 to AdvertiseNumber-1 both when preloading
     * and when cycling.
     */
    private int AdvertiseNumber =5;
    private int AdvertiseImageCounter = 0;
    /**
     * Index of the next background image to try. It is persisted, advanced after each image shown,
     * and reset to 0 when the file is missing or cannot be decoded.
     */
    private int BackGroundImageCounter = 0;
    
    private int ScreenWidth;
    private int ScreenHeight;
    
    private ProgressBar DownloadProgressBar = null;
    
    /**
     * True from the start of a page download until its STOP message; while it is set, taps on the
     * text are ignored.
     */
    private boolean isDownloading = false;
    

    /////////////////////////////////////////////////////////////////
    private LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    private LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Full width and 20 pixels high, used for the download progress bar.
     */
    private LinearLayout.LayoutParams LP_MY = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 20);
    
    /////////////////////////////////////////////////////////////////
    public static final int ONFLING_INVALID = -1;
    public static final int ONFLING_LEFT = 1;
    public static final int ONFLING_RIGHT = 2;
    public static final int ONFLING_DOWN = 3;
    public static final int ONFLING_UP = 4;
    
    private static final int FLING_MIN_DISTANCE = 200;
    private static final int FLING_MIN_VELOCITY = 500;
    
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
    {
		@Override
		public boolean onDown(MotionEvent e)
		{
			Log.d(TAG, "!!! onDown[Control] --- ");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			Log.d(TAG, "!!! onShowPress[Control] --- ");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Log.d(TAG, "!!! onSingleTapUp[Control] --- ");
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			Log.d(TAG, "!!! onScroll[Control] --- ");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			Log.d(TAG, "!!! onLongPress[Control] --- ");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			Log.v(TAG, "!!! onFling[Control] --- ");
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
			{
			}
			else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
			{
			}
			else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
			{
			}
			else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
			{
			}
			return false;
		}
    };
    
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener()
    {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			Log.v(TAG, "!!! onSingleTapConfirmed[Control] --- ");
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			Log.v(TAG, "!!! onDoubleTapEvent[Control] --- ");
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			Log.v(TAG, "!!! onDoubleTap[Control] --- ");
			return false;
		}
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        // Screen size in pixels drives the text view size, the tap zones and the background
        // scaling.
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        ScreenWidth = dm.widthPixels;
        ScreenHeight = dm.heightPixels;
        
        
		mRootLayout = new LinearLayout(this);
		mRootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(mRootLayout);
		
	
		JokeText = new TextView(this);
		JokeText.setText("Downloading......");
		JokeText.setTextSize(20);
		
		// Asks for a background right away instead of waiting six seconds for the first tick. The
		// message is handled only after onCreate returns, once the text view is in the layout.
		Message msg = new Message();
		msg.what = CHANGEBACKGROUND;
		mHandler.sendMessage(msg);
		
		JokeText.setWidth(ScreenWidth);
		JokeText.setHeight(ScreenHeight);
		JokeText.setTypeface(Typeface.SANS_SERIF);
		JokeText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// This later height replaces the full-screen one above and leaves 200 pixels below the
		// text. The touch handler recomputes it from the view's real position on screen.
		JokeText.setHeight(ScreenHeight-100-100);
		mRootLayout.addView(JokeText);
		
	
		// Horizontal bar showing 0 to 100 progress of a page download;
		// downloadXmlFromServerInThread shows it and the STOP handler hides and resets it.
		DownloadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		
		DownloadProgressBar.setLayoutParams(LP_MY);
		mRootLayout.addView(DownloadProgressBar);

			
		mbottomLayout = new LinearLayout(this);
		mbottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		mRootLayout.addView(mbottomLayout);		
		
		mDuanxinImageButton = new ImageButton(this);
		mDuanxinImageButton.setBackgroundResource(R.drawable.duanxin1);
		LinearLayout.LayoutParams LP_DuanXin = new LinearLayout.LayoutParams(100, 100);
		mDuanxinImageButton.setLayoutParams(LP_DuanXin);
		mbottomLayout.addView(mDuanxinImageButton);
        mDuanxinImageButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// nothing to share until a page has been loaded
				if (CurrentXiaohua == null || Current_Index_in_Page < 0 || Current_Index_in_Page >= CurrentXiaohua.size())
				{
					return;
				}
				// Opens an SMS composer with the current item's title and text as the body;
				// "smsto:" with no number leaves the recipient to the user.
				Uri uri = Uri.parse("smsto:");
		        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		        it.putExtra("sms_body", CurrentXiaohua.get(Current_Index_in_Page).get("JokeText")+"\n"+CurrentXiaohua.get(Current_Index_in_Page).get("info"));
		        mContext.startActivity(it); 				
			}
        	
        });
		
        // Heartbeat thread. Every second it asks the UI thread to swap the share image, every 10th
        // second to rotate the advertisement and every 6th second to change the background. It
        // only posts messages and touches no views.
        mTickThread = new Thread()
        {
        	public void run()
        	{
        		int second10 = 0;
        		int second6 = 0;
        		while(true)
        		{
        			Message msg = new Message();
        			msg.what = CHANGEDUANXINIMAGE;
        			mHandler.sendMessage(msg);
        			
        			try
        			{
        				// onDestroy interrupts this thread; the interrupt makes this sleep throw,
        				// even if it arrives between sleeps, and run returns.
        				sleep(1000);
        			} 
        			catch (InterruptedException e) 
        			{
        				return;
        			}
        		
        			second10++;
        			if(second10 >=10)
        			{
        				//广告图片换
        				Message msg1 = new Message();
            			msg1.what = CHANGEADVERTISEIMAGE;
            			mHandler.sendMessage(msg1);
            			second10 = 0;
        			}
        			second6++;
        			if(second6 >=6)
        			{
        				//背景图片换
        				Message msg1 = new Message();
            			msg1.what = CHANGEBACKGROUND;
            			mHandler.sendMessage(msg1);
            			second6 = 0;
        			}
        		}
        	}
        };
        mTickThread.start();
        
		
		mAdvertiseImageButton = new ImageButton(this);
		mAdvertiseImageButton.setBackgroundResource(R.drawable.advertise1);
		LinearLayout.LayoutParams LP_AdvertiseImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100);
		mAdvertiseImageButton.setLayoutParams(LP_AdvertiseImage);
		mbottomLayout.addView(mAdvertiseImageButton);
        mAdvertiseImageButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
        		// AD_Url is read at click time, so an Adurl from the most recently loaded page
        		// applies.
        		Uri AdvertiseUri = Uri.parse(AD_Url);
            	Intent It = new Intent(Intent.ACTION_VIEW,AdvertiseUri);
            	startActivity(It);				
			}      	
        }); 
        
        // Runs before loadCurrentStatus, while Current_Page_counter is still 0, so it prefetches
        // pages -1 and 1. With Max_Page_counter still 1, it deletes no files.
        preprepare();
        
        //预下载几张广告
        for(int i=0;i<AdvertiseNumber;i++)
        {
        	// Each pass overwrites AD_Picture, so after the loop it names image 4. forceRefresh
        	// makes every image download again even if it is cached.
        	AD_Picture = String.format("Duduxiaohua_advertize_%d.jpg", i);
        	downloadNewADInThread(AD_Picture, true);
        }
		
		JokeText.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					if(isDownloading)
					{
						return false;
					}
					
					int location[] = new int[2]; 
					JokeText.getLocationOnScreen(location);
					// Resizes the text so it ends 100 pixels above the screen bottom, leaving room
					// for the 100-pixel button row.
					JokeText.setHeight(ScreenHeight-100-location[1]);
					
					
					// Tap zones are quarter widths. With ScreenWidth 480, x above 360 moves
					// forward, x below 120 moves back, and the middle half does nothing.
					float x1 = event.getX();
					float y1 = event.getY();
					//右边的点击
					if(x1 > ScreenWidth*3/4)
					{
						Current_Index_in_Page = Current_Index_in_Page+1;
						DisplayCurrentIndex();	
						// Set after DisplayCurrentIndex, but any RECEIVEFILEFAIL that call could
						// cause arrives 20 seconds later, so the new direction is already stored
						// by then.
						nextstep = 1;
					}
					
					if(x1 < ScreenWidth/4)
					{
						Current_Index_in_Page = Current_Index_in_Page-1;
						DisplayCurrentIndex();	
						nextstep = -1;
					}
				}

				// Only the press is acted on; returning false lets the view's own scrolling handle
				// the rest of the gesture.
				return false;
			}
		});
		
		loadCurrentStatus();
		// A stored page of -1 means no saved state, so reading starts at page 1.
		if(Current_Page_counter == -1)
		{
            Current_Page_counter = 1;
    		CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
 
		}
		else 
		{
			CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
		}
		



		// Starts the first page load; the STOP handler shows the page and clamps the restored
		// index into it.
		downloadXmlFromServerInThread(CurrentXml);

		
    }
    
    @Override
    protected void onDestroy() 
    {
        mTickThread.interrupt();
        super.onDestroy();
    }
    
    /////////////////////////////////////////////////////////////////
    protected static final int STOP = 0x10000;  
    protected static final int NEXT = 0x10001;
    protected static final int FAIL = 0x10002;
    protected static final int NEWAD = 0x10003;
    protected static final int ADDOWNLOADED = 0x10004;
    protected static final int CHANGEDUANXINIMAGE = 0x10005; 
    protected static final int CHANGEADVERTISEIMAGE = 0x10006; 
    protected static final int CHANGEBACKGROUND = 0x10007; 
    protected static final int RECEIVEFILEFAIL = 0x10008; 
    
    
    
    
    
    /**
     * Created during construction on the UI thread, so every case may touch views even though most
     * messages come from other threads.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
           switch(msg.what)
           {
	           // A page file is ready, or its download has ended, so the handler parses it and
	           // shows the item at the current index. With 10 items, an index of -1 (stepped back
	           // from the next page) becomes 9, and an index of 10 becomes 0.
	           case STOP: 
	        	   isDownloading = false;
	        	   DownloadProgressBar.setVisibility(View.GONE);
	        	   DownloadProgressBar.setProgress( 0);
	        	   
	        	   CurrentXiaohua = loadDataFromXmlFile((String)msg.obj);
	        	   TotalNumberInCurrentXml = CurrentXiaohua.size();
	        	   if (TotalNumberInCurrentXml > 0)
	        	   {
		               if(Current_Index_in_Page < 0)
		               {
		            	   Current_Index_in_Page = TotalNumberInCurrentXml-1;
		               }
		               
		               if(Current_Index_in_Page >= TotalNumberInCurrentXml)
		               {
		            	   Current_Index_in_Page = 0;
		               }        	   
	        		   JokeText.setText(CurrentXiaohua.get(Current_Index_in_Page).get("JokeText")+"\n"+CurrentXiaohua.get(Current_Index_in_Page).get("info"));
	        	   
	        		   // Saving here is what raises Max_Page_counter when a new page first loads.
	        		   SaveCurrentStatus();
	        	   }
	        	   else 
	        	   {
		               // An empty or unreadable page sends the reader to the highest page reached
		               // and fetches it again.
		               Current_Page_counter = Max_Page_counter;
	        		   CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
	        		   downloadXmlFromServerInThread(CurrentXml);
				}
	        	   isDownloadingfile = false;
	        		   
	        	   break;
	        		   
	           // Progress from the worker thread; arg1 is a value from 0 to 100.
	           case NEXT: 
               	    isDownloadingfile = true;
                	if(!Thread.currentThread().isInterrupted())
                	{
                		DownloadProgressBar.setProgress(msg.arg1);
                	}
               	   break;
               	   
               // Network error: the handler shows a long toast and reloads the highest page
               // reached instead of the one that failed.
               case FAIL: 
            	   Toast toast = Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_LONG);
            	   toast.show();
	               Current_Page_counter = Max_Page_counter;
            	   CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
           		   downloadXmlFromServerInThread(CurrentXml);            	   
            	   break;
            	   
               // A page named a new advertisement image, so it is fetched unless cached, and
               // ADDOWNLOADED then shows it.
               case NEWAD:
	               downloadNewADInThread(AD_Picture, false);
            	   break;
            	   
               // Shows the image named by the AD_Picture field when the message is handled, not by
               // msg.obj. A background request that finds its file already cached also posts this
               // code.
               case ADDOWNLOADED:	   
	               Bitmap pic = BitmapFactory.decodeFile(MANIFESTPATH+AD_Picture);
	               BitmapDrawable dr = new BitmapDrawable(pic);
	               mAdvertiseImageButton.setBackgroundDrawable(dr);
            	   break;
            	   
               // The counter starts at 1, so the first tick makes it 2 and shows the second image;
               // after that the two images alternate every second.
               case CHANGEDUANXINIMAGE:
            	   DuanXinImageCounter++;
            	   if((DuanXinImageCounter & 1) == 1)
            	   {
            		   mDuanxinImageButton.setBackgroundResource(R.drawable.duanxin1);
            	   }
            	   else 
            	   {
					   mDuanxinImageButton.setBackgroundResource(R.drawable.duanxin2);
				   }
            	   break;
            	   
               // Shows advertisement number AdvertiseImageCounter if it is cached, then advances
               // the counter through 0,1,2,3,4,0 every 10 seconds. A missing file leaves the
               // previous image in place.
               case CHANGEADVERTISEIMAGE:
					{
						String adfile = String.format("Duduxiaohua_advertize_%d.jpg", AdvertiseImageCounter);
						File adFile = new File(MANIFESTPATH + adfile);
						if (adFile.exists()) 
						{
							Bitmap pic1 = BitmapFactory.decodeFile(MANIFESTPATH + adfile);
							BitmapDrawable dr1 = new BitmapDrawable(pic1);
							mAdvertiseImageButton.setBackgroundDrawable(dr1);
						}
             	  
						
						AdvertiseImageCounter++;
						if(AdvertiseImageCounter >= AdvertiseNumber)
						{
							AdvertiseImageCounter = 0;
						}
					}
            	   break;            	   
            	   
               // Requests background N without refetching a cached copy. If N is already on disk
               // and decodes, it is scaled to the screen, drawn at alpha 128 (about half opaque)
               // behind the text, and N advances; otherwise N restarts at 0. The download runs in
               // the background, so a file fetched now is seen on a later pass.
               case CHANGEBACKGROUND:
            	   File folder = new File(MANIFESTPATH+"DuduBackGround");
            	   if (!folder.exists()) 
            	   {
            		   folder.mkdirs();
				   }
            	   
				   {
					   String BackGroundfile = String.format("DuduBackGround/background_%d.jpg", BackGroundImageCounter);
					   
					   downloadNewADInThread(BackGroundfile,false);
            		   
					   File BackGroundFile = new File(MANIFESTPATH + BackGroundfile);
					   if (BackGroundFile.exists()) 
					   {
						   Bitmap pic1 = BitmapFactory.decodeFile(MANIFESTPATH + BackGroundfile);
						   if (pic1 != null) 
						   {
							   BitmapDrawable dr1 = new BitmapDrawable(zoomBitmap(pic1, ScreenWidth, ScreenHeight));
							   dr1.setAlpha(128);
							   JokeText.setBackgroundDrawable(dr1);	
						  
							   BackGroundImageCounter++;
						   }
						   else 
						   {
							   BackGroundImageCounter=0;
						   }
					   }
					   else 
					   {
						   BackGroundImageCounter=0; 
					   }
				   }
        	   
            	   break;
            	   
               // The 20-second timer stopped a page download, so the handler steps one more page
               // in the last tap direction and tries again. Stuck on page 7 while going forward
               // gives page 8; before any tap nextstep is 0, so the same page is retried.
               case RECEIVEFILEFAIL:
            	   Current_Page_counter = Current_Page_counter+nextstep;
    			   CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
       		       downloadXmlFromServerInThread(CurrentXml);        	   
            	   break;
           }
        }
    };
    
    /**
     * Scales the bitmap to width by height and also sets JokeText's text colour to one that stands
     * out against the image.
     */
    private Bitmap zoomBitmap(Bitmap bitmap, int width, int height) 
    {  
        int w = bitmap.getWidth();  
        int h = bitmap.getHeight();  
        Matrix matrix = new Matrix();  
        float scaleWidth = ((float) width / w);  
        float scaleHeight = ((float) height / h);  
        matrix.postScale(scaleWidth, scaleHeight);  
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true); 
        
        // Samples every 10th pixel in both directions. An 800 by 480 screen gives 80 rows by 48
        // columns, which is 3840 samples.
        int step = 10;   
        float red_avg, green_avg, blue_avg;  
       
        red_avg = green_avg = blue_avg = 0.000000f;  
        
        // The eight colours whose channels are each 0 or 255. The index bits are red 4, green 2
        // and blue 1, so index 6 is yellow and index 7 is white.
        int[] color = {0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
	    			      0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF};  
        
        int pixelColor;   
        int red, green, blue;  
        for(int i = 0; i < height; i += step)  
        {  
             for(int j = 0; j < width; j += step)  
             {
            	 pixelColor = newbmp.getPixel(j, i);  
                 //red -> 16 use 8 bit
                 red = ((pixelColor >> 16) & 0xFF);  
                 //green -> 8 use 8 bit
                 green = ((pixelColor >> 8) & 0xFF);  
                 //blue -> 0 use 8 bit
                 blue = ((pixelColor >> 0) 	& 0xFF); 
                 
                 red_avg += red;  
                 green_avg += green;  
                 blue_avg += blue;  
                  
                 // Clears the slot of the corner colour nearest this sample by splitting each
                 // channel at 128. For example, (200, 30, 140) gives 4+0+1 = 5, magenta. Slots
                 // left non-zero are colours no sample came near.
                 color[((red >> 7) << 2) + ((green >> 7) << 1) + (blue >> 7)] = 0;  
             }  
        }  
        
        // Average of each channel over the samples; the divisor equals the sample count when both
        // sides are multiples of 10.
        red = (int)(red_avg / ((height * width) / step / step)); 
        green = (int)(green_avg / ((height * width) / step / step)); 
        blue = (int)(blue_avg / ((height * width) / step / step));
        
        // Fallback colour: invert each average and snap it to 0 or 255. An average red of 60
        // becomes 195 and then 255, while 200 becomes 55 and then 0.
        red = 255 - red;
        green = 255 - green;
        blue = 255 - blue;
        
        red = (red >> 7) * 255;
        green = (green >> 7) * 255;
        blue = (blue >> 7) * 255;
         
        pixelColor  = (0xFF << 24) | (red << 16) | (green << 8) | (blue << 0);  
        
        // Prefers the highest-indexed corner colour that no sample came near, white first; the
        // loop leaves i at -1 only when every slot was cleared.
        int i = color.length - 1;
        for(; i >= 0; i--)  
        {  
        	if(color[i] != 0)  
            {  
        		JokeText.setTextColor(color[i]);
                break;  
            }  
        }  
        
        if(i < 0)
        {
        	JokeText.setTextColor(pixelColor);
        }
        
        return newbmp; 
    } 
    /////////////////////////////////////////////////////////////////
    
    private int getCurrentPageCounter()
    {
    	
    	// Reads the counter attribute of the root element of the local manifest file. Returns -1
    	// when the file is missing or unreadable or the attribute is not a number.
    	int counter1 = -1;
        File xmlFile = new File(MANIFESTPATH+MANIFESTFILE+".xml");
        if (!xmlFile.exists()) 
        {
        	Log.i(TAG, "!!! Can't find video manifest ...");
        }
        else 
        {
			try {
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(xmlFile);			
				Element root = doc.getRootElement(); 	
				String counter = root.attributeValue("counter");
				counter1 = Integer.parseInt(counter);
			} 
        	catch (Exception ex) 
			{
			        ex.printStackTrace();
			}
		}
			
			return counter1;
	}
    
    
    private void clearoldxmlfile()
    {
    	// Deletes cached pages 1 to Max_Page_counter-1 except those within three pages of the
    	// current one. With current page 10 and max 20 it keeps 7 to 13 and deletes 1 to 6 and 14
    	// to 19; the max page itself is never touched.
    	for(int i=1;i < Max_Page_counter;i++)
        {
        	if(i > Current_Page_counter-4 && i < Current_Page_counter+4)
        	{
        		continue;
        	}
        	
        	String file =String.format("%s_%d.xml", MANIFESTFILE,i); 
            File xmlFile = new File(MANIFESTPATH+file);
            if(xmlFile.exists())
            {
            	xmlFile.delete();
            }	
        }
    }
    
	private void preprepare()
	{

        
        // Prefetches the neighbouring pages in the background so that crossing a page edge can
        // find them cached. downloadfileFromServer leaves files that already exist alone.
        String preXml =  String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter-1);
        String nextXml = 	String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter+1);
		
        downloadfileInThread(preXml);
        downloadfileInThread(nextXml);

		clearoldxmlfile();
	}
	
	private void DisplayCurrentIndex()
	{
	
		// Runs after a tap moved the index. Within range, it just shows the item and saves. Past
		// the end, it moves to the next page at index 0. Below 0, it moves to the previous page,
		// wrapping from page 1 to Max_Page_counter, and leaves the index at -1 so STOP picks the
		// last item.
		if(Current_Index_in_Page >= TotalNumberInCurrentXml)
		{
			Current_Page_counter = Current_Page_counter+1;

			Current_Index_in_Page = 0;	
		}
		else if(Current_Index_in_Page < 0)
		{
            Current_Page_counter = Current_Page_counter-1;
    		
            if(Current_Page_counter <= 0)
            {
	
                Current_Page_counter = Max_Page_counter;
            }
		}
		else 
		{
			JokeText.setText(CurrentXiaohua.get(Current_Index_in_Page).get("JokeText")+"\n"+CurrentXiaohua.get(Current_Index_in_Page).get("info"));			
			
			SaveCurrentStatus();
			return;
		}
		
		// Both page-change branches load the new page through the timed download and prefetch its
		// neighbours.
		CurrentXml = String.format("%s_%d.xml", MANIFESTFILE,Current_Page_counter);
		downloadXmlFromServerInThread(CurrentXml);	
		
		preprepare();
	}

    /////////////////////////////////////////////////////////////////
	private static final String SETTING_INFOS = "SETTING_Infos";  
	private static final String CURRENT_PAGE = "CURRENT_PAGE"; 
	private static final String CURRENT_INDEX = "CURRENT_INDEX"; 
	private static final String MAX_PAGE = "MAX_PAGE"; 
	private static final String CURRENT_BACKGROUND = "CURRENT_BACKGROUND"; 
	////////////////////////////////////////////////////////////////
    void SaveCurrentStatus()
    {
    	// Raises the high-water mark first so the stored MAX_PAGE includes the page just shown;
    	// commit writes synchronously on the UI thread.
    	SharedPreferences Settings = getSharedPreferences(SETTING_INFOS, MODE_PRIVATE); 
    	if (Current_Page_counter > Max_Page_counter) 
    	{
			Max_Page_counter = Current_Page_counter;
		}
    	Settings.edit()
    			.putInt(CURRENT_PAGE, Current_Page_counter)
    			.putInt(CURRENT_INDEX, Current_Index_in_Page)
    			.putInt(MAX_PAGE, Max_Page_counter)
    			.putInt(CURRENT_BACKGROUND, BackGroundImageCounter)
    			.commit();
    	Log.i(TAG, "WK: Page" +" " +  Current_Page_counter + " " + "Index" + " " + Current_Index_in_Page+"max page "+Max_Page_counter);
    	setTitle("笑话分享2012：" + Current_Page_counter);
    }
    
    void loadCurrentStatus()
    {
    	SharedPreferences Settings = getSharedPreferences(SETTING_INFOS, MODE_PRIVATE); 
    	
    	// Defaults for a first run: page -1 (read as "none" by onCreate), index 0, max page 1 and
    	// background 0.
    	Current_Page_counter = Settings.getInt(CURRENT_PAGE, -1);
    	Current_Index_in_Page = Settings.getInt(CURRENT_INDEX, 0);
		Max_Page_counter = Settings.getInt(MAX_PAGE, 1);
		BackGroundImageCounter = Settings.getInt(CURRENT_BACKGROUND, 0);
    }
   
    private List<String> getData()
    {
        List<String> data = new ArrayList<String>();
        data.add("hello\nlala");
        data.add("good");
        data.add("better");
        data.add("best");

        return data;
    }
    
    /**
     * Reads a page file from the cache. A missing or unparsable file yields an empty list, which
     * the STOP handler treats as an empty page.
     */
    public List<Map<String, Object>> loadDataFromXmlFile(String file)
    {
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	
        File xmlFile = new File(MANIFESTPATH+file);
        if (!xmlFile.exists()) 
        {
        	Log.i(TAG, "!!! Can't find video manifest ...");
        }
        else 
        {
			try {
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(xmlFile);	
				Element root = doc.getRootElement(); 
				
		    	Element Adver = null;
		    	

					try
					{
						// Optional advertisement settings: an Adfile element sets AD_Picture and
						// posts NEWAD, and an Adurl element replaces AD_Url. Errors here are
						// logged without stopping the item parsing.
						Adver = (Element) root.selectSingleNode("Adfile");
						if (Adver != null)
						{
							AD_Picture = Adver.getText();//新广告产生了
							Message msg = new Message();
							msg.what = NEWAD;
							mHandler.sendMessage(msg);
						}
						
						Adver = (Element) root.selectSingleNode("Adurl");
						if (Adver != null)
						{
							AD_Url = Adver.getText();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

			
				
	    		// Each Content element becomes one item in document order; a missing title or text
	    		// attribute is stored as null.
	    		List<Element> contents = root.selectNodes("Content"); 					
				for (Element item: contents) 
				{  
					String title = item.attributeValue("title");
					String text = item.attributeValue("text");
					
					Map<String, Object> map = new HashMap<String, Object>();  
					map.put("JokeText", title);
					map.put("info", text);
			    	
			    	list.add(map); 
				}
	    		
			} 
        	catch (Exception ex) 
			{
			        ex.printStackTrace();
			}
		}
        return list;
    }
    
    /**
     * Reads a different schema. For each WebSite, and each VideoType text under its VideoNav, it
     * selects that site's VideoInfo entries of that type. Each entry becomes an item holding the
     * VideoTitle text and the Smooth_http link.
     */
    public List<Map<String, Object>> loadDataFromXmlFileOld(String file)
    {
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	
        File xmlFile = new File(MANIFESTPATH+file);
        if (!xmlFile.exists()) 
        {
        	Log.i(TAG, "!!! Can't find video manifest ...");
        }
        else 
        {
			try {
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(xmlFile);			
				Element rootRTSPVideos = doc.getRootElement(); 		   
				List<Element> webSites = rootRTSPVideos.selectNodes("WebSite");
		    	for (Element website: webSites) 
		    	{           
		    		String webName = website.attributeValue("name");        
		    		List<Text> typenames = website.selectNodes("VideoNav/VideoType/text()");
		    		for (Text value: typenames) 
		        	{ 
		    			String fieldName = value.getText();
		    			// Absolute XPath from the document root, filtered by the site's name
		    			// attribute and the current type text.
		    			String xpath = "/RTSPVideos/WebSite[@name='"+webName+"']"+"/VideoGroup[@videotype='"+fieldName+"']/"+"VideoInfo";
		    			List<Element> VideoGroup = rootRTSPVideos.selectNodes(xpath); 
		    			
		    			String link[] = new String[4];
		    			
		    			String sNode[] = new String[4];
		    			{
		    				sNode[0] = "child::VideoLink/Smooth_http";
		    				sNode[1] = "child::VideoLink/HD_http";
		    				sNode[2] = "child::VideoLink/Smooth_rtsp";
		    				sNode[3] = "child::VideoLink/HD_rtsp";
		    			}
		    			for (Element item: VideoGroup) 
		    			{  
		    		        // A missing VideoTitle or VideoImage throws; the outer catch logs it
		    		        // and the items collected so far are returned.
		    		        String JokeText = item.selectSingleNode("VideoTitle").getText();

		    		        item.selectSingleNode("VideoImage").getText();
		    		        // Fills up to four link slots in the order of sNode; only slot 0 goes
		    		        // into the item.
		    		        for(int i = 0;i<sNode.length;i++)
		    		        {
		    		        	Node xmlNode = item.selectSingleNode(sNode[i]);
		    		        	if(xmlNode != null)
		    		        	{
		    		        		link[i] = xmlNode.getText();
		    		        	}
		    		        }

		    		        Map<String, Object> map = new HashMap<String, Object>();  
					    	map.put("JokeText", JokeText);
					    	map.put("info", link[0]);
					    	list.add(map); 
		    		    }  
		    		}  
		    	}  
			} 
        	catch (Exception ex) 
			{
			        ex.printStackTrace();
			}
		}
        return list;
    }
    
    private String getTodayfilename()
    {
    	// Builds a date-based page name and stores today's parts in fields; Calendar.MONTH is
    	// zero-based, so January puts 0 in the name.
    	Calendar c = Calendar.getInstance();   
    	year_today = c.get(Calendar.YEAR); // 获取当前年份   
    	month_today = c.get(Calendar.MONTH);// 获取当前月份   
    	day_today = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码   
    	 
		return String.format("xiaohua_%d_%d_%d.xml", year_today,month_today,day_today);
    }
    
    private String getOffsetdayfilename(int offsetday)
    {
    	Calendar c = Calendar.getInstance();   

    	// roll changes only the day of the year and does not carry into the year.
    	c.roll(Calendar.DAY_OF_YEAR, offsetday);
    	
    	int mYear = c.get(Calendar.YEAR);
    	int mMonth = c.get(Calendar.MONTH);
    	int mDay = c.get(Calendar.DAY_OF_MONTH);
    	 
		return String.format("xiaohua_%d_%d_%d.xml", year_today,month_today,day_today);
    }
    
    public boolean downloadXmlFromServerInThread(final String xmlfile)
	{	
    	// Marks a page load as running, which blocks taps and shows the bar; only the STOP handler
    	// clears it.
    	isDownloading = true;
    	DownloadProgressBar.setVisibility(View.VISIBLE);
		final Thread thread = new Thread()
		{
			public void run()
			{
				downloadXmlFromServer(xmlfile);
			}
		};
		thread.start();
		
		// After 20 seconds, if the worker is still running, this requests its interrupt and posts
		// RECEIVEFILEFAIL. The timer cancels itself either way, so each call fires at most once.
		final Timer timer = new Timer();  
		TimerTask task = new TimerTask(){
		public void run() 
			{
				if(thread.isAlive())
			    {
			        thread.interrupt(); 
			        
			        //当下一次页码没有下载下来的时候,应该从当前页码的下一页面来.
			        Message msg = new Message();
			        msg.what = RECEIVEFILEFAIL;
			        mHandler.sendMessage(msg); 
			    }
				timer.cancel();
			}
		};
		timer.schedule(task, 20000); 
		
		return true;
	}	
	
	public boolean downloadNewADInThread(final String adfile,final boolean forceRefresh )
	{	
		
		// The returned true only means the thread was started.
		new Thread()
		{
			public void run()
			{
				downloadAdFromServer(adfile,forceRefresh);	
			}
		}.start();
		
		return true;
	}
	
	public boolean downloadfileInThread(final String xmlfile)
	{
		// The returned true only means the thread was started; the result of the prefetch is not
		// reported.
		new Thread()
		{
			public void run()
			{
				downloadfileFromServer(xmlfile);	
			}
		}.start();
		
		return true;
	}
	
	boolean IsXmlValid(File xmlFile)
	{
		// A cached page counts as usable only if it exists, parses and has at least one Content
		// child under its root; parse errors count as unusable.
		boolean found = false;
		if(xmlFile.exists())
		{
			try {
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(xmlFile);			
				Element root = doc.getRootElement(); 	
				Element Content = (Element) root.selectSingleNode("Content");
				if (Content != null) 
				{
					found = true;
				}
			}
			catch (Exception ex)
			{
			        
			}
			
		}
		
		return found;
	}
	  
	public boolean downloadXmlFromServer(String xmlfile)
	{
		boolean downloadSuccess = false;
        // Without mounted external storage, nothing is posted and false is returned.
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) 
        {
        }
        else 
        {		
			// A cached copy is used only when the folder already existed and IsXmlValid accepts
			// the file; STOP is then posted with no network access.
			File folder = new File(MANIFESTPATH);
			if (!folder.exists()) 
			{
			        folder.mkdirs();
			        if (!folder.exists()) 
					{
						return false;
					}
			}
			else 
			{
				File xmlFile = new File(MANIFESTPATH+xmlfile);
				if(xmlFile.exists())
				{
					if(IsXmlValid(xmlFile))
					{
						Message msg = new Message();
						msg.what = STOP;
						msg.obj = xmlfile;
						mHandler.sendMessage(msg);
						return true;
					}
				}
			}
			
			
			// Otherwise the page is fetched and any local copy is overwritten.
			String baseXmlurl = MANIFESTHTTP+xmlfile;
	        HttpClient client = new DefaultHttpClient(); 
	        HttpGet get = new HttpGet(baseXmlurl);  
	        try 
	        {  
	                HttpResponse response = client.execute(get);  
	                HttpEntity entity = response.getEntity();  
	                long length = entity.getContentLength();  
	                InputStream is = entity.getContent(); 
	                FileOutputStream fileOutputStream = null;
	                // Progress starts at 50 and the body fills the second half. With a content
	                // length of 4096 read in 1024-byte chunks, each step adds 12.5, truncated by
	                // the int compound assignment: 50, 62, 74, 86, 98.
	                Message msg = new Message();
	                msg.what = NEXT;
	                msg.arg1 = 50;
	                mHandler.sendMessage(msg);
	                int progress = 50;
	                
	                if (is != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	                { 
	                    File file = new File(MANIFESTPATH+xmlfile); 
	                    fileOutputStream = new FileOutputStream(file);  
	                    byte[] buf = new byte[1024];
	                    int ch = -1; 
	                    
	                    while ((ch = is.read(buf)) != -1)  
	                    { 
	                    	fileOutputStream.write(buf, 0, ch); 
	                    	
	                		
	                		Message msg1 = new Message();
	                		msg1.what = NEXT;
	                		progress += 50.0*ch/length;
	                		msg1.arg1 = progress;
		                    mHandler.sendMessage(msg1);
	                    }
	                    fileOutputStream.flush();
	                    fileOutputStream.close();
	                } 

	                // STOP is posted even when the status is not 200 and nothing was written. The
	                // handler then parses whatever file is on disk, and a missing file counts as
	                // an empty page.
	                Message msg1 = new Message();
	                msg1.what = STOP;
	                msg1.obj = xmlfile;
	                mHandler.sendMessage(msg1);
	                
	                downloadSuccess = true;
	        } 
	        catch (Exception e)  
	        { 
	        	// Any exception from the request or the file writing becomes FAIL, which reloads
	        	// the highest page.
	        	Message msg = new Message();
	        	msg.what = FAIL;
                mHandler.sendMessage(msg);
	        }
	}
        
        return downloadSuccess;
	}	  
	
	private boolean isInsideManifestPath(File file)
	{
		try
		{
			// Compares canonical paths, so ".." segments and symbolic links are resolved first.
			// The trailing separator keeps a sibling directory whose name merely starts with the
			// cache name from matching. Any I/O error gives false.
			String base = new File(MANIFESTPATH).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public boolean downloadAdFromServer(String adfile,boolean forceRefresh)
	{
		boolean downloadSuccess = false;
		// Null names and names that resolve outside the cache are refused before any file or
		// network access.
		if (adfile == null || !isInsideManifestPath(new File(MANIFESTPATH+adfile)))
		{
			return false;
		}
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) 
        {
	
        }
        else 
        {		
			File folder = new File(MANIFESTPATH);
			if (!folder.exists()) 
			{
			        folder.mkdirs();
			        if (!folder.exists()) 
					{
						return false;
					}
			}
			else 
			{
				// A cached file is reused without downloading unless forceRefresh is set; reuse
				// still posts ADDOWNLOADED.
				File adFile = new File(MANIFESTPATH+adfile);
				if(adFile.exists())
				{
					
					if(forceRefresh == false)
					{
						Message msg = new Message();
						msg.what = ADDOWNLOADED;
						msg.obj = adfile;
						mHandler.sendMessage(msg);
						return true;
					}
				}
			}
			
			String baseXmlurl = MANIFESTHTTP+adfile;
	        HttpClient client = new DefaultHttpClient(); 
	        HttpGet get = new HttpGet(baseXmlurl);  
	        try 
	        {  
	                HttpResponse response = client.execute(get);  
	                HttpEntity entity = response.getEntity();  
	                InputStream is = entity.getContent(); 
	                FileOutputStream fileOutputStream = null;

	                if (is != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	                { 
	                    File file = new File(MANIFESTPATH+adfile); 
	                    fileOutputStream = new FileOutputStream(file);  
	                    byte[] buf = new byte[1024];
	                    int ch = -1; 
	                    
	                    while ((ch = is.read(buf)) != -1)  
	                    { 
	                    	fileOutputStream.write(buf, 0, ch); 
	                    }
	                    fileOutputStream.flush();
	                    fileOutputStream.close();
	                }  

	                // ADDOWNLOADED is posted after any completed request, even a non-200 one that
	                // wrote nothing; exceptions are swallowed and the method returns false.
	                Message msg = new Message();
	                msg.what = ADDOWNLOADED;
	                msg.obj = adfile;
                    mHandler.sendMessage(msg);
                    
	                downloadSuccess = true;
	        } 
	        catch (Exception e)  
	        { 
	        }
	}
        
        return downloadSuccess;
	}
	
	public boolean downloadfileFromServer(String xmlfile)
	{
		boolean downloadSuccess = false;
		// Prefetch variant: it runs the same checks and download as downloadAdFromServer but posts
		// no messages, and keeps any existing file without checking it.
		if (xmlfile == null || !isInsideManifestPath(new File(MANIFESTPATH+xmlfile)))
		{
			return false;
		}
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) 
        {
	
        }
        else 
        {		
			File folder = new File(MANIFESTPATH);
			if (!folder.exists()) 
			{
			        folder.mkdirs();
			        if (!folder.exists()) 
					{
						return false;
					}
			}
			else 
			{
				File xmlFile = new File(MANIFESTPATH+xmlfile);
				if(xmlFile.exists())
				{	
					return true;
				}
			}
			
			String baseXmlurl = MANIFESTHTTP+xmlfile;
	        HttpClient client = new DefaultHttpClient(); 
	        HttpGet get = new HttpGet(baseXmlurl);  
	        try 
	        {  
	                HttpResponse response = client.execute(get);  
	                HttpEntity entity = response.getEntity();  
	                InputStream is = entity.getContent(); 
	                FileOutputStream fileOutputStream = null;

	                if (is != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	                { 
	                    File file = new File(MANIFESTPATH+xmlfile); 
	                    fileOutputStream = new FileOutputStream(file);  
	                    byte[] buf = new byte[1024];
	                    int ch = -1; 
	                    
	                    while ((ch = is.read(buf)) != -1)  
	                    { 
	                    	fileOutputStream.write(buf, 0, ch); 
	                    }
	                    fileOutputStream.flush();
	                    fileOutputStream.close();
	                }  

	                // true means the request completed, whatever the status code.
	                downloadSuccess = true;
	        } 
	        catch (Exception e)  
	        { 
	        }
	}
        
        return downloadSuccess;
	}
    
}
