/*
 * Detects a display cutout and records the screen's safe-area insets for the activities that
 * extend this class. onCreate lets the window draw into the short-edge cutout, but only on API 28+
 * devices whose manufacturer string matches one value. onAttachedToWindow then reads that mode
 * back into _isFullScreen and builds a comma-separated inset string, reordered by orientation and
 * rotation. GetLiuHai computes a notch value the first time it is called and caches it in
 * _iLiuHai. It uses the platform cutout API where one exists and manufacturer-specific probes
 * otherwise. IsFullScreen and GetSafeInsets expose the cached flag and string.
 */
package com.unity3d.player.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

// 刘海屏、全屏幕
public class LiuHai_Activity extends Photo_Activity { 

    @Override
    protected  void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        //刘海屏、全屏幕：只对oppo开启
        try
        {
            // Returns before touching the window below API 28, where layoutInDisplayCutoutMode
            // does not exist, or when the manufacturer does not match; the name comparison ignores
            // case.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P || !"oppo".equalsIgnoreCase(Build.MANUFACTURER))
                return;
            WindowManager.LayoutParams lp=getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        catch (Exception e)
        {
            // A failure is logged with an empty tag, and the window keeps its default cutout mode.
            Log.e("","NotchSetFullScreen:"+e.getMessage());
        }
    }
    @Override
    public void onAttachedToWindow() { 
        super.onAttachedToWindow();

        // Both reads below need API 28; on older systems _isFullScreen stays false and
        // _sSafeInsets stays "0,0,0,0".
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
        { 
            try
            {
                // This reflects the window's actual mode, so it is true whenever short-edge mode
                // was set, whatever the manufacturer check decided.
                _isFullScreen=getWindow().getAttributes().layoutInDisplayCutoutMode==WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            catch (Throwable e)
            {
                Log.e("","IsFullScreen Exception "+e.getMessage());
            }
            try
            {
                // Root insets are only reported once the view is attached, which is why this runs
                // here and not in onCreate; a null result keeps the default string.
                WindowInsets xInsets=getWindow().getDecorView().getRootWindowInsets();
                if (xInsets!=null)
                {
                    DisplayCutout xCut=xInsets.getDisplayCutout();
                    if (xCut!=null)
                    {
                        int iLeft  =xCut.getSafeInsetLeft();
                        int iRight =xCut.getSafeInsetRight();
                        int iTop   =xCut.getSafeInsetTop();
                        int iBottom=xCut.getSafeInsetBottom();
                        int iOrient=getResources().getConfiguration().orientation;
                        int iRot   =getWindowManager().getDefaultDisplay().getRotation();
                        //按屏幕方向和旋转把安全区排成统一顺序
                        if (iOrient==Configuration.ORIENTATION_PORTRAIT)         //竖屏
                        {
                            // In portrait, rotations 90 and 180 put the bottom inset first. For
                            // example, top 80 and bottom 0 at rotation 180 give "0,80,right,left".
                            // Rotations 0 and 270 keep the top inset first.
                            if (iRot!=Surface.ROTATION_0 && iRot!=Surface.ROTATION_270)
                                _sSafeInsets=iBottom+","+iTop+","+iRight+","+iLeft;
                            else
                                _sSafeInsets=iTop+","+iBottom+","+iRight+","+iLeft;
                        }
                        else if (iOrient==Configuration.ORIENTATION_LANDSCAPE)    //横屏
                        {
                            // In landscape, rotations 180 and 270 swap the horizontal pair, so
                            // left 80 and right 0 at rotation 270 give "0,80,top,bottom". Here the
                            // horizontal pair comes first, unlike portrait. An undefined
                            // orientation leaves the string unchanged.
                            if (iRot!=Surface.ROTATION_0 && iRot!=Surface.ROTATION_90)
                                _sSafeInsets=iRight+","+iLeft+","+iTop+","+iBottom;
                            else
                                _sSafeInsets=iLeft+","+iRight+","+iTop+","+iBottom;
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e("","GetSafeInsets Exception "+e.getMessage());
            }
        }
    }
    /**
     * Cached notch value: -1 means not computed yet, 0 means no notch, and anything else is what a
     * probe stored (64 or a status bar height in pixels).
     */
    public int _iLiuHai=-1;
    public int GetLiuHai()
    {
        // Setting 0 before probing means a probe that throws or stores nothing still leaves a
        // non-negative value, so later calls skip probing.
        if (_iLiuHai<0)
        {
            _iLiuHai=0;
            // Probes with the context held in MainActivity.SdkActivity, not with this activity.
            StartScreenAdapation(MainActivity.SdkActivity);
        }
        return _iLiuHai;
    }
    public void StartScreenAdapation(Context xAct)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
        { 
            // The cutout check is only posted to the UI queue, so the value tested next may not
            // reflect it yet, and the posted check can overwrite a manufacturer result later.
            GoogleAdaptation();//异步
            if (_iLiuHai>0)
                return;
        }

        String xDevice=(Build.MANUFACTURER).toUpperCase();
             // Matching uses a substring of the upper-cased manufacturer name, tested in the
             // listed order. An unmatched device falls back to the posted cutout check, which does
             // nothing below API 28.
             if (xDevice.contains("HUAWEI"))  {  huaWeiScreenAdaptation(xAct);   }
        else if (xDevice.contains("XIAOMI"))  {  xiaomiScreenAdaptation(xAct);   }
        else if (xDevice.contains("OPPO"))    {  oppoScreenAdaptation(xAct);     }
        else if (xDevice.contains("VIVO"))    {  vivoScreenAdaptation(xAct);     }
        else if (xDevice.contains("SAMSUNG")) {  SamsungScreenAdaptation(xAct);  }  
        else                                    { GoogleAdaptation();            }
    }
    private void huaWeiScreenAdaptation(Context xAct)
    {
        boolean ret=false;
        try
        {
            ClassLoader cl=xAct.getClassLoader();
            // The vendor utility class is loaded by name through reflection; if it is missing, the
            // exception is logged and the result stays 0.
            Class                           hwNotchSizeUtil=cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotch                =hwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object notch                   =hasNotch.invoke(hwNotchSizeUtil);
            // The static call's result is compared as text, so a Boolean true becomes "TRUE" and
            // matches.
            if (notch!=null) ret=notch.toString().toUpperCase().equals("TRUE");
        }
        catch (Exception e)
        {
            Log.e("","error hasNotchInScreen Exception:"+e.getMessage());
        }
        _iLiuHai=(ret ? 64 : 0);
    }
    private void xiaomiScreenAdaptation(Context xAct)
    {
        boolean ret=false;
        try
        {
            ClassLoader cl=xAct.getClassLoader();
            Class                               sp=cl.loadClass("android.os.SystemProperties");
            Method        get                     =sp.getMethod("get",String.class);
            // Reads a system property through reflection; a notch counts only when the returned
            // object equals the string "1".
            Object        notch                   =get.invoke(sp,"ro.miui.notch");
            if (notch!=null) ret="1".equals(notch);
        }
        catch (Exception e)
        {
            Log.e("","error hasNotchInScreen_Xiaomi Exception:"+e.getMessage());
        }
        _iLiuHai=(ret ? 64 : 0);
    }
    private void oppoScreenAdaptation(Context xAct)
    {
        // Uses no reflection: a package-manager feature flag decides, and this method catches no
        // exception.
        boolean oppoNotch=xAct.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        _iLiuHai=(oppoNotch ? 64 : 0);
    }
    private void vivoScreenAdaptation(Context xAct)
    {
        boolean ret=false;
        try
        {
            ClassLoader cl=xAct.getClassLoader();
            Class                     ftFeature       =cl.loadClass("android.util.FtFeature");
            Method isFeatureSupported                 =ftFeature.getMethod("isFeatureSupport",int.class);
            // The second feature id is tried only when the first call returns null; a false result
            // is not retried.
            Object                    supported       =isFeatureSupported.invoke(ftFeature,0x00000020);   
            if(supported==null)
            {
                supported=isFeatureSupported.invoke(ftFeature,0x00000008);   
            }
            if (supported!=null) ret=supported.toString().toUpperCase().equals("TRUE");
        }
        catch (Exception e)
        {
            Log.e("","hasNotchInScreen Exception");
        }
        _iLiuHai=(ret ? 64 : 0);
    }
    private void SamsungScreenAdaptation(Context xAct)
    {
        // Unlike the other probes, this one stores the status bar height in pixels instead of 64.
        int statusBarHeight=0;
        try 
        {
            Resources res=xAct.getResources();
            int resourceId=res.getIdentifier("status_bar_height", "dimen", "android");   
            statusBarHeight=(resourceId>0 ? res.getDimensionPixelSize(resourceId) : 0); 
            // The reflective lookup through the internal dimen class runs only when the first
            // lookup gives a negative size; its own failures are swallowed, leaving 0.
            if (statusBarHeight<0)
            {
                statusBarHeight=0;
                try
                {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");  
                    Object obj=c.newInstance();  
                    Field field = c.getField("status_bar_height");  
                    int x=Integer.parseInt(field.get(obj).toString());  
                    statusBarHeight= xAct.getResources().getDimensionPixelSize(x);  
                }
                catch (Exception e1)
                {
                }
            }
        }
        catch (Exception e)
        {
            Log.e("","hasNotchInScreen Exception");
            _iLiuHai=statusBarHeight;
            return;
        } 
        // A missing resource id stores 0 here; a negative height would store 64.
        _iLiuHai=(statusBarHeight>=0 ? statusBarHeight : 64);
    }
    public void GoogleAdaptation()
    {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P)
            return;
        View v=getWindow().getDecorView();
        // The runnable runs later on the UI thread, after attachment, when root insets are
        // available; it writes _iLiuHai from there.
        v.post(new Runnable() {
            @Override
               public void run() {
                try
                {
                    WindowInsets xInsets=v.getRootWindowInsets();
                    if (xInsets==null)  return;
                    // When the window has no cutout, requireNonNull throws; the exception is
                    // logged and _iLiuHai keeps its previous value.
                    List<Rect> xLH=Objects.requireNonNull(xInsets.getDisplayCutout()).getBoundingRects();
                    boolean xNull=(xLH==null || xLH.size()==0);
                    _iLiuHai=(xNull ? 0 :64);
                }
                catch (Exception e)
                {
                    Log.e("","hasNotchInScreen Exception");
                } 
            }
        });
    } 

    private boolean _isFullScreen=false;
    private String _sSafeInsets="0,0,0,0";
    public boolean IsFullScreen() { return _isFullScreen; }
    public String GetSafeInsets() { return _sSafeInsets; }
}
