/*
 * Shows the last screen before submission: a greeting with the user name, the card type, two
 * contact numbers, and either the captured signature image or a "not signed" text. onCreate
 * inflates the layout and runs the setup helpers, which read from the AppData and AppContext
 * singletons. Submitting builds a map on AppContext's executor, posts it encoded to a web service,
 * and on a "true" success reply opens DoneActivity in a cleared task. A static click counter lets
 * only the newest submission restore the submit button or go on.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dsi.idcardreader.util.Base64Utils;

import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.model.NameValuePair;
import mo.gov.dsi.idcardreader.auth.AddressUtils;
import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.RuntimeExceptions;
import mo.gov.dsi.idcardreader.util.WebFetcher;

public class SummaryActivity extends BaseActivity implements ActivityMarker {
	ImageView backButton, settingButton;
	TextView titleView;
	View headerBar;
	TextView nameView, infoView, contactTelView, contactMobileView, cardTypeView, signStatusView;
	ImageView signImage;
	Button nextButton, submitButton;
	ScrollView scrollView;

	/**
	 * Shared by all instances. Each submit click takes the next value under lock, and the
	 * background task later compares against it to detect a newer click.
	 */
	private static int clickSeq = 0;
	private static Object lock = new Object();

	/**
	 * Collects every byte until -1 before decoding, so multibyte UTF-8 characters are never split.
	 * I/O failures go through RuntimeExceptions.wrap and are thrown unchecked.
	 */
	private String readStream(InputStream src) {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			while (true) {
				int ch = src.read();
				if (ch == -1) {
					break;
				}
				bao.write(ch);
			}

			byte[] out = bao.toByteArray();
			return new String(out, "utf-8");
		} catch (Exception ex) {
			throw RuntimeExceptions.wrap(ex);
		}
	}
	
	/**
	 * Toasts must be made on the UI thread, so the background submit task can call this directly.
	 */
	private void showToast (final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SummaryActivity.this, msg, Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	/**
	 * Prints the full trace into memory for logging and decodes it with the platform default
	 * charset.
	 */
	private static String stackTraceToString( Throwable e ) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bo);
        e.printStackTrace(pw);
        pw.close();

        String reason = new String(bo.toByteArray());
        return reason;
    }

	private void setupBlank() {
	}

	private void setupNameAndNext() {
		nameView = (TextView) findViewById(R.id.summary_name_text);
		Typeface fontFace = AppContext.getInstance().loadTypeface(getApplicationContext());
		nameView.setTypeface(fontFace);
		nameView.setText(AddressUtils.getGreeting(this) + ", " + AppData.getInstance().getUserName());

        nextButton = (Button) findViewById(R.id.navigation_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
        			private long lastClickTime = 0;
                    public void onClick(View v) {
            			// Ignores clicks within 300 ms of the last accepted one. For example, taps
            			// 120 ms apart run goNext once. Each listener keeps its own timestamp.
            			if (System.currentTimeMillis() - lastClickTime < 300) {
            				return;
            			} else {
            				lastClickTime = System.currentTimeMillis();
            			}
                        goNext();
                    }
                }
        );
	}

	private void setupHeader() {
        backButton = (ImageView) findViewById(R.id.navigation_back);
        backButton.setOnClickListener(
                new View.OnClickListener() {
        			private long lastClickTime = 0;
                    public void onClick(View v) {
            			if (System.currentTimeMillis() - lastClickTime < 300) {
            				return;
            			} else {
            				lastClickTime = System.currentTimeMillis();
            			}
                        finish();
                    }
                }
        );
        
        settingButton = (ImageView) findViewById(R.id.navigation_setting);
        settingButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.app_name_display);
        titleView.setText(R.string.app_name);
        
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.navigation_bar);
        
        headerBar = findViewById(R.id.navigation_bar_bg);
        headerBar.setBackgroundColor(getResources().getColor(R.color.view6));
        headerBar.invalidate();
    }

	private void setupSummaryViews() {
		scrollView = (ScrollView) findViewById(R.id.summary_content);
		// Scrolls the summary to its bottom after a 3000 ms delay.
		scrollView.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	scrollView.fullScroll(View.FOCUS_DOWN);
		    }
		}, 3000);

		infoView = (TextView) findViewById(R.id.summary_content_value);
		Typeface fontFace = AppContext.getInstance().loadTypeface(getApplicationContext());
		infoView.setTypeface(fontFace);
		infoView.setText(AppData.getInstance().getUserName());
		
		cardTypeView = (TextView) findViewById(R.id.summary_card_type_value);
		
		cardTypeView.setText(AppContext.getInstance().getState().getTitle());
		
		submitButton = (Button) findViewById(R.id.submit_button);

		contactTelView = (TextView) findViewById(R.id.summary_contact_tel_value);
		// toString is called on both contact entries, so contact_tel and contact_mobile must be
		// present and non-null in the map, or setup fails.
		contactTelView
				.setText(AppData.getInstance().getContact().get("contact_tel").toString());

		contactMobileView = (TextView) findViewById(R.id.summary_contact_mobile_value);
		contactMobileView.setText(AppData.getInstance().getContact().get("contact_mobile")
				.toString());
		
		signStatusView = (TextView) findViewById(R.id.summary_sign_value);
		signImage = (ImageView)findViewById(R.id.sign_panel);
		// When AppData reports ready, the image replaces the status text. Otherwise the image is
		// cleared and hidden, and the "not signed" text is shown.
		if (AppData.getInstance().isReady()) {
			signStatusView.setVisibility(View.INVISIBLE);
			signImage.setVisibility(View.VISIBLE);
			if (AppData.getInstance().getPhoto() != null)
				signImage.setImageBitmap(AppData.getInstance().getPhoto());
		} else {
			signStatusView.setText(R.string.summary_sign_no);
			signStatusView.setVisibility(View.VISIBLE);
			signImage.setVisibility(View.INVISIBLE);
			signImage.setImageBitmap(null);
		}

		submitButton.setOnClickListener(
			new View.OnClickListener() {
				// Starting at -1 means the first click is never treated as a repeat.
				private long lastClickTime = -1;
				
				// PNG is lossless, so Android ignores the quality argument of 70.
				public byte[] toPngBytes(Bitmap bitmap) {
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, bao);
					return bao.toByteArray();
				}
				
		        public void onClick(View v) {
		        	if (System.currentTimeMillis() - lastClickTime < 300) {
		        		return;
		        	} else {
		        		lastClickTime = System.currentTimeMillis();
		        	}
		        	
		        	int cid;
		        	synchronized (lock) {
		        		// Pre-increment under lock gives each click a distinct id. For example,
		        		// two quick clicks get 1 and 2, and the task holding 1 later sees clickSeq
		        		// == 2 and stops before sending.
		        		cid = ++clickSeq;
		        	}
		        	
		        	try {
						// Hidden for the whole request. It becomes visible again when the request
						// ends, unless a newer click came in.
						submitButton.setVisibility(View.INVISIBLE);
						// The path from AppData is appended to the fixed service address below.
						final String dest = AppData.getInstance().getSubmitUrl();
						if (ReaderFlags.getInstance().isConnected())
							showToast("submit link:" + dest);

						// The network request runs off the UI thread through AppContext's
						// executor.
						AppContext.getInstance().runDefault(new Runnable() {

							@Override
							public void run() {
								// Payload: the fixed version "2.0", every address entry, the SMS
								// language, both contacts, the state subtitle as tmpParam, the
								// susers list, and an optional base64 PNG signature.
								Map<String, Object> state = new HashMap<String, Object>();
								state.put("version", "2.0");
								state.putAll(AppData.getInstance().getAddress());
								state.put("smsLang", AppData.getInstance().getLanguage());
								state.put("contact_tel", AppData.getInstance().getContact().get("contact_tel"));
								state.put("contact_mobile", AppData.getInstance().getContact().get("contact_mobile"));
								state.put("tmpParam", AppContext.getInstance().getState().getSubtitle());
								
								List<String> susers = new ArrayList<String>();
								List<NameValuePair> users = AppContext.getInstance().getState().getItems();
								if (users != null) {
									for (NameValuePair np : users) {
										// Items whose first field is "1000" are skipped; only the
										// value of each remaining pair is sent.
										if (!np.getFirst().equals("1000")) {
											susers.add(np.getValue());
										}
									}
								}
								
 								state.put("susers", susers);
								if (AppData.getInstance().getPhoto() != null)
									state.put("signImg",
											Base64Utils.encodeBase64(toPngBytes(AppData.getInstance().getPhoto())));

								// a newer click has superseded this submission
								if (cid != clickSeq) {
									return;
								}

								// Stays false when the request throws, so every failure reaches
								// the branch that restores the button.
								boolean success = false;
								try {
									try {
										// The JSON text is encoded by the shared codec and then
										// URL-encoded into a single "data" form field. The reply
										// is decoded with the same codec before parsing.
										try (InputStream r = WebFetcher.postRequest(
												"https://webservice.example/contactinfo_v2/" + dest,
												"data="
														+ URLEncoder.encode(
																WebFetcher.codec.encode(JsonUtils.toJson(state)),
																"utf-8"))) {
											Map<String, Object> reply = JsonUtils
													.parseJson(WebFetcher.codec.decode(readStream(r)));
											// Only the exact string "true" counts. A reply without
											// a success key throws here and is caught and logged
											// below.
											success = reply.get("success").equals("true");

											if (!success) {
												showToast("UPDATE_FAIL");
											}
										}
									} catch (Exception ex) {
										Log.e(getClass().getName(), ex.getMessage());
									}
								} catch (Throwable ex) {
									showToast("UNEXPECTED_ERROR");
									throw ex;
								}

								// The button reappears only if this is still the latest click, so
								// an older failing request cannot show it while a newer one runs.
								if (!success) {
									showToast("UNEXPECTED_ERROR");
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (cid == clickSeq)
												submitButton.setVisibility(View.VISIBLE);
										}
									});
									return;
								}

								// The static codec is cleared only after success; failure paths
								// return before this line and keep it.
								WebFetcher.codec = null;
						        AppContext.getInstance().postToMain(new Runnable() {

									@Override
									public void run() {
										Intent i = new Intent();
										i.setClass(SummaryActivity.this, DoneActivity.class);
										// NEW_TASK with CLEAR_TASK starts DoneActivity as the root
										// of a fresh task, so back cannot return here.
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						        		startActivity(i);
										if (cid == clickSeq)
											submitButton.setVisibility(View.VISIBLE);
									}
						        	
						        });
							}
						});
					} catch (Exception ex) {
						// Covers failures before the background task is queued. They are logged
						// and reported only when the connected flag is set, and the submit button
						// stays hidden.
						if (ReaderFlags.getInstance().isConnected()) {
							Log.e(getClass().getName(),
									ex.toString() + "\r\n" + stackTraceToString(ex));
							showToast("UPDATE_FAIL");
						}
					}
		        }
			}
		);
	}

	/**
	 * Header first, then greeting, then summary fields. Each step only looks up its own views.
	 */
	private void setupViews() {
		setupHeader();
		setupNameAndNext();
		setupSummaryViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_page);

        setupBlank();
        setupViews();
        afterCreate();
	}
}
