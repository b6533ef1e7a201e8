package com.dradario.babymusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dradario.babymusic.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.youmi.android.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import taleserver.TaleServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String[] TITLES = { "一只小猫", "三只熊", "两只老虎" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startTaleServer() throws Exception {
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		for (int i = 0; i < TITLES.length; i++) {
			int frames = 8000 * (i + 1);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), format,
					frames), AudioFileFormat.Type.WAVE, folder.newFile(TITLES[i] + ".wav"));
		}
		server = TaleServer.start(0, folder.getRoot());
		System.setProperty("babymusic.server", "http://localhost:" + server.getAddress().getPort());
		// The host's media stack: every tale plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopTaleServer() {
		server.stop(0);
		System.clearProperty("babymusic.server");
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void disconnectMobile() {
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static MediaPlayer player(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(MainActivity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Starts the app and waits until the first tale plays. */
	private static MainActivity startPlaying() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> TITLES[0].equals(text(activity, R.id.txtTitle)));
		return activity;
	}

	/** Clicks a control and waits until the given tale has started. */
	private static void clickAndWaitFor(MainActivity activity, int id, String title)
			throws InterruptedException {
		activity.findViewById(id).performClick();
		waitFor(() -> title.equals(text(activity, R.id.txtTitle)) && player(activity).isPlaying());
	}

	/** The listed tale at index, as the player's data source. */
	private static DataSource source(MainActivity activity, int index) {
		ListView taleList = (ListView) activity.findViewById(R.id.taleList);
		return DataSource.toDataSource(((Map<?, ?>) taleList.getAdapter().getItem(index)).get("url").toString());
	}

	/** The player was handed the url of the tale at index. */
	private static void assertSource(MainActivity activity, int index) {
		assertEquals(source(activity, index), shadowOf(player(activity)).getDataSource());
	}

	@Test
	public void startShowsMainScreenWithDefaultModeAndAdBanner() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("列表播放", text(activity, R.id.txtPlayMode));
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		View ad = content.getChildAt(content.getChildCount() - 1);
		assertTrue(ad instanceof AdView);
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT,
				((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
	}

	@Test
	public void mobileDataConnectedRemindsOfCharges() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("当前的网络连接模式将会产生一定费用", shadowOf(dialog).getMessage().toString());

		ShadowAlertDialog.reset();
		disconnectMobile();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A device without a mobile radio has no mobile network info at all.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void taleListLoadsAndFirstTalePlays() throws Exception {
		MainActivity activity = startPlaying();
		ListView taleList = (ListView) activity.findViewById(R.id.taleList);
		assertEquals(3, taleList.getCount());
		View row = taleList.getAdapter().getView(1, null, taleList);
		assertEquals("三只熊", ((TextView) row.findViewById(R.id.taleName)).getText().toString());
		assertEquals("00:02", ((TextView) row.findViewById(R.id.taleTimes)).getText().toString());
		assertTrue(player(activity).isPlaying());
		assertSource(activity, 0);
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_image).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.dataLoading).getVisibility());
	}

	@Test
	public void listFailuresToastAndPlayStartsNothing() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("babymusic.server", "http://localhost:" + closed.getLocalPort());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> "初始化数据失败，请稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.dataLoading).getVisibility());
		activity.findViewById(R.id.btnPlay).performClick();
		assertFalse(player(activity).isPlaying());
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));

		shadowOf(connectivity()).setActiveNetworkInfo(null);
		disconnectMobile();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> "网络连接失败，请检查网络设置。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void playPausesAndResumes() throws Exception {
		MainActivity activity = startPlaying();
		activity.findViewById(R.id.btnPlay).performClick();
		assertFalse(player(activity).isPlaying());
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		activity.findViewById(R.id.btnPlay).performClick();
		assertTrue(player(activity).isPlaying());
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
	}

	@Test
	public void nextAndPreviousStepThroughTheList() throws Exception {
		MainActivity activity = startPlaying();
		clickAndWaitFor(activity, R.id.btnNext, TITLES[1]);
		assertSource(activity, 1);
		clickAndWaitFor(activity, R.id.btnPriv, TITLES[0]);
		assertSource(activity, 0);
		// Before the first tale nothing else plays.
		activity.findViewById(R.id.btnPriv).performClick();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TITLES[0], text(activity, R.id.txtTitle));
		assertSource(activity, 0);
		assertControlsBack(activity);
		// Next from before the first tale is the first again; failing to load, it gives the controls back.
		ShadowMediaPlayer.addException(source(activity, 0), new IOException());
		activity.findViewById(R.id.btnNext).performClick();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player(activity).isPlaying());
		assertControlsBack(activity);
	}

	private static void assertControlsBack(MainActivity activity) {
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.dataLoading).getVisibility());
		assertTrue(activity.findViewById(R.id.btnNext).isClickable());
	}

	@Test
	public void pickingFromThePanelPlaysTheTaleAndHidesThePanel() throws Exception {
		MainActivity activity = startPlaying();
		View panel = activity.findViewById(R.id.listview_bg);
		activity.findViewById(R.id.btnChoice).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView taleList = (ListView) activity.findViewById(R.id.taleList);
		taleList.performItemClick(taleList.getAdapter().getView(2, null, taleList), 2, 2);
		waitFor(() -> TITLES[2].equals(text(activity, R.id.txtTitle)));
		assertSource(activity, 2);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void pickedPlayModeIsStoredAndShown() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btnConfig).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择播放模式", shadowOf(dialog).getTitle().toString());
		ListView modes = (ListView) dialog.findViewById(R.id.playmodeList);
		assertEquals(4, modes.getCount());
		modes.performItemClick(modes.getAdapter().getView(3, null, modes), 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(3, activity.getSharedPreferences("com.dradario.babymusic", 0).getInt("play_mode", -1));
		assertEquals("随机播放", text(activity, R.id.txtPlayMode));
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("随机播放", text(restarted, R.id.txtPlayMode));

		activity.findViewById(R.id.btnConfig).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void endOfTaleFollowsStoredMode() throws Exception {
		for (int mode = 0; mode < 4; mode++) {
			RuntimeEnvironment.getApplication().getSharedPreferences("com.dradario.babymusic", 0)
					.edit().putInt("play_mode", mode).commit();
			MainActivity activity = startPlaying();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			if (mode == 0) {
				Thread.sleep(200);
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(player(activity).isPlaying());
			} else {
				String title = mode == 1 ? TITLES[0] : mode == 2 ? TITLES[1] : null;
				waitFor(() -> player(activity).isPlaying()
						&& (title == null || title.equals(text(activity, R.id.txtTitle))));
				if (title != null) {
					assertSource(activity, mode - 1);
				}
			}
		}
	}

	@Test
	public void timerCountsDownToThePickedTime() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		for (int hours = 2; hours >= 0; hours -= 2) {
			activity.findViewById(R.id.btnTimer).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("设置播放停止时间", shadowOf(dialog).getTitle().toString());
			TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
			// Read just before the click, so that the picked minute has not passed by then, and early
			// enough in the minute that the countdown outlasts the wait below.
			while (Calendar.getInstance().get(Calendar.SECOND) >= 57) {
				Thread.sleep(100);
			}
			Calendar now = Calendar.getInstance();
			picker.setCurrentHour((now.get(Calendar.HOUR_OF_DAY) + hours) % 24);
			picker.setCurrentMinute(now.get(Calendar.MINUTE));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Half a second off the beat, so that an earlier countdown left running would tick last.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertFalse(dialog.isShowing());
			// Two hours away shows hh:mm:ss; the second countdown, under a minute, replaced the first.
			String remain = text(activity, R.id.txtTimeRemain);
			assertTrue(remain, remain.matches(hours == 2 ? "0[12]:[0-5]\\d:[0-5]\\d" : "00:[0-5]\\d"));
		}
		// Leaving the screen ends the countdown.
		controller.destroy();
		String remain = text(activity, R.id.txtTimeRemain);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(remain, text(activity, R.id.txtTimeRemain));
	}

	@Test
	public void backKeyPausesPlayback() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(() -> TITLES[0].equals(text(activity, R.id.txtTitle)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(player(activity).isPlaying());
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		// Back finishes the screen, and its destruction releases the player.
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(activity)).getState());
	}
}
