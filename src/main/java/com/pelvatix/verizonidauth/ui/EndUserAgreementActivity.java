/*
 * Shows the end-user agreement in a WebView. onCreate locks down the WebView, starts fetching the
 * agreement as JSON and builds the toolbar. The result arrives through an observer tied to this
 * activity's lifecycle. On status "200" the observer wraps the "data" text in HTML and loads it;
 * on other statuses it shows a toast. The webView field is shared between onCreate and the
 * observer, so it must be assigned before the fetch starts.
 */
package com.pelvatix.verizonidauth.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.eula.EULADataRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.Utils;

public class EndUserAgreementActivity extends BiometricActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setStatusBarGradiant(EndUserAgreementActivity.this);
		// This is looked up before setContentView, so it is the system content frame rather than a
		// view from the inflated layout.
		contentView = findViewById(android.R.id.content);
		setContentView(R.layout.activity_end_user_agreement);
		webView = (WebView) findViewById(R.id.web);
		// Script, zoom, file and content access are turned off before anything loads, so the
		// agreement renders as static text.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccess(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowContentAccess(false);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		// The fetch starts only after webView is assigned, because the observer loads its result
		// into that view.
		getEulaData("https://id-service.example/api/v1/rest/default/eula");
		setToolbar();
	}

	private void setToolbar() {
		Toolbar toolbar = findViewById(R.id.acknowledgmentToolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.end_user_agreement));
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The title is copied into the layout's own TextView, and the action bar's built-in title
		// is hidden below, so the title shows only once.
		TextView textView = findViewById(R.id.cc_toolbar_title);
		textView.setText(toolbar.getTitle());
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	private String eularesponse = "";
	View contentView;

	private EULADataRestService eulaDataRestService;

	private void getEulaData(String eulaUrl) {
		eulaDataRestService = new EULADataRestService(EndUserAgreementActivity.this, "");
		// With this activity as owner, results are delivered only while it is active, and the
		// observer is dropped when the activity is destroyed.
		eulaDataRestService.getEULADataResponse(eulaUrl).observe(this, new Observer<JsonObject>()
				{
					@Override
					public void onChanged(@Nullable JsonObject jsonObject) {

						Log.e("test", "test");
						// The service posts every result, and each one carries "code".
						JsonElement code = jsonObject.get("code");
						// The status is compared as text, so a numeric 200 and the string "200"
						// both take the success branch.
						String statusCode = code.getAsString();

						if (statusCode.equals("200"))
						{
							JsonElement resData = jsonObject.get("data");

							// The text itself, without the JSON quoting and escaping.
							String eulaText = resData.getAsString();
							// Replace CRLF line breaks with <br/> tags
							eularesponse = "<html><body>" + eulaText.replace("\r\n", "<br/>") + "<br/></body></html>";
							// A link that the text itself writes with escaped quotes is given plain
							// quotes, so the anchor is valid HTML.
							String substr = "<a href=\\\"https://www.company-site.example\\\">www.company-site.example</a>";
							String replacestr = "<a href=\"https://www.company-site.example\">www.company-site.example</a>";
							eularesponse = eularesponse.replace(substr, replacestr);
							// Each result rebuilds eularesponse from scratch, so a later emission
							// replaces the page already shown.
							webView.loadData(eularesponse, "text/html", "utf-8");
							// The client is installed only on the success path, after loading
							// starts, and decides what happens to links the user taps in the page.
							webView.setWebViewClient(new WebViewClient()
							{
								@Override// URL Loading Handler Method
								public boolean shouldOverrideUrlLoading(WebView webView, String url) {
									// A web link goes to another app through ACTION_VIEW, and
									// returning true stops the WebView from loading it. Any other
									// scheme returns false, so the WebView handles that link
									// itself.
									if (url != null && (url.startsWith("http://")
											|| url.startsWith("https://")))
									{
										webView.getContext().startActivity(
												new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
										return true;
									}
									else
									{
										return false;
									}
								}
							});
						}
						else if (statusCode.equals("10"))
						{
							// Codes 10, 20 and 30 each map to their own message string, and in
							// these cases the page stays empty.
							Toast.makeText(EndUserAgreementActivity.this, getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
						}
						else if (statusCode.equals("20"))
						{
							Toast.makeText(EndUserAgreementActivity.this, getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
						}
						else if (statusCode.equals("30"))
						{
							Toast.makeText(EndUserAgreementActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						}
						else
						{
							String message = jsonObject.get("message").getAsString();
							AppLogger.LogD("", "");
						}
					}
				});
	}

	/**
	 * This field is assigned in onCreate and read by the observer on each result.
	 */
	private WebView webView;
}
