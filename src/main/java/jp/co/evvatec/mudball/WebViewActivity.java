package jp.co.evvatec.mudball;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class WebViewActivity extends Activity {

	WebView mWebView;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout lLayout = new LinearLayout(getApplicationContext());
		// Window features must be requested before setContentView; CreateWebView turns both
		// progress indicators on, so they are requested first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		mWebView = CreateWebView();
		lLayout.addView(mWebView);

		setContentView(lLayout);

		Intent intent = getIntent();
		if (intent != null)
		{
			String url = intent.getStringExtra("url");
			mWebView.loadUrl(url);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// pauseTimers pauses JavaScript timers and layout for every WebView in the process, not
		// only this one; onResume undoes it.
		mWebView.pauseTimers();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mWebView.resumeTimers();
	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  // Back is always consumed: it goes back in history when possible and otherwise starts
	  // AppActivity, so the default close never happens.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
		if (mWebView.canGoBack())
		{
		  mWebView.goBack();
		}
		else
		{
		  Intent intent = new Intent(WebViewActivity.this, AppActivity.class);
		  startActivity(intent);
		}
		return true;
	  }
	  return super.onKeyDown(keyCode, event);
  }
	@SuppressLint("SetJavaScriptEnabled")
	public WebView CreateWebView()
	{
		WebView ret = new WebView(this);
		ret.getSettings().setJavaScriptEnabled(true);
		ret.getSettings().setBuiltInZoomControls(true);
		ret.getSettings().setDomStorageEnabled(true); // Enable Local Storage
		ret.getSettings().setPluginState(WebSettings.PluginState.ON);
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		try {
		ret.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every intercepted URL is shown briefly as a toast.
				Toast.makeText(getApplicationContext(), url, Toast.LENGTH_SHORT).show();
				// Seven characters are compared because "mailto:" is seven long; Math.min keeps
				// short URLs from throwing, e.g. "a.htm" yields all five characters.
				String scheme = url.substring(0, Math.min(7, url.length()));
				if (scheme.equals("mailto:"))
				{
					// hand mailto: links to a mail app
					view.stopLoading();

					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
					startActivity(intent);
					// The activity closes once the mail link is handed off.
					finish();
				}
				else if(url.startsWith("market://")){
					// market:// links open the store app
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				else
				{
					// Returning true means the WebView never navigates by itself, so this explicit
					// load is what keeps ordinary links working inside the view.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
					super.onPageStarted(view, url, favicon);
					setProgressBarIndeterminateVisibility(true);
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
					super.onPageFinished(view, url);
					setProgressBarIndeterminateVisibility(false);
			}
			@Override
			public void onLoadResource(WebView view, String url) {

			}
		});

		ret.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				// WebView reports 0 to 100 while the window progress bar runs 0 to 10000, hence
				// the factor of 100; at 100 both indicators are hidden.
				WebViewActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					setProgressBarIndeterminateVisibility(false);
					setProgressBarVisibility(false);
				}
			}
		});
		}
		catch (Exception e)
		{
			// If installing a client throws, the message is toasted and the WebView is still
			// returned, possibly without that client.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return ret;
	}

	/**
	 * These helpers act on mWebView, so they work only after onCreate has built it.
	 */
	public void webViewLoadUrl(String url)
	{
		mWebView.loadUrl(url);
	}

	public void webViewBack()
	{
		mWebView.goBack();
	}

	public void webViewForward()
	{
		mWebView.goForward();
	}
	public void webViewReload()
	{
		mWebView.reload();
	}
}
