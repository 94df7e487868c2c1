/*
 * Full-screen, untitled activity that downloads one uploaded picture by file name and shows a
 * scaled-down copy. Tapping the image plays an exit animation, and its end finishes the activity.
 * Callers start it through show, which passes the name in the "filename" extra and starts it for a
 * result under REQUEST_SHOW_PICTURE.
 */
package com.talrato.smarthome.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.tools.ImageUtils;
import com.talrato.smarthome.tools.MyAnimationUtils;

public class ShowPictureActivity extends Activity {
	/**
	 * Request code the caller receives in onActivityResult; no result data is set here.
	 */
	public static final int REQUEST_SHOW_PICTURE = 1000;

	private AppContext mAppContext;
	private Animation mAniExit;
	private ImageView mImageView;
	private String mFileName;
	
	public static void show(Activity context, String cloudFile) {
		Intent intent = new Intent(context, ShowPictureActivity.class);
		intent.putExtra("filename", cloudFile);
		context.startActivityForResult(intent, REQUEST_SHOW_PICTURE);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_pic_dialog);

		mAppContext 	= (AppContext) this.getApplicationContext();
		mFileName 		= getIntent().getStringExtra("filename");

		//添加动画
		mAniExit = MyAnimationUtils.createViewOutAnimation(this, 0.9f);
		Animation.AnimationListener aniListener = new Animation.AnimationListener() {
			
			  @Override
			  public void onAnimationRepeat(Animation animation) {}
			 
			  @Override
			  public void onAnimationStart(Animation animation) {}

			  @Override
			  public void onAnimationEnd(Animation animation) {
			    finish();
			  }
			};
		mAniExit.setAnimationListener(aniListener);
	
		mImageView = (ImageView) findViewById(R.id.show_image);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mImageView.startAnimation(mAniExit);
			}
		});
		
		// The ImageView is passed as the tag, which onDownloadOk casts back to set the bitmap once
		// the named file is available.
		mAppContext.mDownload.load(URLs.getUploadPicturePrefix(mAppContext), mFileName, mImageView,  new AppDownload.OnDownloadOkListener() {
			@Override
			public void beforeDownload(String filename, Object tag) {}
			
			@Override
			public void onDownloadOk(String filename, Object tag) {
				ImageView iv = (ImageView) tag;
				// The file is read from AppConfig.CACHE_PATH plus the name, with 200 and 200
				// passed as the size arguments for decoding.
				Bitmap bm= ImageUtils.extraBitmap(AppConfig.CACHE_PATH + filename, 200, 200);
				iv.setImageBitmap(bm);
			}
		});
	}


	@Override
	public void finish()
	{
	    super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


}
