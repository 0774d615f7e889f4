/*
 * Screen that controls music playback through the bound MyCallService and shows the current song,
 * its artist, album art and progress. onCreate and onResume point the shared static
 * DataRespReceiver at this activity, start the service and bind it. Once the service connects,
 * prepSet either restores the last playlist, index and repeat state from shared preferences or
 * loads the playlist named in the launching intent and plays its first song. The buttons call
 * service methods or playSong, and the service reports back through onReceiveResult with codes
 * that update the play button, seek bar and labels, or call onCompletion to pick the next track.
 * onPause saves the repeat state, playlist id and paused position so that a later resumeSong can
 * show them again.
 */
package com.symeren.apps.songwaker;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayerActivity extends AppCompatActivity implements
		SeekBar.OnSeekBarChangeListener, DataRespReceiver.Receiver  {
	/**
	 * Static, so one receiver object is kept across activity instances; each instance re-targets
	 * it with setReceiver(this), and onPause clears the target with setReceiver(null).
	 */
	private static DataRespReceiver mReceiver;
	private ClassUtils cls;
	private ImageButton btnPlay;
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnNext;
	private ImageButton btnPrevious;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private SeekBar songProgressBar;
	private TextView songTitleLabel;
	private TextView songAuthorLabel;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private ImageView songImg;
	/**
	 * Position in songsList of the song on screen; playSong stores it under "_lsindex_", which
	 * prepSet reads back when restoring.
	 */
	private int currentSongIndex = 0;
	private boolean isShuffle = false;
	private boolean isRepeat = false;
	/**
	 * Playlist id whose songs fill songsList; -1 makes loadSongList read every song in the table.
	 */
	private int plyId;
	private AdView mNatBanAd;
	private ArrayList<SongModel> songsList = new ArrayList<>();
	private MyCallService myCallService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; myCallService is null
	 * before the first connection, so most service calls check this flag first.
	 */
	private boolean mBound = false;
	/**
	 * Repeat mode: -1 or 0 means off, 1 repeats the whole list, 2 repeats the current song. Being
	 * static, it keeps its value across activity instances in the same process.
	 */
	private static int repeatState = -1;
	Intent myCalServiceIntent;

	private Handler mHandler = new Handler();

	/**
	 * Called when the activity is first created.
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		mNatBanAd = findViewById(R.id.adView);
		requestNewBanner();
		if(mReceiver == null){
			mReceiver = new DataRespReceiver(null);
		}
		mReceiver.setReceiver(MusicPlayerActivity.this);
		myCalServiceIntent = new Intent(MusicPlayerActivity.this,
				MyCallService.class);
		// The receiver travels in the intent so the service can send result codes back to
		// onReceiveResult.
		myCalServiceIntent.putExtra("com.sngwaker.action.RECEIVER", mReceiver);
		// Starting the service before binding keeps it running after onStop unbinds, so playback
		// can go on while this screen is hidden.
		startService(myCalServiceIntent);
		if (!mBound) {
			bindService(myCalServiceIntent, mConn, Context.BIND_AUTO_CREATE);
		}
		btnPlay = findViewById(R.id.btnPlay);
		btnForward = findViewById(R.id.btnForward);
		btnBackward = findViewById(R.id.btnBackward);
		btnNext = findViewById(R.id.btnNext);
		btnPrevious = findViewById(R.id.btnPrevious);
		btnRepeat = findViewById(R.id.btnRepeat);
		btnShuffle = findViewById(R.id.btnShuffle);
		songProgressBar = findViewById(R.id.songProgressBar);
		songTitleLabel = findViewById(R.id.songTitle);
		songAuthorLabel = findViewById(R.id.songAuthor);
		songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
		songImg = findViewById(R.id.songImg);
		cls = ClassUtils.getInstance(MusicPlayerActivity.this);
		// Listeners
		songProgressBar.setOnSeekBarChangeListener(this);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// check for already playing
					if(mBound && myCallService.isPlaying()){ 
						myCallService.pause();
						cls.saveIntSharedPref("_lsdurpntmp_", songProgressBar.getProgress());
					}
					else{ 
						// Resume song
						if(mBound)
							myCallService.resume();
					}
				} catch (IllegalStateException e){
					cls.showLog("btnPlay Button:  "+e.toString());
					// If the service is in a state where isPlaying, pause or resume throws, the
					// current song is started over from the beginning.
					playSong(currentSongIndex);
				}
			}
		});
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mBound)
					myCallService.forw();
			}
		});

		btnBackward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(mBound)
					myCallService.rew();   
			}
		});

		/**
		 * Button Click event for Play Next button Increments the index of song
		 * list and plays next song
		 * */

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{ 
					// check if next song is there or not
					if(isShuffle){ 
						shuffleSongs();
					}else{
						// play next song
						if(currentSongIndex < (songsList.size() - 1)){
							playSong(currentSongIndex + 1);
						}
						else{
							// play first song
							playSong(0);
							currentSongIndex = 0;
						}
					}
				} catch( Exception e){ 
					ClassUtils.showLogger(e);
				}            

			}
		}); 

		/**
		 * Button Click event for Play Previous button Decrements the index of
		 * song list and plays previous song
		 * */
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					if(isShuffle){ 
						shuffleSongs();
					}else{
						// Wraps around at the start: at index 0, Previous plays the last song, for
						// example index 4 of 5.
						if(currentSongIndex > 0){
							playSong(currentSongIndex - 1);
						}else{
							// play last song
							playSong(songsList.size() - 1);
							currentSongIndex = songsList.size() - 1;
						}
					} 
				} catch( Exception e){ 
					ClassUtils.showLogger(e);
				}    
			}
		});
		btnRepeat.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				try{
					// Cycles the mode -1/0 → 1 (repeat all) → 2 (repeat one) → 0 (off). The
					// non-short-circuit | evaluates both comparisons but gives the same result as
					// ||.
					if(repeatState == -1 | repeatState == 0){ 
						isRepeat = true;
						repeatState = 1;
						Toast.makeText(getApplicationContext(), "Repeat is ON",
								Toast.LENGTH_SHORT).show();
						// make repeat to all
						btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
					}else if(repeatState == 1){ 
						isRepeat = true;
						repeatState = 2;
						Toast.makeText(getApplicationContext(), "Repeat One is ON",
								Toast.LENGTH_SHORT).show();
						// make repeat to one
						btnRepeat.setImageResource(R.drawable.img_btn_repeat_one_pressed);

					}else{
						// make repeat to false
						repeatState = 0;
						isRepeat = false;
						Toast.makeText(getApplicationContext(), "Repeat is OFF",
								Toast.LENGTH_SHORT).show();
						btnRepeat.setImageResource(R.drawable.btn_repeat);
					}
				} catch( Exception e){ 
					ClassUtils.showLogger(e);
				}   
			}
		});
		/**
		 * Button Click event for Shuffle button Will enable shuffle play of the
		 * song
		 * */
		btnShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					if(isShuffle){
						// make shuffle to false
						isShuffle = false;
						Toast.makeText(getApplicationContext(), "Shuffle is OFF",
								Toast.LENGTH_SHORT).show();
						btnShuffle.setImageResource(R.drawable.btn_shuffle);
					}else{
						// make shuffle to true
						isShuffle = true;
						Toast.makeText(getApplicationContext(), "Shuffle is ON",
								Toast.LENGTH_SHORT).show();
						btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
					} 
				} catch( Exception e){ 
					ClassUtils.showLogger(e);
				}   
			}
		});   

	}

	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyCallService.ServiceBinder binder = (MyCallService.ServiceBinder)service;
			myCallService = binder.getService();
			mBound = true;
			ClassUtils.showLogger("mConn Connected");
			// prepSet needs a live myCallService, so it runs only here, after the binder has been
			// received.
			prepSet();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			ClassUtils.showLogger("mConn Disconnected");
		}
	};
	private void prepSet(){
		int i = this.getIntent().getIntExtra("_plid_", -1);
		// With no playlist id in the intent, or with the id of the playlist the service is already
		// on, the previous session is restored without restarting playback; otherwise the
		// requested playlist is loaded and started at its first song.
		if (i == -1 || myCallService.isCurPlyID(i)) {
			// Resume song
			plyId = cls.getSharedPref().getInt("_lsplyid_", -1);
			songsList.clear();
			songsList.addAll(loadSongList(plyId));
			if (mBound)
				myCallService.setPlayId(plyId);
			currentSongIndex = cls.getSharedPref().getInt("_lsindex_",0);
			isRepeat = cls.getSharedPref().getBoolean("isSongRepeat",false);
			// The saved repeat mode is used only if repeat was on when the activity was last
			// paused; otherwise the mode is forced to off.
			if(isRepeat)
				repeatState = cls.getSharedPref().getInt("isSongRepeatState",-1);
			else
				repeatState = 0;
			isShuffle = cls.getSharedPref().getBoolean("isShuffled", false);
			try{
				resumeSong(currentSongIndex);
			}catch(Exception e){
				resumeSong(currentSongIndex);
			} 
		}else{
			songsList.clear();
			isRepeat = this.getIntent().getBooleanExtra(
					"isSongRepeat", false);
			if(isRepeat)
				repeatState = 1;
			else
				repeatState = 0;
			try{
				plyId = this.getIntent().getIntExtra("_plid_", -1);
			}catch(NumberFormatException ne){
				plyId = -1;
			}
			songsList.addAll(loadSongList(plyId));
			playSong(0);
			if (mBound)
				myCallService.setPlayId(plyId);
		}
		if(repeatState == 1)
			btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
		if(repeatState == 2)
			btnRepeat.setImageResource(R.drawable.img_btn_repeat_one_pressed);
		// The shuffle flag is finally taken from the intent in both branches, overriding the
		// preference value read in the restore branch.
		isShuffle =  this.getIntent().getBooleanExtra("isShuffled", false);
		if(isShuffle){ 
			btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
		}  
	}
	private void requestNewBanner() {
		AdRequest adRequest;
		// Any failure while building or loading the banner request is ignored, so the player works
		// without an ad.
		try {
			adRequest = new AdRequest.Builder().build();
			mNatBanAd.loadAd(adRequest);
		} catch (Exception e) {
		}
	}

	/**
	 * Receiving song index from playlist view
	 * and play the song
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 100 carries the chosen position in the "songIndex" extra, and that song
		// is played at once.
		if(resultCode == 100){
			currentSongIndex = data.getExtras().getInt("songIndex");
			// play selected song
			playSong(currentSongIndex);
		}
	}
	/**
	 * Preferences are written before super.onPause so that prepSet and resumeSong can rebuild this
	 * state in a later instance.
	 */
	@Override
	protected void onPause() {
		cls.saveBoolSharedPref("isSongRepeat", isRepeat);
		cls.saveIntSharedPref("isSongRepeatState", repeatState);
		cls.saveIntSharedPref("_lsplyid_", plyId); 
		if (mBound) {
			// Position and time labels are saved only while paused; during playback the service
			// keeps sending them through UPDATE_SEEKBAR.
			if (!myCallService.isPlaying()) { 
				cls.saveIntSharedPref("_lsdurpnt_",
						songProgressBar.getProgress()); 
				cls.saveStrSharedPref("_lsdurcurlabel_",
						songCurrentDurationLabel.getText().toString());
				cls.saveStrSharedPref("_lsdurlabel_",
						songTotalDurationLabel.getText().toString()); 
			}
		}
		if (mReceiver != null)
			mReceiver.setReceiver(null);
		mNatBanAd.pause();
		super.onPause();
	}
	/**
	 * Repeats the registration done in onCreate, so the receiver is re-targeted after onPause and
	 * the service is bound again after onStop has unbound it.
	 */
	@Override
	protected void onResume() { 
		super.onResume(); 
		if(mReceiver == null){
			mReceiver = new DataRespReceiver(null);
		}
		mReceiver.setReceiver(MusicPlayerActivity.this);
		myCalServiceIntent = new Intent(MusicPlayerActivity.this,
				MyCallService.class);
		myCalServiceIntent.putExtra("com.sngwaker.action.RECEIVER", mReceiver);
		startService(myCalServiceIntent);
		if (!mBound) {
			bindService(myCalServiceIntent, mConn, Context.BIND_AUTO_CREATE);
		}
		mNatBanAd.resume();
	}


	/**
	 * Function to play a song
	 * @param songIndex - index of song
	 * */
	public void playSong(int songIndex){
		// Play song  
		try {
			// The service is told to play the song's URI before the screen is updated; if the
			// index is out of range, get throws and the outer catch only logs it.
			if(mBound)
				myCallService.play(songsList.get(songIndex).getSongUri()); 
			try{
				// Displaying Song title
				currentSongIndex = songIndex;
				// Saving the index here is what lets prepSet return to the same song later.
				cls.saveIntSharedPref("_lsindex_",currentSongIndex); 
				String songTitle = songsList.get(songIndex).getSongName();
				String songTiArt = songsList.get(songIndex).getSongArtist();
				songTitleLabel.setText(songTitle); 
				songAuthorLabel.setText(songTiArt);
			}catch(Exception e){
				cls.showLog(e);
			} 
			// Changing Button Image to pause image
			btnPlay.setImageResource(R.drawable.btn_pause);             
			// set Progress bar values
			songProgressBar.setProgress(0);
			// The seek bar uses a 0–100 scale, and resumeSong sets the same maximum; the service's
			// "_progress_" values are applied to it directly.
			songProgressBar.setMax(100);
			try{ 
				// Album art is looked up by appending the song's album id to ClassUtils.artsUri; a
				// missing or non-numeric id, or missing art, falls back to the songpix image.
				Uri uri = ContentUris.withAppendedId(
						ClassUtils.artsUri,
						Long.parseLong(songsList.get(
								songIndex).getSongAlbumId())); 
				Bitmap bitmap = MediaStore.Images.Media
						.getBitmap(getContentResolver(), uri);
				songImg.setImageBitmap(bitmap);

			}catch(Exception c){
				ClassUtils.showLogger(c);
				songImg.setImageResource(R.drawable.songpix);
			}

		} catch (Exception ex) { 
			ClassUtils.showLogger(ex);
		}
	}
	/**
	 * Rebuilds the screen for a song the service may already be playing. If nothing is playing,
	 * the URI is only prepared, not started; the time labels and seek bar position come from the
	 * values onPause saved.
	 */
	private void resumeSong(int songIndex){
		cls.showLog("resumeSong()  ");
		try {  
			// Displaying Song title 
			if(songIndex<songsList.size()){
				// myCallService is used here without checking mBound; this is only reached from
				// prepSet, which runs after the connection is made.
				if(!myCallService.isPlaying()){
					ClassUtils.showLogger("resumeSong()  Song not playing");
					if(mBound)
						myCallService.prep(songsList.get(songIndex).getSongUri()); 
					currentSongIndex = songIndex;  

				}
				currentSongIndex = songIndex;  
				String songTitle = songsList.get(songIndex).getSongName();
				songTitleLabel.setText(songTitle);
				String songTiArt = songsList.get(songIndex).getSongArtist(); 
				songAuthorLabel.setText(songTiArt);
			}
			// Changing Button Image to match the playing state
			if(myCallService.isPlaying()){
				btnPlay.setImageResource(R.drawable.btn_pause);
				songCurrentDurationLabel.setText(cls.getSharedPref().getString("_lsdurcurlabel_", "0:00"));
				songTotalDurationLabel.setText(cls.getSharedPref().getString("_lsdurlabel_", "0:00")); 
			}else{ 
				btnPlay.setImageResource(R.drawable.btn_play); 
				songCurrentDurationLabel.setText(cls.getSharedPref().getString("_lsdurcurlabel_", "0:00"));
				songTotalDurationLabel.setText(cls.getSharedPref().getString("_lsdurlabel_", "0:00"));  

			}
			// set Progress bar values
			songProgressBar.setProgress(cls.getSharedPref().getInt("_lsdurpnt_", 0) );
			songProgressBar.setMax(100);
			// Updating progress bar
			if(mBound)
				if(myCallService.isPlaying())
					myCallService.updateProgressBar(); 
			try{
				Uri uri = ContentUris.withAppendedId(
						ClassUtils.artsUri,
						Long.parseLong(songsList.get(
								songIndex).getSongAlbumId())); 
				Bitmap bitmap = MediaStore.Images.Media
						.getBitmap(getContentResolver(), uri);
				songImg.setImageBitmap(bitmap); 

			}catch(Exception c){
				ClassUtils.showLogger(c);
				songImg.setImageResource(R.drawable.songpix);
			}

		} catch (Exception ex) { 
			cls.showLog("resumeSong1 ");
			// On any failure while restoring, a click on the forward button is simulated, which
			// asks the service to skip ahead.
			btnForward.performClick();
		}
	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The service is told that the user has started dragging, before the stop call below
		// passes the new position.
		if(mBound)
			myCallService.startTk(); 
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The final seek bar value, on the 0–100 scale, is sent to the service so it can seek.
		if(mBound)
			myCallService.stopTk(seekBar.getProgress()); 

	}
	/**
	 * On Song Playing completed
	 * if repeat is ON play same song again
	 * if shuffle is ON play random song
	 * */
	public void onCompletion(){
		// check for repeat is on or off
		if(repeatState ==2){
			// repeat current song
			playSong(currentSongIndex);
			return;
		}

		// check if shuffle is on or off
		if(isShuffle){
			// shuffle is on - play a random song
			shuffleSongs();
		} else{
			// no shuffle ON - play next song
			if(currentSongIndex < (songsList.size() - 1)){
				playSong(currentSongIndex + 1);
			}else if(repeatState ==1){ 
				// play first song
				playSong(0); 
			}else{
				btnPlay.setImageResource(R.drawable.img_btn_play);
				// Marks playback as stopped, which the playlist menu checks before sending the
				// current title.
				cls.saveBoolSharedPref("_isplaying_",false);
			}
		}
	}
	/**
	 * Playing random song when Next and Previous when shuffle is true 
	 * */
	private void shuffleSongs(){
		Random rand = new Random();
		int mL = 0;
		int mU=(songsList.size()-1);
		// The range mU - mL + 1 equals the list size, so with 4 songs nextInt(4) returns 0 to 3,
		// and the current song can be picked again.
		currentSongIndex = rand.nextInt((mU - mL) + 1) + mL;
		playSong(currentSongIndex);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.menu_music_player, menu);
		return true;
	}

	/**
	 * The playlist dialog receives the saved playlist id, plus the current title only while
	 * "_isplaying_" is true; otherwise it gets an empty string.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()){
		case R.id.mPlayList:
			Bundle bundle = new Bundle(); 
			if (cls.getSharedPref().getBoolean("_isplaying_", false))
				bundle.putString("_plnm_", songTitleLabel.getText().toString());
			else
				bundle.putString("_plnm_", ""); 
			bundle.putInt("_plid_",cls.getSharedPref().getInt("_lsplyid_", -1));
			PlayListDialogFrag plLsD = new PlayListDialogFrag();
			// Set Arguments
			plLsD.setArguments(bundle); 
			plLsD.show(getSupportFragmentManager(), plLsD.getTag());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Load Music list from sqlite for the given playlist, or all songs when id is -1
	 */
	private List<SongModel> loadSongList(int id) {   
		List<SongModel> temsongsList = new ArrayList<>();
		Cursor res = null;
		try {
			MySqliteDb dbHelper = MySqliteDb.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if(id!=-1)
				res = db.rawQuery("SELECT * FROM songstb WHERE _plid_=?  ORDER BY _sdisn_ ASC", new String[]{id+""} );
			else
				res = db.rawQuery("SELECT * FROM songstb  ORDER BY _sdisn_ ASC", null );

			if (res.getCount() > 0) {
				if (res.moveToFirst()) {
					do {
						SongModel sObj = new SongModel();
						sObj.setSongDispName(res.getString(res.getColumnIndex("_sdisn_")));
						sObj.setSongName(res.getString(res.getColumnIndex("_sname_")));
						sObj.setSongDur(res.getString(res.getColumnIndex("_sdur_")));
						sObj.setSongUri(res.getString(res.getColumnIndex("_suri_")));
						sObj.setSongArtist(res.getString(res.getColumnIndex("_sarts_")));
						sObj.setSongSel(res.getString(res.getColumnIndex("_ssel_")));
						sObj.setSongAlbumId(res.getString(res.getColumnIndex("_salbmid_")));
						sObj.setSongPlayListId(res.getInt(res.getColumnIndex("_plid_"))+ "");
						temsongsList.add(sObj);
					} while (res.moveToNext());
					cls.saveIntSharedPref("_lsplyid_", id);

				}
			}  
			res.close();
		} catch (Exception e) { 
			ClassUtils.showLogger(e);
		}   
		return temsongsList;
	}
	/**
	 * Public entry point that lets other code start a song by its index in the current list.
	 */
	public void playThis(int idx){
		playSong(idx);
	}

	@Override
	protected void onStop() {
		// Only the binding is released; the started service keeps running, and onResume binds it
		// again.
		if (mBound) {
			unbindService(mConn);
			mBound = false;
		}
		super.onStop();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Result codes come from the service through the shared receiver. PLAY and RESUME show the
		// pause icon and set "_isplaying_" true, PAUSE does the opposite, and ONCOMPLETE hands
		// over to onCompletion.
		switch (resultCode) {
		case ClassUtils.PAUSE: btnPlay.setImageResource(R.drawable.btn_play); 
		cls.saveBoolSharedPref("_isplaying_", false);

		break;
		// The service sends ready-formatted time strings and a progress value that the seek bar
		// uses directly.
		case ClassUtils.UPDATE_SEEKBAR: songTotalDurationLabel.setText(resultData.getString("_dur_tot_"));
		songCurrentDurationLabel.setText(resultData.getString("_dur_cur_"));
		songProgressBar.setProgress(resultData.getInt("_progress_")); 
		break;
		case ClassUtils.PLAY: btnPlay.setImageResource(R.drawable.btn_pause);
		cls.saveBoolSharedPref("_isplaying_", true);
		break;
		case ClassUtils.ONCOMPLETE: onCompletion();
		break;
		// RESUME has no break and runs into default, which only breaks.
		case ClassUtils.RESUME: btnPlay.setImageResource(R.drawable.btn_pause); 
		cls.saveBoolSharedPref("_isplaying_", true);

		default:
			break;
		}
	}

	 
}
