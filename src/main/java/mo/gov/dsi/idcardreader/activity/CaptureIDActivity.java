/*
 * Lets the user supply a photo of an ID card, either from the app's own camera screen or from a
 * gallery app, shows it as a preview, and on Next hands it to the signature screen. Both sources
 * are started with request code 1 and come back through onActivityResult, which keeps the decoded
 * image in capturedBitmap. The Next handler resizes that image to 1024×768 or 768×1024 when either
 * side exceeds 1024. It then JPEG-encodes it at quality 30 and stores it as Base64 in a new
 * ResultHolder, which CaptureSignatureActivity reads. The code, type and cert extras this screen
 * was started with are forwarded alongside.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.util.Base64;
import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.ResultHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Allow user to choose image via Camera / Photo gallery
 */
public class CaptureIDActivity extends BaseActivity
{
	Button galleryButton;
	Button cameraButton;
	ImageView photoView;
	Button nextButton;
	Button homeButton;
	ImageView backButton;
	/**
	 * Image that Next encodes; it is null until a capture or pick decodes, and Next checks for
	 * that before going on. After a camera capture it holds the full-size decode, while after a
	 * gallery pick it holds the copy already scaled to 1200 wide.
	 */
	Bitmap capturedBitmap;
	ImageView hiddenImage;
	TextView titleText;
	LinearLayout hiddenLayout;
	/**
	 * Keeps the aspect ratio by deriving the height from the width ratio with integer division,
	 * e.g. 3000×2000 scaled to 1200 gives 2000*1200/3000 = 800. The scaled bitmap is passed
	 * through the app's bitmap pool via track, and track's return value is what callers get.
	 */
	private Bitmap scaleToWidth(final Bitmap original, final int newWidth)
	{
		int height = (original.getHeight() * newWidth) / original.getWidth();
		Bitmap b = Bitmap.createScaledBitmap(original, newWidth, height, false);
		return AppContext.getInstance().getBitmapPool().track(b);
	}
	
    
	/**
	 * onActivityResult expects this screen to answer with result code 1 and an id_card_img extra
	 * naming a file that is read back through openFileInput.
	 */
	private void openCamera()
	{
		Intent intent = new Intent();
		intent.setClass(CaptureIDActivity.this,
				CameraActivity.class);
		startActivityForResult(intent, 1);

	}
	/**
	 * Sets up the shared header: back closes this screen, the title shows the upload prompt, and
	 * the result image and hidden layout are set to GONE.
	 */
	private void initViews(){
		backButton = (ImageView) findViewById(R.id.backImageView);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				// ignore repeated taps within 300 ms
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();

				finish();

			}
		});
		
		this.hiddenImage = (ImageView) findViewById(R.id.resultImageView);
		this.hiddenImage.setVisibility(View.GONE);
		
		titleText = (TextView) findViewById(R.id.titleTextView);
		titleText.setText(R.string.upload_photo_text);
		hiddenLayout = (LinearLayout) findViewById(R.id.hiddenLayout);
		hiddenLayout.setVisibility(View.GONE);
	}
	/**
	 * Scales each axis independently with a matrix, so the aspect ratio is not kept: 2000×1500 to
	 * 1024×768 scales both axes by 0.512, but 2000×1000 to 1024×768 scales width by 0.512 and
	 * height by 0.768.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {  
	    //get the original width and height
	    int width = bitmapToScale.getWidth();
	    int height = bitmapToScale.getHeight();
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale((float) newWidth / width, (float) newHeight / height);
	    // recreate the new Bitmap and set it back
	    return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 1 is the camera screen's success signal. A gallery app reports RESULT_OK,
		// which is -1, so gallery picks fall to the else branch below, which tests only the
		// request code and data.
		if (requestCode == 1 && resultCode == 1 && data != null)
		{
			
			if(data.hasExtra("id_card_img")){
				String fileName = data.getStringExtra("id_card_img");
				FileInputStream in = null;
				try
				{
					in = openFileInput(fileName);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPurgeable = true;
					Bitmap b = BitmapFactory.decodeStream(in, null, opts);
					// capturedBitmap keeps the full-size decode; only the preview uses the
					// 1200-wide copy, and Next does its own resizing later.
					capturedBitmap = b;
					
					if (b.getWidth() > 1200)
					{
						b = scaleToWidth(b, 1200);
					}
					in.close();
					photoView.setImageBitmap(b);

				} catch (Exception e)
				{
					// Failures are only logged, so the preview stays as it was.
					Log.e(getClass().getName(), e.getMessage());
				} finally
				{
					try
					{
						if (in != null)
						{
							in.close();
						}
					} catch (Exception e)
					{
					}
				}
			}
			
		} else if(requestCode==1 && data!=null){
            System.out.println("1??:"+requestCode);
            System.out.println("2??:"+resultCode);
            
            // The gallery returns a content URI, which is read through the ContentResolver;
            // try-with-resources closes the stream.
            Uri uri = data.getData();
            ContentResolver cr = getContentResolver();
            try (InputStream in = cr.openInputStream(uri))
            {
            	// decodeStream returns null for data it cannot decode, so bitmap.getWidth() then
            	// throws; as on the camera path, that leaves capturedBitmap null.
            	Bitmap bitmap = BitmapFactory.decodeStream(in);
            	capturedBitmap = bitmap;
            	// Unlike the camera path, capturedBitmap takes the scaled copy here, so Next
            	// starts from an image at most 1200 wide.
            	if(bitmap.getWidth()>1200){
            		bitmap = scaleToWidth(bitmap, 1200);
            		capturedBitmap = bitmap;
            	}
                photoView.setImageBitmap(bitmap);
                
            }catch (Exception e)
            {
                e.printStackTrace();
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_photo);
		setTitle(R.string.upload_photo_text);
		
		initViews();

		galleryButton = (Button) findViewById(R.id.selectFromGalleryButton);
		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();

				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT this Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, 1);
			}
		});

		cameraButton = (Button) findViewById(R.id.selectFromCameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				openCamera();
			}
		});

		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				// Nothing usable has been captured or picked yet, so the upload prompt is shown
				// again and the screen stays put.
				if(capturedBitmap == null){
					System.out.println("not capture!!!!!!!!!");
					Toast.makeText(CaptureIDActivity.this,
							getString(R.string.upload_photo_text), Toast.LENGTH_SHORT).show();
				}
				else{
					AppContext.getInstance().getState().setActive(true);
					BaseActivity.resetSession();
					Bundle previousInfo = CaptureIDActivity.this.getIntent()
							.getExtras();
					Intent intent = new Intent();

					// Encoding and navigation happen only when this screen was started with
					// extras; code, type and cert are copied onto the intent for the signature
					// screen.
					if (previousInfo != null)
					{

						intent.putExtra("code", previousInfo.getString("code"));
						intent.putExtra("type", previousInfo.getString("type"));						
						intent.putExtra("cert", previousInfo.getByteArray("cert"));
						System.out.println("ID Page:"+previousInfo.getString("code"));
						try{
							ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
							
							int width = capturedBitmap.getWidth();
							int height = capturedBitmap.getHeight();
							// Images within 1024×1024 are sent at their own size; larger ones are
							// resized by orientation, so 3000×2000 becomes 1024×768 and 1500×2000
							// becomes 768×1024. The result replaces capturedBitmap, so a repeated
							// tap finds it within bounds and does not resize again.
							if(width <=1024 && height <= 1024){
								
							}else{
								capturedBitmap = scaleBitmap(capturedBitmap, (width >height?1024:768), (width>height?768:1024));
							}
							
							capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytestream);
							// A fresh ResultHolder replaces any earlier one; its message carries
							// the Base64 JPEG that CaptureSignatureActivity submits as the ID card
							// image.
							ResultHolder.setInstance(new ResultHolder());
							ResultHolder.getInstance().message =
									Base64.encodeToString(
											bytestream.toByteArray(), Base64.DEFAULT);
						}catch(Exception ex){
							// An encoding error is shown as a toast, but the code below still
							// opens the signature screen.
							Toast.makeText(CaptureIDActivity.this,
									ex.getMessage(), Toast.LENGTH_LONG).show();
						}

						
						
						intent.setClass(CaptureIDActivity.this,
								CaptureSignatureActivity.class);
										
						startActivity(intent);
					}
				}
			}
		});
		
		homeButton = (Button) findViewById(R.id.homeButton);
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				AppContext.getInstance().getState().setActive(true);
				BaseActivity.resetSession();
				Intent intent = new Intent();
				intent.setClass(CaptureIDActivity.this,
						ServicesMainActivity.class);

				startActivity(intent);
			}
		});

		// onActivityResult writes to photoView, and results arrive only after onCreate has run, so
		// it is set by then; tapping the preview reopens the camera.
		photoView = (ImageView) findViewById(R.id.photoImageView);
		photoView.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				openCamera();
			}
		});
	}
}
