package com.solrirel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.solrirel.menu.ResideMenu;

/**
 * The main screen: a menu button, the balance and the fragment picked from the side menu. It is
 * singleTask, so a later start with "reload_listing" arrives in onNewIntent. The "command" and
 * "param_value" extras that SplashActivity forwards are accepted and not read.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Set in onCreate and cleared only by the same instance. An older activity being destroyed
	 * therefore cannot clear a newer one.
	 */
	public static MainActivity instance;
	private ResideMenu resideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		setUpMenu();
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resideMenu.openMenu();
			}
		});
		// The saved balance is shown at once. The background refresh below may replace it later.
		updateBalance(new BalanceChecker(this).loadSavedBalance());
		// The server's balance replaces the saved one when it comes; refreshBalance blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new BalanceChecker(MainActivity.this).refreshBalance();
			}
		}).start();
		// On recreation the fragment manager restores the fragment that was shown, so a new
		// HomeFragment is added only on first creation.
		if (savedInstanceState == null) {
			changeFragment(new HomeFragment());
		}
	}

	private void setUpMenu() {
		resideMenu = new ResideMenu(this);
		resideMenu.addMenuItem(getString(R.string.menu_home), new View.OnClickListener() {
			public void onClick(View v) { changeFragment(new HomeFragment()); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_listing), new View.OnClickListener() {
			public void onClick(View v) { changeFragment(new ContactSearchFragment()); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_views), new View.OnClickListener() {
			public void onClick(View v) { changeFragment(new ViewsFragment()); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_profile), new View.OnClickListener() {
			public void onClick(View v) { changeFragment(new ProfileFragment()); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_balance), new View.OnClickListener() {
			public void onClick(View v) { startActivity(new Intent(MainActivity.this, BalanceDialogActivity.class)); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_remove_ads), new View.OnClickListener() {
			public void onClick(View v) { startActivity(new Intent(MainActivity.this, Ads_removal_DialogActivity.class)); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_social_network), new View.OnClickListener() {
			public void onClick(View v) { openWebPage("social_net"); }
		});
		resideMenu.addMenuItem(getString(R.string.menu_privacy_policy), new View.OnClickListener() {
			public void onClick(View v) { openWebPage("privacy_policy"); }
		});
	}

	private void openWebPage(String page) {
		Intent intent = new Intent(this, SocialNetwork.class);
		// The key and the page names must match what SocialNetwork reads.
		intent.putExtra("diro", page);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this newest intent instead of the one that first created the
		// activity.
		setIntent(intent);
		// Any value, even an empty string, triggers the reload. Only a missing extra does not.
		if (intent.getStringExtra("reload_listing") != null) {
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// instanceof is false for null, so an empty container is skipped.
			if (shown instanceof Callback) {
				((Callback) shown).onComplete();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/** Shows the fragment in place of the current one. It may be called from any thread. */
	public void changeFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Allows the commit after the state has been saved instead of throwing, at the
				// cost of losing this change if the state is restored.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, fragment)
						.commitAllowingStateLoss();
			}
		});
	}

	public ResideMenu getResideMenu() {
		return resideMenu;
	}

	/** Called by a fragment as it sets up its screen: the side menu is closed. */
	public void prepareScreen() {
		// The menu exists only after onCreate has run setUpMenu.
		resideMenu.closeMenu();
	}

	/** Shows "my balance : N". It may be called from any thread. */
	public void updateBalance(final String balance) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.txt_main_balance)).setText(
						getString(R.string.my_balance) + " : " + balance);
			}
		});
	}
}
