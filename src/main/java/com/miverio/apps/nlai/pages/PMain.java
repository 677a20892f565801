/*
 * The main activity, which hosts fragment navigation, a side drawer and app-wide housekeeping.
 * onCreate loads the settings and MARC reference data and opens the splash fragment. After that,
 * onPageChanged sets the drawer lock and the screen orientation for each fragment shown. A drawer
 * menu click is either forwarded to the current fragment, navigates, opens feedback or logs off. A
 * back press passes through the drawer, the current fragment and the navigator stack before the
 * double-press exit, and a background task sends the device's GCM token to the server at most once
 * a day.
 */
package com.miverio.apps.nlai.pages;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miverio.apps.nlai.marc.MarcRecordParser;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.FragmentNavigator.FragmentTarget;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

public class PMain extends BaseActivity {
	/**
	 * Time of the last exit hint. onCreate moves it 10 s into the past.
	 */
	private Calendar backPressTime = Calendar.getInstance();
	private DrawerLayout drawerLayout;
	private boolean drawerLocked=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		navigator = new FragmentNavigator(this);
		setContentView(R.layout.layout_nlai_main);
		super.onCreate(savedInstanceState);

		// Starting 10 s back means the first unhandled back press finds more than 5 s elapsed, so
		// it shows the exit hint instead of exiting at once.
		backPressTime.setTimeInMillis(backPressTime.getTimeInMillis() - 10000);
		// Settings are loaded before setupViews, because its updateUserInfo call reads
		// MyApp.settings.
		MyApp.settings.load();
		MarcRecordParser.loadAllReferences(this);

		setupViews();
	}
	private void setupViews(){
		drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		
		updateUserInfo();

		navigator.navigate(new FragmentTarget(SplashFragment.class, null),0);
	}
	/**
	 * A null phone shows as empty text. A null or empty title hides the name view altogether, so
	 * the drawer shows no blank line.
	 */
	public void updateUserInfo(){
		((TextView) this.findViewById(R.id.menuPhone)).setText((MyApp.settings.phone == null) ? "" : MyApp.settings.phone);
		if (MyApp.settings.title == null || MyApp.settings.title.length() == 0) this.findViewById(R.id.menuName).setVisibility(View.GONE);
		else{
			this.findViewById(R.id.menuName).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.menuName)).setText(MyApp.settings.title);
		}
	}

	@Override
	public void onPageChanged(BaseFragment targetFragment, int fragments) {
		// Each fragment decides through lockDrawer whether the drawer can be opened. Only
		// DigitalImageFragment may rotate with the sensor, and every other page is held in
		// portrait.
		if(targetFragment.lockDrawer){
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}else{
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		if(targetFragment instanceof DigitalImageFragment){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Acts only when the end-side drawer is open, so calling it again has no effect.
	 */
	public void closeDrawer(){
		if(drawerLayout.isDrawerOpen(Gravity.END)){
			drawerLayout.closeDrawers();
		}
	}
	public void backClick(View v) {
		this.onBackPressed();
	}
	// Sends the GCM device token to the server at most once a day
	public void sendDeviceTokenIfDue() {
		long milliSeconds=MyApp.getContext().getSharedPreferences("setting",Context.MODE_PRIVATE).getLong("lastGcmSendTime", 0);
		// 24*60*60*1000 is 86,400,000 ms, which fits in an int. With no stored time the default 0
		// is always older, so the first call sends. The time is stored only on success, so a
		// failed send is retried on the next call.
		if(milliSeconds<Calendar.getInstance().getTimeInMillis()-(24*60*60*1000)){
			new RegisterGcmTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
		}
	}
	/**
	 * doRegistration returns "ok", "error" or "gcmerror", and handleRegistrationResult acts on
	 * that string on the UI thread.
	 */
	private class RegisterGcmTask extends AsyncTask {
		int statusCode;
		String dToken="";

		@Override
		protected void onPreExecute() {}

		protected String doRegistration(String... params) {
			String result = "";
			try {
				// statusCode is kept on the task so that the UI-thread step can build the Play
				// Services error dialog for it.
				statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApp.getContext());
				if (statusCode==ConnectionResult.SUCCESS) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MyApp.getContext());
					SharedPreferences prefs = MyApp.getContext().getSharedPreferences("setting",Context.MODE_PRIVATE);
					// The token is cached under GCMID. GCM registration happens only when no token
					// is stored, and the cached token is sent on every later run.
					dToken = prefs.getString("GCMID", null);
					if (dToken == null) {
						dToken = gcm.register(Config.senderId);
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("GCMID", dToken);
						ed.commit();
					}

					SafeJsonObject payload = new SafeJsonObject();
					payload.json.put("deviceToken", dToken);
					// Any API error maps to "error", which leaves lastGcmSendTime unchanged.
					result = Api.request("Authentication", "Login","setDeviceToken", payload, PMain.this).error != null ? "error" : "ok";
				}
				else{
					result = "gcmerror";
				}
			} catch (Exception e) {
				ShareUtils.logError("MyTools.getDeviceToken", e);
				result = "error";
			}
			return result;
		}
		protected void handleRegistrationResult(String result) {
			try {
				if (result.equals("gcmerror")) {
					// The Play Services error dialog is shown only once
					if (MyApp.settings.enabled) {
						MyApp.settings.enabled = false;
						GooglePlayServicesUtil.getErrorDialog(statusCode, PMain.this, 0).show();
					}
				}
				else if (result.equals("ok")) {
					// Recording the send time here is what makes sendDeviceTokenIfDue wait a day
					// before its next attempt.
					SharedPreferences.Editor ed = MyApp.getContext().getSharedPreferences("setting",Context.MODE_PRIVATE).edit();
					ed.putLong("lastGcmSendTime", Calendar.getInstance().getTimeInMillis());
					ed.commit();
				}
			} catch (Exception e) {
				ShareUtils.logError("gcm", e);
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return doRegistration((String[])arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleRegistrationResult((String)result);
		}
	}

	public void defaultButtonClick(View v){
		// The drawer is closed before any action. The menuItemNews, menuItemAccount,
		// menuItemFipaFapa and menuItemCategory clicks are handled by the current fragment's own
		// defaultButtonClick.
		closeDrawer();
		if(v.getId() == R.id.menuItemMenu){
			closeDrawer();
		}else
		if(v.getId() == R.id.menuItemNews){
			closeDrawer();
			navigator.currentFragment().defaultButtonClick(v);
		}else
		if(v.getId() == R.id.menuItemAccount){
			closeDrawer();
			navigator.currentFragment().defaultButtonClick(v);
		}else
		if(v.getId() == R.id.menuItemFipaFapa){
			closeDrawer();
			navigator.currentFragment().defaultButtonClick(v);
		}else
		if(v.getId() == R.id.menuItemCategory){
			closeDrawer();
			navigator.currentFragment().defaultButtonClick(v);
		}else
		if(v.getId() == R.id.menuItemAbout){
			closeDrawer();
			navigator.navigate(new FragmentTarget(AboutFragment.class, null));
		}else
		if(v.getId() == R.id.menuItemFeedback){
			closeDrawer();
			FeedbackDialog dialog = new FeedbackDialog(this);
			dialog.setup();
			dialog.show();
		}else
		if(v.getId() == R.id.menuItemLogoff){
			closeDrawer();
			ShareUtils.showMessage("شما از حساب کاربری خود خارج شدید", Config.MessageType.success);
			// Logging off clears the stored account and then navigates to the research home page.
			MyApp.settings.setAccount("",null);
			navigator.navigate(new FragmentTarget(ResearchHomeFragment.class, null), 0);
		}
	}
	public void menuClick(View v){
		// Works as a toggle. The user info is refreshed just before opening, so the drawer shows
		// the current account.
		if(drawerLayout.isDrawerOpen(Gravity.END)){
			drawerLayout.closeDrawers();
		}else{
			this.updateUserInfo();
			drawerLayout.openDrawer(Gravity.END);
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open drawer takes the back press first. Next the current fragment may consume it, and
		// then the navigator may pop a page; the exit check runs only when both decline.
		if(drawerLayout.isDrawerOpen(Gravity.END)){
			drawerLayout.closeDrawers();
		}else if(!navigator.currentFragment().onBackPressed() && !navigator.pop()){
			// Exit only when back is pressed twice within five seconds
			long milliSeconds = Calendar.getInstance().getTimeInMillis() - backPressTime.getTimeInMillis();
			if (milliSeconds > 5*1000L) {
				// The clock restarts only here, so the second press must come within 5 s of this
				// hint.
				Toast.makeText(this, "برای خروج مجددا دکمه بازگشت را کلیک  کنید", Toast.LENGTH_LONG).show();
				backPressTime = Calendar.getInstance();
			} else {
				super.onBackPressed();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels notification id 0 whenever the activity returns to the foreground.
		NotificationManager manager=(NotificationManager)this.getSystemService(Service.NOTIFICATION_SERVICE);
		manager.cancel(0);
	}
}
