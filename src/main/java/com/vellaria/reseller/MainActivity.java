/*
 * Login screen. It loads the key, restores saved credentials, plays a looping background video in
 * portrait, and logs in either automatically or from the login button. DoLogin waits until
 * functions.key is non-empty, then posts the credentials with a check value. On success it saves
 * them, keeps the raw response in the static LoginData for later screens such as the settings
 * fragment, and opens the dashboard. The buy button opens a web page in a browser.
 */
package com.vellaria.reseller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
	JSONObject myJSON;
	/**
	 * Static so later screens can read the last successful login response as a JSON string; it
	 * stays null until the first success in this process.
	 */
	static String LoginData;
	ProgressDialog dialog;
	/**
	 * Main-thread handler used for the delayed auto-login.
	 */
	final Handler handler = new Handler();
	
	//Define other variables
	Button LoginButton, BuyButton;
	EditText user, pass;
	VideoView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//Load key
		functions.LoadKey();

		//Keep Screen On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		videoView = findViewById(R.id.videoView);
		
		//Linking java with id elements	
		LoginButton = findViewById(R.id.LoginButton);
		BuyButton = findViewById(R.id.BuyButton);
		user = findViewById(R.id.user);
		pass = findViewById(R.id.pass);
		
		//load saved user and pass
		user.setText(functions.GetData(getApplicationContext(), "user"));
		pass.setText(functions.GetData(getApplicationContext(), "pass"));
			
		//Do auto-login
		if(!user.getText().toString().equals("")||!pass.getText().toString().equals(""))
		{
			// Auto-login runs when either saved field is non-empty; the 700 ms delay lets the
			// bounce play before the request starts.
			YoYo.with(Techniques.Bounce)
			.playOn(LoginButton);
			
			handler.postDelayed(new Runnable() {			
					@Override
					public void run() {
						DoLogin();
					}
				}, 700);
		}

		//OnClick Listener
		LoginButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					YoYo.with(Techniques.Bounce)
					.playOn(LoginButton);
					// Tapping while an auto-login is pending starts a second DoLogin; the dialog
					// check inside keeps a single progress dialog on screen.
					DoLogin();
				}
			});
		
		BuyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					YoYo.with(Techniques.Bounce)
					.playOn(BuyButton);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("https://www.tvpanel.example/resellers.html"));
					startActivity(intent);
				}
			});
		
		try
		{
			// The video source is only set in portrait. In landscape the view has no source, and
			// onResume still calls start inside its own try/catch.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			 {
				//sets the path for the video file to load in videoview
				Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.access);

				videoView.setVideoURI(video);

				videoView.requestFocus();
                videoView.start();
			}

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener () {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Runs on each prepare, so once loaded the clip repeats endlessly.
					mp.setLooping(true);
				}
			});
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			videoView.start();
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Paired with the start in onResume, so the clip stops while the screen is hidden.
		videoView.pause();
	}
		
	
	//Do Login Method
	private void DoLogin()
	{
		// Keeps repeated calls, including the key-wait retries below, from stacking new dialogs
		// over one already showing.
		if((dialog == null) || (!dialog.isShowing()))
		{
			dialog = ProgressDialog.show(MainActivity.this, "", "Please wait...", true);
		}
		
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each attempt waits 500 ms. While the key is still empty the method calls itself again,
		// so it polls every 500 ms, without a limit, until LoadKey fills the key.
		handler.postDelayed(new Runnable(){@Override public void run(){
			
					// retry until the key has been loaded
					if(functions.key.equals(""))
					{
						DoLogin();
					}
					else
					{
						//hide soft keyboard
						MainActivity.hideSoftKeyboard(MainActivity.this);
						
						// The fields are read at send time, so edits made during the wait are the
						// ones sent.
						String check = functions.CRC32(functions.key + user.getText().toString() + pass.getText().toString() + "YOUR_CHECK_SALT");
						
					
							AndroidNetworking.post("http://apk.tvpanel.example/r_api.php?user="+Uri.encode(user.getText().toString())+"&pass="+Uri.encode(pass.getText().toString()))
								.addBodyParameter("check", check)
								.setUserAgent("your user agent")
								.addHeaders("Cookie", "Your Cookie")
								.build()
								.getAsJSONObject(new JSONObjectRequestListener()
								{
									@Override
									public void onResponse(JSONObject response)
									{
										myJSON = response;
										dialog.dismiss();

										try
										{
											// "error" shakes both fields and shows the server's
											// msg in a red toast, keeping the typed values so they
											// can be corrected.
											if (myJSON.getString("statu").equals("error"))
											{
												YoYo.with(Techniques.Tada)
													.duration(700)
													.playOn(user);

												YoYo.with(Techniques.Tada)
													.duration(700)
													.playOn(pass);
																										
												Toast toast = new Toast(getApplicationContext());
												toast.setDuration(Toast.LENGTH_SHORT);
												View layout = getLayoutInflater().inflate(R.layout.custom_toast2, null);

												TextView message = layout.findViewById(R.id.message);

												message.setText(response.getString("msg"));

												ImageView icon = layout.findViewById(R.id.icon);
												icon.setImageResource(R.drawable.ic_clear);

												CardView parent_view = layout.findViewById(R.id.parent_view);
												parent_view.setCardBackgroundColor(Color.parseColor("#FE0000"));

												toast.setView(layout);

												toast.show();
												
											}




											// Saving the typed credentials lets the next launch
											// auto-login and gives FragmentSetting the values it
											// sends.
											if (myJSON.getString("statu").equals("success"))
											{
												
												//Save user and pass
												functions.SetData(getApplicationContext(), "user", user.getText().toString());
												functions.SetData(getApplicationContext(), "pass", pass.getText().toString());

												Intent main = new Intent(MainActivity.this, dashboard.class);

												// Set before startActivity so the dashboard can read
												// it as soon as it starts.
												LoginData = myJSON.toString();

												startActivity(main);
											}
										}
										catch (JSONException e)
										{
											// A missing "statu" or "msg" is only logged; the
											// dialog was already dismissed above.
											e.printStackTrace();
										}
										
										
										
									}
									@Override
									public void onError(ANError error)
									{
										// The user stays on this screen, and tapping login again
										// retries.
										Toast.makeText(MainActivity.this, "Network Request Failed" , Toast.LENGTH_SHORT).show();
										dialog.dismiss();
									}
								});
					}
					
				}}, 500);
	}
	
	//Hide Keyboard method
	public static void hideSoftKeyboard(AppCompatActivity activity)
	{
        // getCurrentFocus returns null when nothing has focus; the resulting exception is caught
        // and the keyboard is left as it is.
        try
		{
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
		catch(Exception e)
		{

		}
	}
	//Show Keyboard method
	public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, showing it when hidden and hiding it
        // when shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
