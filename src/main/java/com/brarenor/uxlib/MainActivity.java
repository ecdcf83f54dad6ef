/*
 * A Unity player activity that connects Unity scripts to device features. Unity calls the public
 * methods, first a Start method to create a controller and then setters or actions on it. The
 * controllers report back through the Listener callbacks, which this class forwards as short
 * strings to the Unity object AndroidManager with UnitySendMessage. Each controller field stays
 * null until its Start method runs, so the lifecycle handlers and the sensor, Wi-Fi, NFC and P2P
 * methods check for null first. It also reads user, launcher and country codes from the launching
 * intent, launches other packages with the same extras, copies a camera or gallery photo into app
 * storage, and runs HTTP requests through HttpConnect.
 */
package com.brarenor.uxlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.brarenor.uxlib.P2P.P2PController;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements SensorController.Listener, WifiController.Listener, NfcController.Listener, P2PController.Listener{
	
	public static final String LOG_TAG = "andUxlib";
	
	final String UNITY3D_CLASS_NAME = "AndroidManager";

	/**
	 * Separator placed between peer names in the And_P2PPeersChanged message.
	 */
	final String P2P_DELIMITER = "*";
	
	/**
	 * Extra keys read in onCreate and written by ExecPackage, so an app launched through
	 * ExecPackage receives the same codes.
	 */
	final String KEY_USER = "ucode";
	final String KEY_LAUNCHER = "lcode";
	final String KEY_GAME = "gcode";
	final String KEY_COUNTRY = "ccode";

	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	final int REQUEST_CAPTURE = 1001;
	final int REQUEST_SELECT = 1002;
		
	public static String logString = "ABC";

	//MouseMode
	int cursorX=0, cursorY=0;
	boolean restartBool = false;

	//Managers
	SensorController mSensorController = null;
	WifiController mWifiController = null;
	NfcController mNfcController = null;
	P2PController mP2PController = null;
	HttpConnect mHttpConnect = null;
	
	//codes
	int userCode, launcherCode, countryCode;
	
	//image
	File profileImageFile;
	
	//List of Installed Packages.
	List<PackageInfo> packages;
	
	//Restart
	Intent restartIntent;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Decoding codes from Extra;
		Intent intent = getIntent();
		// A missing extra leaves the code at -1.
		userCode = intent.getIntExtra(KEY_USER, -1);
		launcherCode = intent.getIntExtra(KEY_LAUNCHER, -1);
		countryCode = intent.getIntExtra(KEY_COUNTRY, -1);
        
        //Get downloaded Package Info.
        PackageManager pm = getPackageManager();
        // Cached list used by getVersionName; getPackageInfo reloads it.
        packages = pm.getInstalledPackages(0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// A canceled or failed pick is ignored, so Unity hears nothing.
    	if(resultCode != RESULT_OK)return;
    	
    	if(requestCode == REQUEST_CAPTURE || requestCode == REQUEST_SELECT){
			String filePath = null;
			boolean saveResult = false;
			
        	if(requestCode == REQUEST_CAPTURE){
        		// The camera app wrote its picture to profileImageFile (see StartCamera); it is
        		// re-encoded into app files storage as the user code followed by .jpg.
        		filePath = getFilesDir() + "/"+ userCode +".jpg";
        		saveResult = copyFile(profileImageFile, filePath);
        	}
        	else if(requestCode == REQUEST_SELECT){
        		Uri selectedImageUri = data.getData();
        		String[] projection = {MediaStore.Images.Media.DATA};
        		
				Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
				
				if(cursor != null && cursor.moveToFirst()){
					cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// The projection holds only the DATA column, so index 0 is the file path on
					// disk; filePath stays null when the query returns no row, and that null is
					// what Unity receives.
					String imgPath = cursor.getString(0);
					profileImageFile = imgPath == null ? null : new File(imgPath);
					
					filePath = getFilesDir() + "/"+ userCode +".jpg";
					saveResult = copyFile(profileImageFile, filePath);	        		        				
				}
				if(cursor != null)cursor.close();
        	}
			
        	//Send Message to unity3D that profile image path changed.
        	UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_ProfileImageChanged", filePath);
    	}
    }
    
    //copy Source file to destination directory.
    boolean copyFile(File file, String save_file){
		// Returns false for a missing source or one that does not decode as an image; later
		// failures are logged and still return true.
		if(file == null || !file.exists())return false;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		Bitmap bitmap = null;
		
		try{
			// This first full decode reads the image size; a file that does not decode leaves
			// bitmap null and the method returns false.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			Log.e("vv", "witdh = "+bitmap.getWidth()+","+bitmap.getHeight());
		}
		catch(Exception e){e.printStackTrace();}
		if(bitmap == null)return false;

		// Halves both sides until the image fits within 1920x1080, doubling the sample size each
		// time: a 4000x3000 photo goes to 2000x1500, then 1000x750, which gives inSampleSize 4.
		int MAX_WIDTH = 1920;
		int MAX_HEIGHT = 1080;
		int width = bitmap.getWidth();	//실제 이미지의 넓이
		int height = bitmap.getHeight();//실제 이미지의 높이
		int samplesize = 1;		//기본축소 크기

		//축소 시킬 크기가 아닐때 까지 2배수로 축소 (4 -> 2 -> 1)
		while(width > MAX_WIDTH || height > MAX_HEIGHT){
			width /= 2;
			height /= 2;
			samplesize *= 2;
		}

		bitmap = null;
		//이미지 Load
		options.inSampleSize = samplesize;
		try{
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			Log.e("vv", "witdh = "+bitmap.getWidth()+","+bitmap.getHeight());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encodes at JPEG quality 100 over save_file, whatever the source format; a failure
			// here is only printed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream newfos = new FileOutputStream(save_file);
			newfos.write(bitmapdata);
			newfos.flush();
			newfos.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

    public void onNewIntent(Intent intent){
    	// NFC foreground dispatch delivers tags to this single-top activity through onNewIntent;
    	// they are ignored until StartNfcService creates the controller.
    	if(mNfcController != null)mNfcController.decoding(intent);
    }
    
    public void killProcess(){
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.e("vv", "run = "+android.os.Process.myUid());
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Controllers exist only after their Start method has run, so each one is re-registered
		// only if it has been created.
		if( mSensorController != null )	mSensorController.register();
		if( mWifiController != null )	mWifiController.register();
		if( mNfcController != null )	mNfcController.resume();
		if( mP2PController != null )	mP2PController.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//In order to save battery, unregister when User use other application.
		if( mSensorController != null )	mSensorController.unregister();
		if( mWifiController != null )	mWifiController.unregister();
		if( mNfcController != null )	mNfcController.pause();
		if( mP2PController != null )	mP2PController.pause();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Only the P2P controller is also stopped here; the others were already released in
		// onPause.
		if( mP2PController != null )	mP2PController.stop();
	}
	
	@Override
	public void onCursorChanged(int x, int y){
		this.cursorX = x;
		this.cursorY = y;
		// The cursor position goes to Unity as "x,y", for example "120,45".
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_MouseChanged", x+","+y);
	}

	@Override
	public void OnWifiStateChanged(boolean isConnect){
		String str = "";
		
		if(isConnect){
			// Unity gets "1," followed by the SSID when connected, and "0" otherwise.
			str = "1," + mWifiController.getSSID();
		}
		else {
			str = "0";
		}
		
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_WifiStateChanged", str);
	}
	
	@Override
	public void decodingEnded(String msg){
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_NfcDataReceived", msg);
	}
	
	@Override
	public void socketConnected(int idx){
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PConnected", idx+"");
	}
	
	@Override
	public void peersChanged(){
		List<WifiP2pDevice> list = mP2PController.getPeersList();
		StringBuilder sb = new StringBuilder();

		int i = 0;	
		// Joins the names of peers that are not already connected, using "*": two free peers A and
		// B give "A*B", and no free peers give an empty string.
		for(WifiP2pDevice device : list) {
			if(device.status == WifiP2pDevice.CONNECTED)continue;
			if(i!= 0)sb.append(P2P_DELIMITER);
								
			sb.append(device.deviceName);
			i++;
		}
		
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PPeersChanged", sb.toString());
	}
	
	@Override
	public void stateChanged(int state){
		
	}
	
	@Override
	public void messageReceived(int idx, String message){
		// Index and text are joined with no separator, so peer 2 sending "hi" arrives as "2hi".
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PMessageReceived", idx+message);
	}
	
	@Override
	public void setLog(String log){
		
	}
	
	public void Alert(String title, String message, String buttonName){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void Vibrate(long milliseconds){
		AndVibrator.vibrate(this, milliseconds);
	}

	public void PatternVibrate(long[] data, int repeat){
		AndVibrator.vibrate(this, data, repeat);
	}

	public void StartHttpConnect(String base){
		mHttpConnect = new HttpConnect(base);
	}
	/**
	 * Runs on the calling thread, and StartHttpConnect must have been called first; the outcome
	 * goes to Unity rather than back to the caller.
	 */
	public void SyncRequest(String url, String method, String json){
		//method (GET, POST, PUT, DELETE)
		int result = 1;
		JSONObject jsonObj = null;
		String message = "";
		
		// A string of one character or less counts as no body; a body that fails to parse marks
		// the call failed, yet the request is still sent without a body.
		if( json != null && json.length() > 1 )
		{
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				result = 0;				
			}
		}
		JSONObject data = null;
		try {
			data = mHttpConnect.syncRequest(url, method, jsonObj);
		} catch (Exception e) {
			message = e.toString();
			result = 0;
		}
		
		// return data
		Log.e("GB", "RESULT:" + result + "," + data);
		// A non-200 reply leaves data null with an empty message, so Unity gets "/"; a thrown
		// error sends "/" followed by the exception text.
		if( result == 1 && data != null )
		{
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_RESTSucceeded", data.toString()); 
		}
		else
		{
			String msg = "";
			if( data != null )
				msg += "::" + data.toString();
			msg += "/" + message;
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_RESTFailed", msg); 
		}
		
		return;
	}
	
	public void AsyncRequest(String url, String method, String json){

		try {
			// The outcome reaches Unity only through the two callbacks below; the catch covers
			// only errors thrown while the task is being queued.
			mHttpConnect.asyncRequest(url, method, json, new HttpConnect.AsyncRequestCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					// Runs on the worker thread; a non-200 reply comes to onError instead.
					UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_AsyncSuccessed", json.toString()); 
				}
				
				@Override
				public void onError(String error) {
					UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_AsyncFailed", error); 
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_AsyncFailed", e.toString()); 
		}
		return;
	}
	
	public void ExecPackage(String packageName, int ucode, int lcode, int country){		
		// Does nothing when the package has no launchable activity.
		Intent launchIntent =  getPackageManager().getLaunchIntentForPackage(packageName);
		if(launchIntent == null)return;
		launchIntent.putExtra(KEY_USER, ucode);
		launchIntent.putExtra(KEY_LAUNCHER, lcode);
		launchIntent.putExtra(KEY_COUNTRY, country);
		startActivity(launchIntent);
	}
	
	public void SetScreenOn(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	//Mouse
	//Set Mouse Start Option w,h / mode / delay
	public void StartMouseService(int width, int height, int mode, int delay){
		mSensorController = new SensorController(this, width, height, delay);
		mSensorController.setMouseMode(mode);
		mSensorController.register();
		mSensorController.initMouseCursor();
	}

	public void SetMouseMode(int m){
		if(mSensorController == null)return;
		mSensorController.setMouseMode(m);
	}
	
	public void SetBoxMode(int n){
		if(mSensorController == null)return;
		// Unity passes 1 to turn box mode on; any other value turns it off.
		mSensorController.setBox( (n==1) );
	}
	
	public void CalibrateMouse(){
		if(mSensorController == null)return;
		mSensorController.initMouseCursor();
	}
	
	public void SetMouseSensitivity(float s){
		if(mSensorController == null)return;
		mSensorController.setSensitivity(s);	
	}
	
	public void SetMouseRevision(float r){
		if(mSensorController == null)return;
		mSensorController.setRevision(r);
	}

	//WIFI
	public void StartWifiService(){
		mWifiController = new WifiController(this);
		mWifiController.register();
	}
	
	public void LockWifi(){
		if(mWifiController == null)return;
		mWifiController.lockWifi();
	}

	public void UnlockWifi(){
		if(mWifiController == null)return;
		mWifiController.unlockWifi();
	}
	
	public int IsWifiLocked(){
		// Returns 1 or 0 rather than a boolean; it also returns 0 when the Wi-Fi service was never
		// started.
		if(mWifiController == null)return 0;
		if(mWifiController.isWifiLocked() == true){
			return 1;
		}
		else return 0;
	}
	
	public void StartCamera(int code){
		userCode = code;
		String profilePicName = userCode+".jpg";
	    // The camera app writes its full-size picture here through EXTRA_OUTPUT, and
	    // onActivityResult copies it from the same field; nothing starts if no app handles the
	    // capture intent.
	    profileImageFile = new File(Environment.getExternalStorageDirectory(), profilePicName);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(profileImageFile));	
		if(intent.resolveActivity(getPackageManager()) != null)
		startActivityForResult(intent, REQUEST_CAPTURE);
	}
	
	public void StartGallery(int code){
		// The userCode set here names the saved file in onActivityResult.
		userCode = code;
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if(intent.resolveActivity(getPackageManager()) != null)
		startActivityForResult(intent, REQUEST_SELECT);
	}
	
	public void TTT(){
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_SetLog", "ttt");
	}
	
	//NFC
	public void StartNfcService(){
		mNfcController = new NfcController(this);
		mNfcController.resume();
	}
	
	
	public void SetNfcMessage(String msg){
		if(mNfcController == null)return;
		mNfcController.setMessage(msg);
	}
	
	//P2P
	public void StartP2PServer(){
		mP2PController = new P2PController(this);
		mP2PController.resume();
		// Server and client setup differ only in the mode passed to the controller.
		mP2PController.setMode(P2PController.SERVER_MODE);
		mP2PController.findPeers();
	}
	public void StartP2PClient(){
		mP2PController = new P2PController(this);
		mP2PController.resume();
		mP2PController.setMode(P2PController.CLIENT_MODE);
		mP2PController.findPeers();
	}
	public void FindPeers(){
		if(mP2PController != null)mP2PController.findPeers();
	}
	
	public void SendMessageToAll(String message){
		if(mP2PController == null)return;
			mP2PController.sendMessageToAll(message);
	}
	
	/**
	 * This overload sends to the single peer at idx.
	 */
	public void SendMessageToAll(int idx, String message){
		if(mP2PController == null)return;
			mP2PController.sendMessageTo(idx, message);
	}
	public void ConnectToPeer(int idx){
		if(mP2PController == null)return;
		mP2PController.connect(idx);
	}
	
	//etc
	public int GetUserCode(){
		return userCode;
	}
	
	public int GetLauncherCode(){
		return launcherCode;
	}
	
	public int GetCountryCode(){
		return countryCode;
	}
	public void SetUserCode(int code){
		userCode = code;
	}

	//compare installed package to parameter packageName and version.
	public String getPackageInfo(String packname, String versionName){
		PackageManager pm = getPackageManager();
		packages = pm.getInstalledPackages(0);
		
		// Returns "install" when no installed package matches the name (ignoring case), "play"
		// when one matches with an exactly equal versionName, and "update" when it matches with a
		// different version.
		String result = "install";
		for(PackageInfo pack : packages){
			if(pack.packageName.equalsIgnoreCase(packname)){
				result = "play";
				
				if(!versionName.equals(pack.versionName)){
					result = "update";
				}
			}
		}
		
		return result;
	}
	
	public String getVersionName(String packageName){
		String result = null;
		// Searches the list cached by onCreate or by the last getPackageInfo call, so a package
		// installed since then gives null, as does a name that matches nothing.
		for(PackageInfo pack : packages){
			if(pack.packageName.equalsIgnoreCase(packageName)){
				result = pack.versionName;
			}
		}
		return result;
	}
}
