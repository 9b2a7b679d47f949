/*
 * Opens system pickers for images, audio and video, and hands each choice back to Unity's
 * SDKManager through SetPhoto, SetAudio or SetVideo, with "" for a cancel or a failure. PhotoUI
 * stores a file name and target size, then opens the gallery. The pick result either starts a
 * square crop that writes to a file under DCIM/x4, or goes to ScalePng when no width was given or
 * the crop intent fails. The crop result is decoded from ImgCut and saved as a PNG in the app's
 * files directory, with a fallback to scaling ImgOrigin. Because these fields carry state between
 * the two activity results, a crop result relies on the pick that came before it.
 */
package com.unity3d.player.Utils;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Photo_Activity extends SystemUI_Activity { 


	////////////////////////////////////////////////////////
	//Photo
	////////////////////////////////////////////////////////

	private int     PhotoUI_ID=1001;
	private int     CutUI_ID  =1002;
	private String  AssetTempImg      ="temp.png";   //临时存的图片名
	private Uri     ImgOrigin,ImgCut; 
	private int     ImgW,ImgH;

	/// <summary>
	/// 选择照片
	/// </summary>
	public void PhotoUI(String sPng,int xDimens,int yDimens) 
	{
		// A null name keeps the previous one; the name is used both for the crop file (with a
		// "Cut_" prefix) and for the saved PNG.
		if(sPng!=null) AssetTempImg=sPng;
		ImgW=xDimens; 
		ImgH=yDimens;
		Intent xItent=new Intent(Intent.ACTION_PICK,null);
		xItent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        startActivityForResult(xItent,PhotoUI_ID);
	}
	@Override  
    protected void onActivityResult(int requestCode,int resultCode,Intent data)  
    {
		if(requestCode==PhotoUI_ID)
		{
			if(data!=null && resultCode==RESULT_OK)
			{}else
			{ UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");   return; }
			Uri      uri      =data.getData();  if(uri==null){ UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");   return; }
			// A width of 0 or less skips cropping; ScalePng then uses ImgH alone as the maximum
			// width.
			boolean  isCropper=(ImgW>0); 
			if(isCropper)
				try
				{
					//记录下来的临时路径
					String sDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/x4";
					Log.d("","Unity.Java.Photo_Activity.onActivityResult.sDir="+sDir);
					File xDir=new File(sDir);
					if(!xDir.exists()) xDir.mkdirs(); // 创建文件夹  

					//创建裁剪后的文件，用于接收裁剪 Intent 的输出
					File file=new File(sDir,"Cut_"+AssetTempImg);
					// The file is deleted and recreated so the crop writes into an empty file;
					// failures are only printed, and the crop still starts.
					try{ if(file.exists()) { file.delete(); } file.createNewFile(); } //先删后建
					catch (Exception e){ e.printStackTrace(); }
					ImgCut=Uri.fromFile(file);
					Log.d("","Unity.Java.Photo_Activity.onActivityResult.ImgCut="+ImgCut);
					ImgOrigin=uri;
		    
					Intent xItent=new Intent("com.android.camera.action.CROP");
					//临时授予Uri读写权限
					xItent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
					xItent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); 
					xItent.setDataAndType(uri,"image/*");
					xItent.putExtra("crop","true");         // 开启裁剪
					xItent.putExtra("aspectX",1);           // 裁剪框比例
					xItent.putExtra("aspectY",1);
					xItent.putExtra("outputX",ImgW);        // 输出宽高
					xItent.putExtra("outputY",ImgH);
					xItent.putExtra("scale",true);            // 是否保留比例
					// Because no bitmap comes back in the result intent, the CutUI_ID branch has
					// to read the image from ImgCut.
					xItent.putExtra("return-data",false);     // 不直接返回Bitmap数据
					xItent.putExtra("noFaceDetection",true);  // 不做人脸识别
					xItent.putExtra("circleCrop",false);      // 不用圆形裁剪
					xItent.putExtra(MediaStore.EXTRA_OUTPUT,ImgCut);  // 裁剪图输出到ImgCut
					startActivityForResult(xItent,CutUI_ID);
				}
				catch (Exception e)
				{
					e.printStackTrace(); 
					isCropper=false;
					Log.d("","Unity.Java.Photo_Activity.onActivityResult.系统不让裁切则原图压缩");
				}
			// Runs both when no crop was requested and when starting the crop threw.
			if(!isCropper){ ScalePng(uri); }
		}

		else if (requestCode==CutUI_ID) // Crop
		{
			// A cancelled crop sends "" instead of falling back to the original image.
			if(resultCode!=RESULT_OK){ UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");   return; }

			Bitmap       bitmap=null;
			InputStream  is=null;
			FileOutputStream      los=null;
			String       sDir =getApplicationContext().getFilesDir().getPath();  //不用额外权限访问
			String       sFile=(sDir+"/"+AssetTempImg);
			try
			{
				is=this.getContentResolver().openInputStream(ImgCut);  
				bitmap=BitmapFactory.decodeStream(is);  
				is.close();
			}
			catch (Exception e)
			{
				try
				{
					e.printStackTrace(); 
					Log.d("","Unity.Java.Photo_Activity.onActivityResult.系统不让裁切则原图压缩");
					// When the cropped file cannot be read, the originally picked image is scaled
					// instead.
					ScalePng(ImgOrigin); 
					return;
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");
					return;
				}
			} 
			// A null decode means the crop produced no readable image, so the original is scaled
			// as well.
			if(bitmap==null){ ScalePng(ImgOrigin); return; }   // The crop wrote no image.
			try
			{
				File file=new File(sDir);
				if(!file.exists()) file.mkdirs(); 
				los=new FileOutputStream(sFile);
				bitmap.compress(Bitmap.CompressFormat.PNG,100,los);      //保存裁剪图
				los.flush();
				los.close();
			}
			catch (Exception e)
			{
				e.printStackTrace(); 
				try{ if(los!=null) los.close(); }catch (Exception e2){ e2.printStackTrace(); }
				UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");
				return;
			} 

			UnityPlayer.UnitySendMessage("SDKManager","SetPhoto",sFile);
		}
		else if(requestCode==AudioUI_ID)SetAudio(data);
		else if(requestCode==VideoUI_ID)SetVideo(data);
		
		// Only branches that did not return reach this; the early-return paths skip super.
		super.onActivityResult(requestCode, resultCode, data);  
    }
	//(等比例压缩)
	void ScalePng(Uri xUri)
	{
		String sDir =getApplicationContext().getFilesDir().getPath();
		String sFile=(sDir+"/"+AssetTempImg);
		int    iH   =ImgH;
		FileOutputStream los=null;
		try
		{
			InputStream xImg=this.getContentResolver().openInputStream(xUri);
			Bitmap                   bitmap=BitmapFactory.decodeStream(xImg);
			xImg.close();
			if(bitmap==null){ UnityPlayer.UnitySendMessage("SDKManager","SetPhoto","");   return; }   // Not an image.

			File file=new File(sDir);
			if(!file.exists()) file.mkdirs(); // 创建缓存目录
			los=new FileOutputStream(sFile);
			ByteArrayOutputStream los2=new ByteArrayOutputStream();
			// Re-encodes into memory so the same bytes can be decoded twice, first for bounds only
			// and then with a sample size.
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,los2); //质量不变压缩

			ByteArrayInputStream bais=new ByteArrayInputStream(los2.toByteArray());
			BitmapFactory.Options opt=new BitmapFactory.Options();
			opt.inJustDecodeBounds=true;

			BitmapFactory.decodeStream(bais,null,opt);  //只读取宽高
			opt.inJustDecodeBounds=false;

			// Scale
			float maxWH=iH;
			int   scale=1;
			// The scale is the integer width ratio. A width of 1000 with ImgH 300 gives 3; the
			// decoder rounds inSampleSize down to a power of two, 2, which yields a width of 500.
			if(opt.outWidth*1.0f>maxWH) scale=(int)(opt.outWidth/(float)maxWH);
			opt.inSampleSize=scale;
			bais =new ByteArrayInputStream(los2.toByteArray());
			bitmap=BitmapFactory.decodeStream(bais,null,opt);

			// The final file is written as PNG even though the in-memory copy was JPEG.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,los);//质量不变
			los.flush();
			los.close();
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
			try{ if(los!=null) los.close(); }catch (Exception e2){ e2.printStackTrace(); }
			UnityPlayer.UnitySendMessage("SDKManager","SetPhoto",""); return;
		}
 
		UnityPlayer.UnitySendMessage("SDKManager","SetPhoto",sFile);
	}

	/// <summary>
	/// 选择声音
	/// </summary>
	private int     AudioUI_ID=1003; 
	private String  AssetTempAudio   ="temp.mp3";
	public void AudioUI(String sAudio) 
	{
		if(sAudio!=null) AssetTempAudio=sAudio;
		Intent xItent=new Intent(Intent.ACTION_PICK,null);
		xItent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"audio/*");
		startActivityForResult(xItent,AudioUI_ID);
	}
	private void SetAudio(Intent zData)
	{
		if(zData==null){ UnityPlayer.UnitySendMessage("SDKManager","SetAudio","");   return; }                 // 取消
		Uri uri=zData.getData();
		if(uri==null){ UnityPlayer.UnitySendMessage("SDKManager","SetAudio","");   return; }                 // 取消
		// The Uri path is used only when the query returns no cursor; otherwise the first row's
		// DATA column replaces it.
		String sRealPath=uri.getPath();  
		Cursor cursor   =this.getContentResolver().query(uri,null,null,null,null);  
		if(cursor!=null) {cursor.moveToFirst(); sRealPath=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)); cursor.close();} 
		
		UnityPlayer.UnitySendMessage("SDKManager","SetAudio",sRealPath);                   // 音频路径
	}

	/// <summary>
	/// 选择视频
	/// </summary>
	private int     VideoUI_ID=1004; 
	private String  AssetTempVideo   ="temp.mp4";
	public void VideoUI(String sVideo) 
	{
		if(sVideo!=null) AssetTempVideo=sVideo;
		Intent xItent=new Intent(Intent.ACTION_PICK,null);
		xItent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,"video/*");
		startActivityForResult(xItent,VideoUI_ID);
	}
	private void SetVideo(Intent zData)
	{
		if(zData==null){ UnityPlayer.UnitySendMessage("SDKManager","SetVideo","");   return; }                 // 取消
		Uri uri=zData.getData();
		if(uri==null){ UnityPlayer.UnitySendMessage("SDKManager","SetVideo","");   return; }                 // 取消
		String sRealPath=uri.getPath();  
		Cursor cursor   =this.getContentResolver().query(uri,null,null,null,null);  
		// Same lookup as SetAudio, using the video DATA column.
		if(cursor!=null) {cursor.moveToFirst(); sRealPath=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)); cursor.close();} 
		
		UnityPlayer.UnitySendMessage("SDKManager","SetVideo",sRealPath);                   // 视频路径
	}
}
