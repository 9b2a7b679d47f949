/*
 * Turns string commands from the Unity side into Android actions and reports results back with
 * UnitySendMessage to SDKManager.JavaEvent. AfSdk_Event runs each command on the UI thread and
 * picks a branch by prefix or exact match, with comma-separated arguments after the command name.
 * Permission requests go out through RequestPermission with request code _iRightUI, and the
 * matching result sends a "RightChange" event. SdkLog output depends on an earlier
 * "SetDic,sdk_log," command, and crash reports depend on an earlier "InitBugly" command.
 */
package com.unity3d.player.Utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class MainBaseActivity extends LiuHai_Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity's window is visible; it runs after the parent's
		// cutout setup in super.onCreate.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public boolean OpenQuitPanel() { return false; }    // 打开退出框
	public boolean IsSdkLogin()    { return false; }
	public void AfSdk_Event(final String sCmd)
	{
		runOnUiThread(new Runnable() { public void run() {

		// "SetDic,sdk_log,1" stores "1", which turns on SdkLog; any other SetDic key is ignored.
		if(sCmd.startsWith("SetDic,"))
		{
			String xSet=sCmd.substring(7);
			String xKey="sdk_log,";
			if(xSet.startsWith(xKey)){ _sSdkLog=xSet.substring(xKey.length()); return; }
			return;
		}
		if(sCmd.equals("Init"))
		{
			// Sends Unity the public DCIM path, the SavePhoto capability flag and the package name
			// as dictionary entries.
			UnityPlayer.UnitySendMessage(
				"SDKManager","JavaEvent","SetDic,ImgDir,"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
			UnityPlayer.UnitySendMessage(
				"SDKManager","JavaEvent","SetDic,Event.SavePhoto,1");
			UnityPlayer.UnitySendMessage(
				"SDKManager","JavaEvent","SetDic,ComNam,"+MainActivity.SdkActivity.getPackageName());
			return;
		}
		if(sCmd.startsWith("copyTextToClipboard"))
		{
			// Only the text between the first and second comma is copied, so
			// "copyTextToClipboard,a,b" copies "a", "copyTextToClipboard," copies "". With no comma,
			// arry[1] throws.
			String[] arry=sCmd.split("[,]",-1);   
			ClipboardManager xClip=(ClipboardManager)MainActivity.SdkActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			xClip.setPrimaryClip(ClipData.newPlainText("data",arry[1]));
		}
		else if(sCmd.startsWith("getTextFromClipboard"))
		{
			ClipboardManager xClip=(ClipboardManager)MainActivity.SdkActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			// Sends "" when the clipboard is empty or does not hold plain text; only the first
			// clip item is read.
			String xStr=        (xClip.hasPrimaryClip() && xClip.getPrimaryClipDescription().hasMimeType(
				ClipDescription.MIMETYPE_TEXT_PLAIN)) ? xClip.getPrimaryClip().getItemAt(0).getText().toString() : "";
			UnityPlayer.UnitySendMessage("SDKManager","JavaEvent","SetDic,ClipboardText,"+xStr);
		}
		else if(sCmd.startsWith("AskRight,")){ if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return; RequestPermission(sCmd.substring(9)); }  // 申请权限
		else if(sCmd.equals("System.exit")) { System.exit(0); }
		else if(sCmd.equals("GetMac"))      { }
		else if(sCmd.startsWith("SavePhoto,")) 
		{
			// Everything after "SavePhoto," is the file path. It is scanned as image/png whatever
			// its real format, and the listener ignores completion.
			String sFile=sCmd.substring(10);
			//发起多媒体扫描,使得系统相册可以立即找到新增的图片
			MediaScannerConnection.scanFile(MainActivity.SdkActivity,new String[]{ sFile},new String[]{ "image/png"},
				new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path,Uri uri){}
			});
		}
		else if(sCmd.startsWith("InitBugly,"))    //sCmd=InitBugly,{AppID},{1=调试},{_sDevID}
		{
			// Fewer than four comma-separated fields throw ArrayIndexOutOfBoundsException inside
			// this runnable.
			String[] xArr   =sCmd.split("[,]");
			boolean  debugMD=xArr[2].equals("1");
			Context  context=getApplicationContext();
			CrashReport.UserStrategy strategy=new CrashReport.UserStrategy(context);
			String       _sDevID =xArr[3];
			strategy.setDeviceID(_sDevID);
			CrashReport.initCrashReport(context,xArr[1],debugMD,strategy);
			CrashReport.setUserId(_sDevID);                            //自定义 deviceID

			// Gates the "Bugly," branch: reports made before initialisation are only logged.
			_isBugly=true;
		}
		else if(sCmd.startsWith("Bugly,"))
		{
			String sEx=sCmd.substring(6);
			if(!_isBugly){ Log.d("","Unity.Java.MainBaseActivity.Bugly没初始化:"+sEx); return; }
			// The text is wrapped in a new Exception, so the reported stack trace is that of this
			// runnable.
			CrashReport.postCatchedException(new Exception(sEx));
			return;
		}

		}}); 
	}
	public void RequestPermission(String sNams) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return;
		// Names are comma-separated; those already granted are dropped, and nothing is requested
		// when all of them are granted.
		String[]     xArr=sNams.split("[,]");
		List<String> xAsk=new ArrayList<String>();
		for(int i=0;i<xArr.length;i++)
		{
			String sNam=xArr[i];
			if(sNam==null) { continue; }
			if(checkSelfPermission(sNam)==PackageManager.PERMISSION_GRANTED) continue;  // 已有权限
			xAsk.add(sNam);
		}
		if(xAsk.size()>0)
			requestPermissions(xAsk.toArray(new String[xAsk.size()]),_iRightUI/*onRequestPermissionsResult*/);		// 动态申请权限
	}
	/**
	 * Logs only when _sSdkLog is exactly "1", so it is silent until the SetDic command sets it.
	 */
	protected void SdkLog(String s){ if(!"1".equals(_sSdkLog)) return; Log.d("","Unity.Java."+s);    }
	public  boolean HasRight(String sNam) { if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return true; return checkSelfPermission(sNam)==PackageManager.PERMISSION_GRANTED; }              //是否有权限
	/**
	 * Below API 23, both helpers report true, since permissions are granted at install there.
	 */
	public  boolean CanAskRight(String sNam){ if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return true; return shouldShowRequestPermissionRationale(sNam); }                               // 申请权限说明
	/**
	 * Request code shared by RequestPermission and onRequestPermissionsResult to recognise this
	 * activity's own requests.
	 */
	int _iRightUI=167;
	String _sSdkLog=null;
	boolean _isBugly=false;
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		  if(requestCode==_iRightUI)
		{
			// The event carries no grant results, so the Unity side has to call HasRight to learn
			// the outcome.
			UnityPlayer.UnitySendMessage("SDKManager","JavaEvent","RightChange");
			return;
		}
	}
}
