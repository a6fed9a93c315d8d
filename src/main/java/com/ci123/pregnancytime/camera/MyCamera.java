/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both the camera
 * and the surface exist, whichever is ready last; camera and surfaceReady are the state the two
 * paths share. The shutter takes one picture at a time. Its JPEG callback decodes it, turns it by
 * the sensor orientation, draws the mark text on it and saves it. The callback then records the
 * file, sets the result and finishes. The result is set to "" in onCreate, so leaving without a
 * saved photo still answers with an empty path.
 */
package com.ci123.pregnancytime.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * In-app camera (PublishState, extra "type"). It answers with result 11 and the extra "path" of
 * the photo it saved ("" when none was taken). The text set through EditDialog is written on the
 * photo; "相册" opens LocalAlbumView over the folder the photos are saved in. Each photo is
 * recorded in "take_pic_msg" ("name-----time-!-"), which SimpleService uploads.
 */
public class MyCamera extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
	/**
	 * Request code for the text dialog; only this code with result code 1 changes the mark text.
	 */
	private static final int EDIT_REQUEST_CODE = 1;
	/** The folder under external storage that LocalAlbumView shows. */
	private static final String FOLDER_NAME = "/babytime/mama_vip";
	private Camera camera;
	/**
	 * Sensor orientation in degrees of camera 0, used both to turn the preview and to turn the
	 * saved photo.
	 */
	private int orientation;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; tells onResume whether it can start the
	 * preview itself.
	 */
	private boolean surfaceReady = false;
	/**
	 * Blocks a second takePicture while the first one's callback is still pending.
	 */
	private boolean taking = false;
	private TextView mark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_my_camera);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		mark = (TextView) findViewById(R.id.camera_mark);
		mark.setOnClickListener(this);
		findViewById(R.id.camera_shutter).setOnClickListener(this);
		findViewById(R.id.camera_album).setOnClickListener(this);
		findViewById(R.id.camera_back).setOnClickListener(this);
		// Set before anything else so back, camera_back or a failed capture still answers result
		// 11 with an empty path.
		answer("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If opening throws, camera stays null, so the shutter does nothing and only the toast
			// is shown.
			camera = Camera.open();
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			orientation = info.orientation;
			camera.setDisplayOrientation(orientation);
		} catch (Exception e) {
			camera = null;
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			return;
		}
		// If the surface already exists the preview starts here; otherwise surfaceCreated starts
		// it when the surface arrives.
		if (surfaceReady) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released on every pause so the camera is free while the activity is in the background;
		// onResume opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			// An IOException is only logged, leaving the preview blank.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_shutter:
			if (camera != null && !taking) {
				taking = true;
				// Only a JPEG callback is passed; the shutter and raw callbacks are null.
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera c) {
						String path = savePhoto(data);
						// Cleared before the result check, so after a failed save the shutter can
						// be pressed again.
						taking = false;
						if (path == null) {
							Toast.makeText(MyCamera.this, "照片保存失败", Toast.LENGTH_SHORT).show();
							return;
						}
						answer(path);
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
					}
				});
			}
			break;
		case R.id.camera_mark:
			Intent intent = new Intent(this, EditDialog.class);
			// The current text goes along so the dialog opens with it; "tag" names the field being
			// edited.
			intent.putExtra("value", mark.getText().toString());
			intent.putExtra("tag", "mark");
			startActivityForResult(intent, EDIT_REQUEST_CODE);
			break;
		case R.id.camera_album:
			startActivity(new Intent(this, LocalAlbumView.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.camera_back:
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancel, leaves the mark text unchanged.
		if (requestCode == EDIT_REQUEST_CODE && resultCode == 1) {
			mark.setText(data.getStringExtra("value"));
		}
	}

	private void answer(String path) {
		Intent intent = new Intent();
		intent.putExtra("path", path);
		// setResult replaces any earlier result, so the last call before finish is what the caller
		// receives.
		setResult(11, intent);
	}

	/** Saves the photo upright, with the text of mark on it; null on failure. */
	@SuppressLint("SimpleDateFormat")
	private String savePhoto(byte[] data) {
		File dir = new File(Environment.getExternalStorageDirectory() + FOLDER_NAME);
		// The return value is ignored; if the folder cannot be made, opening the stream throws and
		// null is returned.
		dir.mkdirs();
		String name = System.currentTimeMillis() + ".jpg";
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four, halving the memory of the
			// full-size decode.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (src == null) {
				// Bytes that do not decode are written as they came, without turning or the mark
				// text.
				out.write(data);
			} else {
				// E.g. orientation 90 and a 1600×1200 picture give a 1200×1600 photo; rotating
				// about (800,600) then moving by (−200,200) puts the picture's centre at
				// (600,800), the canvas centre.
				boolean turned = orientation % 180 != 0;
				int w = turned ? src.getHeight() : src.getWidth();
				int h = turned ? src.getWidth() : src.getHeight();
				Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(photo);
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation, src.getWidth() / 2f, src.getHeight() / 2f);
				matrix.postTranslate((w - src.getWidth()) / 2f, (h - src.getHeight()) / 2f);
				canvas.drawBitmap(src, matrix, null);
				// The source is freed once drawn, before compressing, to lower peak memory.
				src.recycle();
				String text = mark.getText().toString();
				if (text.length() > 0) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Color.WHITE);
					// Text size and place follow the width, e.g. width 1200 gives text about 66.7
					// px high at x=50 with its baseline 100 px above the bottom.
					paint.setTextSize(w / 18f);
					paint.setShadowLayer(2, 1, 1, Color.BLACK);
					canvas.drawText(text, w / 24f, h - w / 12f, paint);
				}
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				photo.recycle();
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// MODE_MULTI_PROCESS makes another process reload the file when it reads these
		// preferences.
		SharedPreferences sp = getSharedPreferences("yunqi_user_info", MODE_MULTI_PROCESS);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Each save appends one entry ending in "-!-", so the record grows entry by entry until it
		// is cleared; commit writes it before the method returns.
		sp.edit().putString("take_pic_msg", sp.getString("take_pic_msg", "") + name + "-----" + time + "-!-").commit();
		// Tells the media scanner about the new file so gallery apps can list it.
		MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, null);
		return file.getPath();
	}
}
