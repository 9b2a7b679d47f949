/*
 * Keeps the navigation bar hidden in a Unity activity. SetCtrlSystemUI can be called from any
 * thread and switches hide mode on or off on the UI thread. A visibility listener, installed in
 * onCreate, hides the bar again 7 seconds after the system shows it. IsCtrlHide records whether
 * hide mode is on, and IsTimesHide whether a re-hide timer is pending, so a new timer starts only
 * when none is waiting; both flags are read on the timer thread and on the UI thread.
 */
package com.unity3d.player.Utils;

import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SystemUI_Activity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitSystemUI();
	}

	//手机显示形式，关系到距离屏幕边幕距离
	int SystemUIType;
    /**
     * Only SYSTEM_UI_FLAG_HIDE_NAVIGATION is used, with no immersive flag, so any touch brings the
     * bar back and fires the listener below.
     */
    int SystemUIType_Hide;
	
	//隐藏系统UI控制变量
	boolean IsCtrlHide = false;
	boolean IsTimesHide = false;
	
	/**
	 * The visibility saved here is what SetCtrlSystemUI(false) restores later.
	 */
	void InitSystemUI()
	{
		//初始化
    	View decorView = getWindow().getDecorView();
        //保存默认的配置
        SystemUIType = decorView.getSystemUiVisibility();
        //设置隐藏系统UI的配置
        SystemUIType_Hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        //添加SystemUi改变监听
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            	//如果已经隐藏，定时7秒隐藏系统UI
            	if(IsCtrlHide && IsTimesHide == false)
            	{
            		// Set before scheduling, so further visibility changes during the 7 s wait
            		// start no second timer.
            		IsTimesHide = true;
            		Timer timer = new Timer();
                	timer.schedule(new TimerTask() {
            		
                		@Override
            			public void run()
                		{
                			timer.cancel();  // Ends the timer's thread once this task is done.
                			// Hide mode may have been turned off during the wait; clearing the
                			// pending flag lets a later change schedule again.
                			if(IsCtrlHide == false)
                			{
                				IsTimesHide = false;
                				return ;
                			}
                			// The timer runs on its own thread, so the view change is posted to
                			// the UI thread.
                			HideSystemUI();
            			}
            		}, 7*1000);
            	}
            }
        });
	}
	
	//设置系统UI控制状态
	public void SetCtrlSystemUI(final boolean hide)
	{
		// Cleared at once on the calling thread, so a timer that fires before the posted change
		// runs finds hide mode off and does nothing.
		IsCtrlHide = false;
		runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	SetCtrlSystemUI_In(hide);
            }
        });
	}
	void SetCtrlSystemUI_In(boolean hide)
	{
		View decorView = getWindow().getDecorView();
		
		if(hide)
		{
            //启用隐藏系统UI
            decorView.setSystemUiVisibility(SystemUIType_Hide);
			// Only this branch turns on re-hiding; for hide == false the flag stays false from
			// SetCtrlSystemUI, so the listener stops scheduling.
			IsCtrlHide = true;
		}
		else
		{
			//取消隐藏系统UI
			decorView.setSystemUiVisibility(SystemUIType);
		}
	}
	
	//隐藏系统UI
	void HideSystemUI()
	{
		runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	HideSystemUI_In();
            }
        });
	}
	void HideSystemUI_In()
	{
		// Checked again on the UI thread because SetCtrlSystemUI(false) may have run after the
		// timer's own check.
		if(IsCtrlHide == false)
		{
			IsTimesHide = false;
			return ;
		}
		
        View decorView = getWindow().getDecorView();

        //启用隐藏系统UI
        decorView.setSystemUiVisibility(SystemUIType_Hide);

		IsTimesHide = false;
	}
	
}
