/*
 * Collects a handwritten signature and submits it together with the ID card image prepared by
 * CaptureIDActivity. onCreate loads the layout, then initViews sets up the header and
 * setupSignature configures the paint, dialog and buttons; both rely on setContentView having run
 * first. Submit runs the network calls on the IO pool behind a non-cancelable progress dialog. It
 * reads the code, type and cert extras plus the Base64 image left in ResultHolder. Results are
 * delivered on the UI thread: success opens SubmitConfirmActivity with the type extra, and failure
 * only hides the dialog.
 */
package mo.gov.dsi.idcardreader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import async.promise.ErrorCallback;
import async.promise.Promise;
import async.promise.ResultCallback;

import async.job.Completable;
import async.job.Jobs;

import java.io.ByteArrayOutputStream;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.auth.ResultHolder;
import mo.gov.dsi.idcardreader.thirdparty.MyView2;
import mo.gov.dsi.idcardreader.util.CryptoNetwork;

/**
 * Activity that allows user to sign his/her name
 */
public class CaptureSignatureActivity extends BaseActivity
{
	/**
	 * Drawing surface whose pointCount, endDrawing and bitmap the submit handler relies on.
	 */
	MyView2 signatureView;
	Button submitButton;
	Button clearButton;
	Paint paint;
	
	ImageView hiddenImage;
	TextView titleText;
	LinearLayout hiddenLayout;
	ImageView backButton;
	
	/**
	 * Sets up the shared header: back closes this screen, the title shows the signature prompt,
	 * and the result image and hidden layout are set to GONE.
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
		titleText.setText(R.string.signature_text);
		
		hiddenLayout = (LinearLayout) findViewById(R.id.hiddenLayout);
		hiddenLayout.setVisibility(View.GONE);
	}
	private void setupSignature()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6);

		signatureView = (MyView2) findViewById(R.id.signatureView);
		signatureView.setPaint(paint);

		submitButton = (Button) findViewById(R.id.submitButton);

		
		// Built once here and reused by every submit; being non-cancelable, it stays up until one
		// of the promise callbacks hides it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getResources().getString(R.string.apply_progress_text));
		dialog.setMessage(getResources().getString(R.string.apply_progress_text));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				
				// A pointCount of 0 means nothing has been drawn, so submit shows the signature
				// prompt and starts no job.
				if (signatureView.pointCount == 0)
				{
					Toast.makeText(CaptureSignatureActivity.this,
							getString(R.string.signature_text), Toast.LENGTH_SHORT).show();
					return;
					// intercept empty signature
				}

				// Runs on the UI thread before the job reads signatureView.bitmap on the IO pool.
				signatureView.endDrawing();
				
				
				
				dialog.show();
				// The supplier runs on the IO pool. An exception from submission is toasted and
				// rethrown, so the job fails and the fail callback hides the dialog instead of
				// the success callback opening the confirm screen.
				Completable<Void> job = Jobs.create(new Completable.ResultSupplier<Void>(){

					@Override
					public Void get() {
						Bundle previousInfo = CaptureSignatureActivity.this.getIntent()
								.getExtras();
						if (previousInfo == null)
						{
							// Missing extras fail the job here, outside the try, so no toast is
							// shown and only the fail callback runs.
							throw new RuntimeException("extras is null");
						}

						String code = previousInfo.getString("code");
						String type = previousInfo.getString("type");
						// preSubmitScanAndSign runs before submitScanAndSign and also sits outside
						// the try, so its errors fail the job without the progress toast.
						CryptoNetwork.preSubmitScanAndSign(code, type);
						// progress markers shown in the error toast
						String info = "";
						// ResultHolder.getInstance() must already hold the instance set by
						// CaptureIDActivity's Next handler.
						try
						{

							byte[] cert = previousInfo.getByteArray("cert");
	
							// delivered image of id card
							String sdtidMessage = ResultHolder.getInstance().message;
	
							// If compress throws, info is "1,2," and the toast reads "1,2,:"
							// followed by the message; reaching "6," means the submission call
							// returned.
							info += "1,";
							ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
							
							// Takes the full area of the view's bitmap, which is then JPEG-encoded
							// at quality 30, the same quality used for the ID image.
							Bitmap b = Bitmap.createBitmap(signatureView.bitmap, 0, 0, signatureView.bitmap.getWidth(), signatureView.bitmap.getHeight());
							info += "2,";

							// change into JPEG
							
							b.compress(Bitmap.CompressFormat.JPEG, 30,
									bytestream);
							info += "3,";
							byte[] signatureImageBytes = bytestream
									.toByteArray();
							info += "4,";
							info += "5,";
							CryptoNetwork.submitScanAndSign(code, cert, sdtidMessage,
									signatureImageBytes, type);
	
							info += "6,";
						} catch (Exception ex)
						{
							// The toast is posted to the main thread because this code runs on the
							// IO pool; errorText is final so the Runnable can capture it.
							final String errorText = info + ":" + ex.getMessage();
							
							
							AppContext.getInstance().postToMain(new Runnable()
							{
								
								@Override
								public void run()
								{
									Toast.makeText(CaptureSignatureActivity.this,
											errorText, Toast.LENGTH_LONG).show();
								}
							});
	
							throw ex;
						}
						return null;
					}
					
				});
				
				job.runOn(AppContext.PoolType.IO);
				
				// deliverOn(UI) makes both callbacks run on the main thread, where the dialog and
				// startActivity can be used.
				Promise promise = job.result().deliverOn(AppContext.PoolType.UI);
				promise.done(new ResultCallback<Void>()
				{

					@Override
					public void onResult(Void result)
					{
						dialog.hide();
																	
						Intent intentSuccess = new Intent();
						// The extras cannot be null here, since the job throws on missing extras
						// before it can succeed.
						intentSuccess.putExtra("type", getIntent().getExtras()
								.getString("type"));
						intentSuccess.setClass(
								CaptureSignatureActivity.this,
								SubmitConfirmActivity.class);

						startActivity(intentSuccess);
					}
					
				});
				
				
				promise.fail(new ErrorCallback<Throwable>(){

					@Override
					public void onError(Throwable e) {
						// Only the dialog is hidden; the drawn signature stays on screen so submit
						// can be tapped again.
						dialog.hide();
					}
					
				});
			}
		});

		clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				if (System.currentTimeMillis() - lastClickTime < 300)
					return;
				lastClickTime = System.currentTimeMillis();
				signatureView.clear();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.capture_signature);
		initViews();
		setupSignature();

	}
}
