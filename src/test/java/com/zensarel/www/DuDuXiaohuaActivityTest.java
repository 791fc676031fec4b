/*
 * Drives the joke-reader activity under Robolectric and checks its behaviour against pages served
 * from a local folder, with the cache folder and the saved settings wiped before every test. Each
 * test starts the activity, then polls through waitFor, which alternates a real sleep with
 * advancing the main looper so background downloads can finish and post their results. Views are
 * reached by child index from the content root, and taps on the left or right edge of the joke
 * text go back or forward. Settings written before start() choose the page and joke the activity
 * opens on.
 */
package com.zensarel.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, against the content server's stand-in of stubs/ (served from target/stub-www). */
@RunWith(RobolectricTestRunner.class)
public class DuDuXiaohuaActivityTest
{
	/**
	 * Folder the tests plant and inspect cached pages, ads and backgrounds in; setUp deletes it so
	 * each test begins with nothing cached.
	 */
	private static final File CACHE = new File("/mnt/sdcard/.Duduxiaohua");
	/**
	 * Folder the pages are served from; tests add pages here and compare cached file sizes against
	 * the served ones.
	 */
	private static final File SERVED = new File("target/stub-www/Duduxiaohua");
	/**
	 * Expected joke texts for pages 1 and 2 in order, each a title and a body joined by a newline.
	 */
	private static final String[] PAGE1 = {"迟到\n老师：你怎么又迟到了？学生：路上有块牌子写着“学校前方，慢行”。",
			"减肥\n我每天都在减肥，只是体重不知道。", "问路\n请问去火车站怎么走？跟着火车走就行。"};
	private static final String[] PAGE2 = {"早起\n闹钟响了三次，我也配合它睡了三次。", "存钱\n我的存钱计划很成功：钱都存在了别人那里。"};

	@Before
	public void setUp()
	{
		// Mounted storage is the default for every test; the one test that must load nothing
		// switches it to removed afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(CACHE);
		// commit is synchronous, so the cleared settings are in place before the activity reads
		// them.
		settings().edit().clear().commit();
	}

	/**
	 * Deletes depth first, because a folder can only be deleted once empty; listFiles gives null
	 * for a plain or missing file, which ends the recursion.
	 */
	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}

	private static void write(File file, String text) throws IOException
	{
		// Creates parent folders so a test can plant a file in a folder that setUp has just
		// deleted.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static SharedPreferences settings()
	{
		// Tests seed the CURRENT_PAGE, CURRENT_INDEX and MAX_PAGE keys here before start() to
		// choose where the activity opens.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_Infos", Context.MODE_PRIVATE);
	}

	private static DuDuXiaohuaActivity start()
	{
		// setup runs create, start and resume, so the views are built and loading has begun when
		// this returns.
		return Robolectric.buildActivity(DuDuXiaohuaActivity.class).setup().get();
	}

	/** The activity's views as it builds them: 0 the joke text, 1 the progress bar, 2 the bottom row. */
	private static View view(Activity activity, int... path)
	{
		// Each index picks a child of the current view; for example the path 0, 2, 1 goes root
		// layout, then bottom row, then its second view.
		View view = activity.findViewById(android.R.id.content);
		for (int index : path)
		{
			view = ((ViewGroup) view).getChildAt(index);
		}
		return view;
	}

	private static String shown(Activity activity)
	{
		return ((TextView) view(activity, 0, 0)).getText().toString();
	}

	/** Lets the activity's threads work for a tenth of a second and the main looper run what they sent. */
	private static void step() throws InterruptedException
	{
		// The real sleep gives worker threads time to run; idleFor then runs the messages they
		// posted and any delayed ones due within the same 100 ms.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 150 steps, about 15 seconds, stopping as soon as the condition holds; the final
		// assert fails the test if it never did.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
		{
			step();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void waitForPage(Activity activity, int page, String joke) throws InterruptedException
	{
		// Both must hold at once: the title's fixed prefix followed by the page number, and the
		// shown text; for example page 2 with PAGE2[0].
		waitFor(() -> activity.getTitle().toString().equals("笑话分享2012：" + page) && shown(activity).equals(joke));
	}

	private static void tap(Activity activity, boolean right)
	{
		// One pixel in from the right edge means forward and one pixel from the left edge means
		// back; y stays at 10.
		int x = right ? activity.getResources().getDisplayMetrics().widthPixels - 1 : 1;
		// Only ACTION_DOWN is sent, so these taps rely on the joke view reacting on touch down.
		view(activity, 0, 0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
	}

	private static void assertTheBannerOpens(Activity activity, String url)
	{
		// Clicks the second view in the bottom row and expects a view intent carrying the given
		// address.
		view(activity, 0, 2, 1).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void startShowsTheFirstJokeOfPageOne() throws Exception
	{
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, PAGE1[0]);
		// Once a page is shown the progress bar is gone.
		assertEquals(View.GONE, view(activity, 0, 1).getVisibility());
	}

	@Test
	public void browseWalksIntoTheNextPageAndBack() throws Exception
	{
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, PAGE1[0]);
		// Two taps within loaded page 1 change the joke at once, with no wait; the third tap
		// crosses to page 2 and must wait for a load.
		tap(activity, true);
		tap(activity, true);
		assertEquals(PAGE1[2], shown(activity));
		tap(activity, true);
		waitForPage(activity, 2, PAGE2[0]);
		tap(activity, false);
		waitForPage(activity, 1, PAGE1[2]);
	}

	@Test
	public void beforePageOneComesTheNewestPagesLastJoke() throws Exception
	{
		// With MAX_PAGE at 2, going back from page 1 wraps to page 2's last joke.
		settings().edit().putInt("MAX_PAGE", 2).commit();
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, PAGE1[0]);
		tap(activity, false);
		waitForPage(activity, 2, PAGE2[1]);
	}

	@Test
	public void aMissingPageLeadsToTheNewestPage() throws Exception
	{
		// Page 3 is not served, so forward from page 2's last joke falls back to page 2's first
		// joke and no page 3 file is left in the cache.
		settings().edit().putInt("CURRENT_PAGE", 2).putInt("CURRENT_INDEX", 1).putInt("MAX_PAGE", 2).commit();
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 2, PAGE2[1]);
		tap(activity, true);
		waitForPage(activity, 2, PAGE2[0]);
		assertFalse(new File(CACHE, "xiaohua_3.xml").exists());
	}

	@Test
	public void anEmptyPageLeadsToTheNewestPageWithoutAFailure() throws Exception
	{
		// An empty served page 9 must lead to page 1 with no toast at all.
		write(new File(SERVED, "xiaohua_9.xml"), "");
		settings().edit().putInt("CURRENT_PAGE", 9).commit();
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, PAGE1[0]);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageChangePrefetchesItsNeighboursAndDeletesFarPages() throws Exception
	{
		// Page 6 must survive while page 2 is shown but be gone after the move to page 1, and page
		// 2, deleted by hand, must be downloaded again to its full served size.
		settings().edit().putInt("CURRENT_PAGE", 2).putInt("MAX_PAGE", 7).commit();
		File far = new File(CACHE, "xiaohua_6.xml");
		File next = new File(CACHE, "xiaohua_2.xml");
		write(far, "<Xiaohua/>");
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 2, PAGE2[0]);
		assertTrue(far.exists());
		next.delete();
		tap(activity, false);
		waitForPage(activity, 1, PAGE1[2]);
		waitFor(() -> next.length() == new File(SERVED, "xiaohua_2.xml").length() && !far.exists());
	}

	@Test
	public void aFailedDownloadToastsAndTriesTheNewestPage() throws Exception
	{
		// A folder where cached page 5 would be written makes the download fail although the
		// server has the page, so the failure toast appears before page 1 is shown.
		write(new File(SERVED, "xiaohua_5.xml"), "<Xiaohua><Content title=\"五\" text=\"页\"/></Xiaohua>");
		new File(CACHE, "xiaohua_5.xml").mkdirs();
		settings().edit().putInt("CURRENT_PAGE", 5).commit();
		DuDuXiaohuaActivity activity = start();
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		waitForPage(activity, 1, PAGE1[0]);
	}

	@Test
	public void aValidCachedPageIsShownWithoutTheServer() throws Exception
	{
		// A readable cached page 1 is shown instead of the served one.
		write(new File(CACHE, "xiaohua_1.xml"), "<Xiaohua><Content title=\"缓存\" text=\"本地\"/></Xiaohua>");
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, "缓存\n本地");
	}

	@Test
	public void theSmsButtonSharesTheJokeShown() throws Exception
	{
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 1, PAGE1[0]);
		view(activity, 0, 2, 0).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// An smsto address without a number leaves the recipient open, while the joke itself goes
		// in sms_body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(PAGE1[0], sms.getStringExtra("sms_body"));
	}

	@Test
	public void beforeAPageLoadsSmsDoesNothingAndTheBannerGoesToTheShop()
	{
		// With storage removed nothing loads, so the sms button has no joke and starts nothing,
		// and the banner opens its default address.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DuDuXiaohuaActivity activity = start();
		view(activity, 0, 2, 0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTheBannerOpens(activity, "http://shop.example/");
	}

	@Test
	public void aPagesAdIsFetchedAndItsUrlOpensOnAClick() throws Exception
	{
		settings().edit().putInt("CURRENT_PAGE", 2).commit();
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 2, PAGE2[0]);
		// The ad name carries the page number; matching the served size shows the download
		// finished before the click.
		File ad = new File(CACHE, "Duduxiaohua_advertize_page2.jpg");
		waitFor(() -> ad.length() == new File(SERVED, ad.getName()).length());
		assertTheBannerOpens(activity, "http://shop.example/page2");
	}

	@Test
	public void anAdOutsideTheCacheFolderIsNotFetched() throws Exception
	{
		// A relative ad path that climbs out of the cache folder must not produce a file next to
		// that folder.
		File outside = new File(CACHE.getParent(), "outside.jpg");
		outside.delete();
		write(new File(SERVED, "xiaohua_8.xml"), "<Xiaohua><Adfile>../outside.jpg</Adfile><Content title=\"外\" text=\"面\"/></Xiaohua>");
		settings().edit().putInt("CURRENT_PAGE", 8).putInt("MAX_PAGE", 8).commit();
		DuDuXiaohuaActivity activity = start();
		waitForPage(activity, 8, "外\n面");
		// Ten more steps give any ad download started for this page time to run before checking
		// nothing was written.
		for (int i = 0; i < 10; i++)
		{
			step();
		}
		assertFalse(outside.exists());
	}

	@Test
	public void theFirstBackgroundShowsBehindTheJokeAtHalfOpacity() throws Exception
	{
		DuDuXiaohuaActivity activity = start();
		View joke = view(activity, 0, 0);
		waitFor(() -> joke.getBackground() instanceof BitmapDrawable);
		// 128 of a 255 maximum is the half opacity the test name refers to.
		assertEquals(128, ((BitmapDrawable) joke.getBackground()).getAlpha());
		assertTrue(new File(CACHE, "DuduBackGround/background_0.jpg").exists());
	}

	@Test
	public void aDestroyedActivityStopsBlinking() throws Exception
	{
		ActivityController<DuDuXiaohuaActivity> controller = Robolectric.buildActivity(DuDuXiaohuaActivity.class).setup();
		View sms = view(controller.get(), 0, 2, 0);
		// One step lets pending work settle after destroy; twelve more, about 1.2 seconds, must
		// leave the sms button's background unchanged.
		controller.pause().stop().destroy();
		step();
		Drawable shown = sms.getBackground();
		for (int i = 0; i < 12; i++)
		{
			step();
		}
		assertSame(shown, sms.getBackground());
	}

	@Test
	public void aSecondStartResumesWhereTheFirstStopped() throws Exception
	{
		// Three forward taps reach page 2, a fourth leaves it on page 2's second joke, and a fresh
		// activity must open exactly there.
		DuDuXiaohuaActivity first = start();
		waitForPage(first, 1, PAGE1[0]);
		tap(first, true);
		tap(first, true);
		tap(first, true);
		waitForPage(first, 2, PAGE2[0]);
		tap(first, true);
		DuDuXiaohuaActivity second = start();
		waitForPage(second, 2, PAGE2[1]);
	}
}
