/*
 * Full-screen pager over the image files in one external-storage folder, shown in reverse of
 * ImageUtils.sort order: page i shows allFiles[length-1-i]. All page views are inflated up front
 * but start empty. Bitmaps are decoded lazily: pages 0 and 1 at start, then the neighbours of each
 * selected page on background threads, which hand results to the UI-thread handler. myRecycle then
 * empties pages further than one from the current page. allFiles, views and int_arr are parallel
 * by page index, and deleting a file relists the folder and removes the matching entries from the
 * other two so they stay aligned.
 */
package com.ci123.pregnancytime.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.adapter.ViewPagerAdapter2;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalAlbumView extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager vp;
	private ImageView back;
	private TextView share;
	private TextView num;
	private ViewPagerAdapter2 vpAdapter;
	/**
	 * Sorted file names; relisted from disk after each delete and again in onDestroy.
	 */
	public String[] allFiles;
	/**
	 * Every image path is this folder plus "/" plus a name from allFiles.
	 */
	private String filePath = Environment.getExternalStorageDirectory() + "/babytime/mama_vip";
	private List<View> views = new ArrayList<View>();
	private ImageView del;
	/**
	 * One flag per page, parallel to views: 1 when its ImageView holds a decoded bitmap, 0 when
	 * empty; setViews skips pages marked 1.
	 */
	private ArrayList<Integer> int_arr=new ArrayList<Integer>();
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 switch (msg.what) {
			case 1:
				// arg2 is the file count when the decode was asked for; after a delete the pages
				// have shifted, so that bitmap belongs to another page.
				if(views.size()>msg.arg1&&msg.arg2==allFiles.length){
				ImageView img = (ImageView) views.get(msg.arg1)
								.findViewById(R.id.img);
				img.setImageBitmap((Bitmap)msg.obj);
				int_arr.set(msg.arg1, 1);
				
				}
				break;
			case 2:
				// The size check drops messages for pages removed by a delete after sending.
				if(views.size()>msg.arg1){
					ImageView img = (ImageView) views.get(msg.arg1)
									.findViewById(R.id.img);
					img.setImageBitmap(null);
					int_arr.set(msg.arg1, 0);
					}
				break;
			 }
		  }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics disp = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(disp);
		 int w = disp.widthPixels;  
		 int h = disp.heightPixels;  
		 
		// Uses the alternate layout only when width/height falls just around 2:3; e.g. 720x1080
		// gives 0.667 and picks activity_local_album2, while 720x1280 gives 0.5625 and picks the
		// default.
		if ((w + 0.0f) / h < 0.67666667f && (w + 0.0f) / h > 0.65666667f){
			setContentView(R.layout.activity_local_album2);
		}else{
			setContentView(R.layout.activity_local_album);
		}

		try {
			File f = new File(filePath + "/");
			// File.list() returns null if the folder is missing, so the length check throws and
			// the catch shows the same "no images" toast and closes.
			allFiles = f.list();
			if (allFiles.length == 0) {
				Toast.makeText(getApplicationContext(), "暂无图片",
					     Toast.LENGTH_LONG).show();
				this.finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				return;
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "暂无图片",
				     Toast.LENGTH_LONG).show();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			this.finish();
			return;
		}
		// Must run before initViews, which fixes the page-to-file mapping by index.
		allFiles=ImageUtils.sort(allFiles);
		
		initViews();
	}

	/**
	 * Decodes pages 0 and 1 on the UI thread so the first screen has images before any page change
	 * calls setViews.
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < allFiles.length; i++) {
			FrameLayout p = (FrameLayout) inflater.inflate(R.layout.album_item,
					null);
			int_arr.add(0);
			views.add(p);
		}
       
			ImageView img = (ImageView) views.get(0).findViewById(R.id.img);
			img.setImageBitmap(getBitmap(0));
			int_arr.set(0, 1);
			if (allFiles.length > 1) {

				img = (ImageView) views.get(1).findViewById(R.id.img);
				img.setImageBitmap(getBitmap(1));
				int_arr.set(1, 1);
			}		
		vpAdapter = new ViewPagerAdapter2(views, this);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setOffscreenPageLimit(3);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);

		vp.setCurrentItem(0);
		back = (ImageView) findViewById(R.id.back);
		share=(TextView) findViewById(R.id.share);
		num=(TextView) findViewById(R.id.num);
		del = (ImageView) findViewById(R.id.del);
		// Counter is 1-based position over total, e.g. "1/12".
		num.setText("1/"+allFiles.length);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		del.setOnClickListener(this);
	}
    @SuppressWarnings("deprecation")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		case R.id.del:
			
			// Page id maps to file index length-id-1; with 5 files, page 0 deletes the last sorted
			// name.
			int id=vp.getCurrentItem();
			boolean b;
			if( allFiles.length-id-1>=0){
				File f=new File(filePath + "/"+allFiles[allFiles.length-id-1]);
			    // deleteFile returns true whenever the path existed, whatever the delete itself
			    // did.
			    b=deleteFile(f);
			    if(b){
			    	File f2 = new File(filePath + "/");
			    	// After relisting, views and int_arr are cut at the same index so all three
			    	// stay aligned.
			    	allFiles = f2.list();
			    	allFiles=ImageUtils.sort(allFiles);
			    	// The drawable is copied into the overlay before the page is removed, so this
			    	// call must come first.
			    	deleteAnimate(views.get(id));
			    	views.remove(id);
			    	int_arr.remove(id);
			    	   
			        vpAdapter.notifyDataSetChanged();			      
			      
			    }
				// A page before the deleted one exists, so the pager steps back; e.g. deleting
				// index 3 of 5 selects index 2, shows "3/4", and preloads indices 3 and 1 around
				// it.
				if((id-1)>=0){
					int count=vpAdapter.getCount();
					// count is the number of pages left. A break here also skips the media rescan
					// below.
					if(id-1>=count){
						break;
					}
					vp.setCurrentItem(id-1);
					num.setText(id+"/"+allFiles.length);
					if(id-1+1<allFiles.length){
					    setViews(id-1+1);
						}
						if(id-1-1>=0){
							setViews(id-1-1);
						
						}
						num.setText(id+"/"+allFiles.length);
					myRecycle();
				}else if((id+1)<allFiles.length+1){
					int count=vpAdapter.getCount();
					if(id>=count){
						break;
					}
					vp.setCurrentItem(id);
					if(id+1<allFiles.length){
							setViews(id+1);
						}
						if(id-1>=0){
							setViews(id-1);
						
						}
						num.setText((id+1)+"/"+allFiles.length);
					myRecycle();
				}else{
					num.setText("0/0");
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							 LocalAlbumView.this.finish();
						     overridePendingTransition(R.anim.right_in, R.anim.right_out);
							
						}
					}, 500);
									
			    }
				// Broadcasting ACTION_MEDIA_MOUNTED on the storage root asks for a media rescan;
				// if sending it throws, a scan of the storage root is requested through
				// MediaScannerConnection with an empty callback.
				String storageUri= Environment.getExternalStorageDirectory().toString();
				storageUri="file://"+storageUri;						
				try {
					this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(storageUri)));
				} catch (Exception e) {
					MediaScannerConnection.scanFile(this,new String[] {
							Environment.getExternalStorageDirectory().toString() },
							null,new MediaScannerConnection.OnScanCompletedListener() {
								@Override
							public	void onScanCompleted(String path, Uri uri) {									
								}
						});
				}
			}
			break;
		case R.id.share:
			int id2=vp.getCurrentItem();
		    String filepath2;
			if( allFiles.length-id2-1>=0)
				  filepath2=filePath + "/"+allFiles[allFiles.length-id2-1];
			
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	
	}

	@Override
	public void onPageSelected(int arg0) {
		
		   // Preloads both neighbours, updates the counter, then empties pages more than one away.
		   if((arg0+1)<allFiles.length){
		    setViews(arg0+1);
		}
		if((arg0-1)>=0){
			setViews(arg0-1);
		
		}
		
    num.setText((arg0+1)+"/"+allFiles.length);
    myRecycle();
	}
	/**
	 * Decodes one page off the UI thread and posts it as message 1; n records the file count at
	 * call time so the handler discards results from before a delete.
	 */
	private void setViews(final int page){		
		final int n=allFiles.length;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				int sz=int_arr.size();
				// Pages past int_arr or already flagged 1 are skipped; a null decode posts
				// nothing.
				if(sz>page)
				if(int_arr.get(page)!=1){
					Bitmap bm=getBitmap(page);
					if(bm!=null){
						Message m=Message.obtain();
						m.what=1;
						m.arg1=page;
						m.arg2=n;
						m.obj=bm;
						handler.sendMessage(m);
					}	
				}
			}
		}).start();
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	
	/**
	 * Decodes at full size in RGB_565, two bytes per pixel, so a 1080x1440 image takes about 3.1
	 * MB; returns null if the file cannot be decoded.
	 */
	private Bitmap getBitmap(int page) {	
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;	
		opts.inPurgeable = true;
		opts.inSampleSize = 1;
		opts.inInputShareable = true;			
		return BitmapFactory.decodeFile(filePath + "/"+allFiles[allFiles.length-page-1], opts);
}
	/**
	 * Keeps bitmaps only on the current page and its neighbours, with bounds clamped; e.g. current
	 * 4 of 10 gives prePage 3 and nextPage 5, so pages 0-2 and 6-9 are emptied and flagged 0.
	 */
	private  void myRecycle(){
		int id=vp.getCurrentItem();
		int prePage=id-1>=0?id-1:0;
		int nextPage=id+1<allFiles.length?id+1:allFiles.length-1;
		for(int i=0;i<prePage;i++){
			// views can be shorter than allFiles, so the walk stops at its end.
			if(i>=views.size()){
			return;
			}
            
			Drawable drawable=((ImageView) views.get(i)
					.findViewById(R.id.img)).getDrawable();
			((ImageView) views.get(i).findViewById(R.id.img))
			.setImageBitmap(null);
			   int_arr.set(i, 0);
			if(drawable instanceof BitmapDrawable){
				BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
				Bitmap bitmap=bitmapDrawable.getBitmap();
				if(bitmap!=null&&!bitmap.isRecycled()){
					
				}
			}
		}
		for(int i=nextPage+1;(i<allFiles.length&&i<views.size());i++){
			
			Drawable drawable=((ImageView) views.get(i)
					.findViewById(R.id.img)).getDrawable();
			((ImageView) views.get(i).findViewById(R.id.img))
			.setImageBitmap(null);
			   int_arr.set(i, 0);
			if(drawable instanceof BitmapDrawable){
				BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
				Bitmap bitmap=bitmapDrawable.getBitmap();
				if(bitmap!=null&&!bitmap.isRecycled()){
					
				}
			}
		}
	}
	/**
	 * Deletes a file, or a folder after recursing into its children; the result means only that
	 * the path existed.
	 */
	public  boolean deleteFile(File file) {
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
	    if (file.exists()) {
	        if (file.isFile()) {
	            file.delete();
	        } else if (file.isDirectory()){
	            File files[] = file.listFiles();
	            for (int i = 0; i < files.length; i++) {
	                deleteFile(files[i]);
	            }
	        }
	        file.delete();
	        return true;
	    } else {
	        return false;
	    }
	}
	@SuppressWarnings("deprecation")
	private void deleteAnimate(final View v){
		final ImageView img=(ImageView) findViewById(R.id.show_img);
		img.setImageDrawable(((ImageView) v.findViewById(R.id.img)).getDrawable());
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height =(int) (width * 1.3333333333333333);
		
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				width, height);
		p.gravity=Gravity.CENTER;
		img.setLayoutParams(p);
		TranslateAnimation translateAnimation=new TranslateAnimation(0,0,0,height/2);
		ScaleAnimation scaleAnimation=new ScaleAnimation(1.0f, 0, 1.0f, 0,Animation.RELATIVE_TO_SELF,1f,Animation.RELATIVE_TO_SELF,0);
		AnimationSet animationSet=new AnimationSet(true);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(500);
		img.startAnimation(animationSet);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 img.setImageBitmap(null);
				
			}
		}, 500);
		
		
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		File f=new File(filePath + "/");
		allFiles= f.list();
		if(allFiles!=null){
			for(int i=0;i<allFiles.length;i++){	
	     try {
			Drawable drawable=((ImageView) views.get(i)
							.findViewById(R.id.img)).getDrawable();
			((ImageView) views.get(i).findViewById(R.id.img))
			.setImageBitmap(null);
			   int_arr.set(i, 0);
			if(drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
				Bitmap bitmap=bitmapDrawable.getBitmap();
				if(bitmap!=null&&!bitmap.isRecycled()){
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	   }
    }
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
}
