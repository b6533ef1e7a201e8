/*
 * Single screen of an audio player that loads a list of tracks in the background, shows it in a
 * sliding panel and plays the chosen entry from its URL with one MediaPlayer. onCreate wires the
 * views, a stop-time dialog, a play-mode dialog whose choice is saved to shared preferences, and
 * the transport buttons, then starts GetTalesTask, which plays the first entry once a list is set.
 * Every track change goes through playMusic, which disables the buttons and loads on a worker
 * thread, while mHandler restores them on the UI thread. The completion listener reads the saved
 * mode each time to pick the next index, and the countdown timer ends the whole process at the
 * chosen time.
 */
package com.dradario.babymusic.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dradario.babymusic.R;
import com.dradario.babymusic.data.DataHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class MainActivity extends Activity {
	/**
	 * True means the next showTaleList call slides the list in; each call flips it, so the choice
	 * button and list clicks share one toggle.
	 */
	private boolean showFlag = true;

	private MediaPlayer mediaPlayer;
	Animation mShowAction, mHiddenAction;

	static {
		/*
		 * 初始化sdk
		 */
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The ad view is added over the inflated layout, full width at the bottom, rather than
		// being part of main.
		AdView adView = new AdView(this);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		addContentView(adView, layout);

		// 用户提醒
		remindUser();

		mMenu = (LinearLayout) findViewById(R.id.listview_bg);
		dataLoadingBar = (ProgressBar) findViewById(R.id.dataLoading);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTimeRemain = (TextView) findViewById(R.id.txtTimeRemain);
		coverImage = (ImageView) findViewById(R.id.cover_image);

		SharedPreferences settings = getSharedPreferences(
				"com.dradario.babymusic", MODE_PRIVATE);
		// The stored value is a row index into getPlaymodeData, and 2 is used when nothing has
		// been saved yet, so the label shows the third mode on first launch.
		int playMode = settings.getInt("play_mode", 2);
		final TextView txtPlayMode = (TextView) findViewById(R.id.txtPlayMode);
		txtPlayMode.setText(getPlaymodeData().get(playMode).get("ModeName")
				.toString());

		// 定时器
		final View timerView = View.inflate(this, R.layout.timer, null);
		final TimePicker timePicker = (TimePicker) timerView
				.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		final AlertDialog timerDialog = new AlertDialog.Builder(this).create();
		timerDialog.setTitle("设置播放停止时间");
		timerDialog.setView(timerView);
		timerDialog.setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The picked hour and minute go on today's date with seconds at 59, and a day is
				// added if that moment has passed. E.g. at 22:30, picking 07:00 gives tomorrow
				// 07:00:59, about 8 h 30 min 59 s ahead.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				cal.set(Calendar.SECOND, 59);
				if (cal.getTimeInMillis() < System.currentTimeMillis()) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Any running countdown is cancelled first, so only the newest stop time can end
				// the app.
				if (count[0] != null) {
					count[0].cancel();
				}
				// The countdown length is the target minus now, with a tick each second to refresh
				// txtTimeRemain.
				count[0] = new MyCount(
						cal.getTimeInMillis() - System.currentTimeMillis(), 1000);
				count[0].start();
				timerDialog.cancel();
			}
		});
		timerDialog.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				timerDialog.cancel();
			}
		});
		ImageButton btnTimer = (ImageButton) findViewById(R.id.btnTimer);
		btnTimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				timerDialog.show();
			}
		});

		// 程序设置
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View configView = factory.inflate(R.layout.config, null);
		ListView playmodeList = (ListView) configView
				.findViewById(R.id.playmodeList);
		SimpleAdapter playmodeListAdapter = new SimpleAdapter(this,
				getPlaymodeData(), R.layout.list_item, new String[] {
						"ModeImg", "ModeName" }, new int[] { R.id.modeImg,
						R.id.modeName });
		playmodeList.setAdapter(playmodeListAdapter);
		final AlertDialog configDialog = new AlertDialog.Builder(this).create();
		configDialog.setView(configView);
		configDialog.setTitle("选择播放模式");
		configDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				configDialog.cancel();
			}
		});
		ImageButton btnConfig = (ImageButton) findViewById(R.id.btnConfig);
		btnConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				configDialog.show();
			}
		});
		playmodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				SharedPreferences settings = getSharedPreferences(
						"com.dradario.babymusic", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The clicked position is saved as is, so the row order of getPlaymodeData defines
				// what each stored mode means to the completion listener.
				editor.putInt("play_mode", position);
				editor.commit();
				// The label is copied from the clicked row's own text view rather than looked up
				// again.
				txtPlayMode.setText(((TextView) view
						.findViewById(R.id.modeName)).getText());
				configDialog.cancel();
			}
		});

		// 动画效果
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1, Animation.RELATIVE_TO_PARENT, 0.0f);
		// mShowAction moves from one parent height above down to the normal place; mHiddenAction
		// moves from the normal place up by the view's own height. Both take 800 ms.
		mShowAction.setDuration(800);
		mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1);
		mHiddenAction.setDuration(800);

		// 媒体播放器
		mediaPlayer = new MediaPlayer();
		// Playback goes to the music stream, so the device's media volume controls it.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						SharedPreferences settings = getSharedPreferences(
								"com.dradario.babymusic", MODE_PRIVATE);
						// The mode is read again on every completion, so a change in the dialog
						// applies at the next track end. Mode 0 falls to default and stops. In
						// mode 2, stepping past the last entry fails playMusic's range check, so
						// list play stops after the last track.
						int playMode = settings.getInt("play_mode", 2);
						switch (playMode) {
						case 1:
							playMusic(playIndex);
							break;
						case 2:
							playMusic(playIndex + 1);
							break;
						case 3:
							Random random = new Random();
							// Any index may come up, including the track that just ended.
							playMusic(random.nextInt(taleList.getCount()));
							break;
						default:
							break;
						}
					}
				});

		// 故事列表
		taleList = (ListView) findViewById(R.id.taleList);
		taleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Playing a row also hides the panel, because showFlag is false while it is
					// shown.
					playMusic(position);
					showTaleList(showFlag);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton btnChoice = (ImageButton) findViewById(R.id.btnChoice);
		btnChoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showTaleList(showFlag);
			}
		});

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					btnPlay.setImageResource(R.drawable.btn_play);
				} else {
					// Start is tried only once a list has entries, so the player is never started
					// before any source was set.
					if (taleList.getCount() > 0) {
						mediaPlayer.start();
						btnPlay.setImageResource(R.drawable.btn_pause);
					}
				}
			}
		});
		btnPriv = (ImageButton) findViewById(R.id.btnPriv);
		btnPriv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// On the first track this passes -1, which playMusic rejects and only restores the
				// controls; playIndex still becomes -1, so Next then goes to 0.
				playMusic(playIndex - 1);
			}
		});
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				playMusic(playIndex + 1);
			}
		});

		// 初始化音乐列表
		GetTalesTask getTalesTask = new GetTalesTask();
		// The argument is ignored by doInBackground.
		getTalesTask.execute("");
	}

	/**
	 * prepare() blocks while the URL is fetched, so it runs off the UI thread and reports back
	 * through mHandler with what 10, or 11 when no track started. The controls stay unclickable
	 * until one of them arrives.
	 */
	private void playMusic(final int index) {
		// playIndex is stored before the range check, so it may hold -1 or the list size after a
		// step past either end.
		playIndex = index;
		dataLoadingBar.setVisibility(View.VISIBLE);
		btnPlay.setClickable(false);
		btnNext.setClickable(false);
		btnPriv.setClickable(false);
		new Thread() {
			public void run() {
				// Indexes outside the adapter start nothing, so stepping past either end of the
				// list plays no track but gives the controls back.
				if (index >= 0
						&& index < taleList.getAdapter().getCount()) {
					// One load at a time: another click or a track's end waits for it.
					synchronized (mediaPlayer) {
						try {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> tale = (HashMap<String, Object>) taleList
									.getAdapter().getItem(index);

							// Stop and reset return the player to its idle state, which
							// setDataSource needs before a new URL can be set.
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							// Reset the media player
							mediaPlayer.reset();
							mediaPlayer.setDataSource(tale.get("url").toString());
							mediaPlayer.prepare();
							mediaPlayer.start();

							// The title travels in a Bundle because the text view may only be
							// changed on the UI thread, where mHandler runs.
							Message message = mHandler.obtainMessage();
							Bundle data = new Bundle();
							data.putString("title", tale.get("title").toString());
							message.setData(data);
							message.what = 10;
							mHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(11);
						}
					}
				} else {
					mHandler.sendEmptyMessage(11);
				}
			}
		}.start();
	}

	/**
	 * A true flag slides the panel in from above and leaves it VISIBLE; false slides it up and
	 * leaves it GONE. Callers pass showFlag, and the flip at the end makes each call the opposite
	 * of the last.
	 */
	private void showTaleList(boolean flag) {
		if (flag == true) {
			mMenu.setVisibility(View.GONE);
			mMenu.startAnimation(mShowAction);
			mMenu.setVisibility(View.VISIBLE);
		} else {
			mMenu.setVisibility(View.VISIBLE);
			mMenu.startAnimation(mHiddenAction);
			mMenu.setVisibility(View.GONE);
		}
		showFlag = !showFlag;
	}

	/**
	 * Builds four new rows on each call, so the dialog adapter and the onCreate label lookup never
	 * share maps. ModeImg holds drawable ids that SimpleAdapter binds to the image views.
	 */
	public static List<HashMap<String, Object>> getPlaymodeData() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ModeImg", R.drawable.single);
		map.put("ModeName", "单曲播放");
		data.add(map);
		map = new HashMap<String, Object>();
		map.put("ModeImg", R.drawable.repeat);
		map.put("ModeName", "单曲循环");
		data.add(map);
		map = new HashMap<String, Object>();
		map.put("ModeImg", R.drawable.order);
		map.put("ModeName", "列表播放");
		data.add(map);
		map = new HashMap<String, Object>();
		map.put("ModeImg", R.drawable.random);
		map.put("ModeName", "随机播放");
		data.add(map);
		return data;
	}

	public boolean networkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null result means there is no active network, which counts as unavailable here.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	private void remindUser() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile network info.
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		// The warning appears only when the mobile connection is CONNECTED at start; other network
		// types are not checked.
		if (mobileInfo != null
				&& mobileInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
			new AlertDialog.Builder(this).setTitle("请注意")
					.setMessage("当前的网络连接模式将会产生一定费用")
					.setPositiveButton("知道了！", null).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pauses playback and resets the button icon before the default handling runs; true
		// is returned whatever the super call reports.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				btnPlay.setImageResource(R.drawable.btn_play);
			}
		}
		super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled so onFinish cannot fire after the activity is gone; the player is
		// released and must not be used afterwards.
		if (count[0] != null) {
			count[0].cancel();
		}
		mediaPlayer.release();
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// E.g. 3,725,000 ms gives 3725 s, so 62 minutes, hour 1, second 5, and minute 62 % 60
			// = 2, shown as "01:02:05". Under an hour the hour part is left out, as in "59:59".
			int second = (int) millisUntilFinished / 1000;
			int minute = second / 60;
			int hour = minute / 60;
			second = second % 60;
			if (minute >= 60) {
				minute = minute % 60;
			}
			txtTimeRemain.setText((hour > 0 ? (hour < 10 ? "0" : "") + hour
					+ ":" : "")
					+ (minute < 10 ? "0" : "")
					+ minute
					+ ":"
					+ (second < 10 ? "0" : "") + second);
		}

		@Override
		public void onFinish() {
			// Ends the app at the chosen time by finishing the activity and then killing its own
			// process, which also stops playback.
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.restartPackage(getPackageName());
			MainActivity.this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	class GetTalesTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			// Codes for onPostExecute: the adapter's row count when tales were loaded, -1 for an
			// empty list, -2 when no network is available.
			Integer result = 0;
			if (networkAvailable()) {
				List<HashMap<String, Object>> list = DataHandle
						.getTaleListData();
				if (list.size() != 0) {
					// Each row map is bound by its title, url and time keys, and playMusic later
					// reads title and url from the same maps through the adapter.
					final SimpleAdapter taleListAdapter = new SimpleAdapter(
							MainActivity.this, list, R.layout.talelist_item,
							new String[] { "title", "url", "time" }, new int[] {
									R.id.taleName, R.id.taleUrl,
									R.id.taleTimes });
					// The adapter is built on the worker thread, but setting it on the list view
					// must happen on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							taleList.setAdapter(taleListAdapter);
						}
					});
					result = taleListAdapter.getCount();
				} else {
					result = -1;
				}
			} else {
				result = -2;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the loading bar stays up until mHandler hides it after the first track
			// loads; on every other result it is hidden here. A result of 0 shows no toast.
			if (result > 0) {
				playMusic(0);
				coverImage.setVisibility(View.VISIBLE);
			} else {
				if (result == -1) {
					Toast.makeText(MainActivity.this, "初始化数据失败，请稍后重试。",
							Toast.LENGTH_SHORT).show();
				} else if (result == -2) {
					Toast.makeText(MainActivity.this, "网络连接失败，请检查网络设置。",
							Toast.LENGTH_SHORT).show();
				}
				dataLoadingBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	// A one-element array lets the dialog listener replace the timer; onDestroy cancels it.
	private final MyCount[] count = new MyCount[1];
	/**
	 * Index last passed to playMusic; it is not clamped to the list range.
	 */
	private int playIndex;
	private TextView txtTitle;
	private TextView txtTimeRemain;
	private ListView taleList;
	private ImageView coverImage;
	private LinearLayout mMenu;
	private ImageButton btnPlay;
	private ImageButton btnNext;
	private ImageButton btnPriv;
	private ProgressBar dataLoadingBar;

	/**
	 * Message what 10 means a track has started and carries the title; 11 means none did. Both
	 * re-enable the controls.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				Bundle data = msg.getData();
				txtTitle.setText(data.getString("title"));
				btnPlay.setImageResource(R.drawable.btn_pause);
			}
			if (msg.what == 10 || msg.what == 11) {
				dataLoadingBar.setVisibility(View.INVISIBLE);
				btnPlay.setClickable(true);
				btnNext.setClickable(true);
				btnPriv.setClickable(true);
			}
		}
	};
}
