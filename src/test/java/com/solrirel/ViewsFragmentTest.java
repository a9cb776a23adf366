package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewsFragmentTest {
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		AppState.myPhone = "+33612345678";
		AppState.uniqueUserId = post("/rc/pulse", "devuid=me").replaceAll("\\D", "");
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ListView showViews() {
		MainActivity.instance.changeFragment(new ViewsFragment());
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) MainActivity.instance.findViewById(R.id.list);
	}

	private String status() {
		return ((TextView) MainActivity.instance.findViewById(R.id.txt_progress_status)).getText().toString();
	}

	@Test
	public void viewerOfMyNumberIsListedAndOpensTheContactScreen() throws Exception {
		String bob = post("/rc/pulse", "devuid=bob").replaceAll("\\D", "");
		post("/Users/n_edituser", "AutoCoding=" + bob + "&nickname=Bob&email=b%40x.org&gender=M");
		post("/rc/get_listing", "mynums=1&nid=4915112345678&dvuniqueuserid=" + bob);
		post("/rc/get_listing", "nid=33612345678&dvuniqueuserid=" + bob);
		final ListView list = showViews();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals("", status());
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(QuoteDialogActivity.class.getName(), next.getComponent().getClassName());
		Contact quote = (Contact) next.getSerializableExtra("Quote");
		assertEquals("Bob", quote.name);
		assertEquals("4915112345678", quote.number);
		assertEquals("de", quote.countryCode);
		assertEquals("b@x.org", quote.email);
	}

	@Test
	public void viewsWithoutTheirArrayAreMarkedFailed() throws Exception {
		HttpServer other = TestServer.answering("{\"rcpicpath\":\"/pics/\"}");
		ViewsFragment.searchStatus = "";
		ListView list = showViews();
		waitFor(() -> "failed".equals(ViewsFragment.searchStatus));
		assertEquals(null, list.getAdapter());
		other.stop(0);
	}

	@Test
	public void offlineAlertsAndServerErrorShowsTheErrorText() throws Exception {
		AppState.searchServerUrl += "/missing";
		ListView list = showViews();
		waitFor(() -> !status().startsWith("Please"));
		assertEquals(app.getString(R.string.connect_error), status());
		assertEquals(null, list.getAdapter());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		showViews();
		assertEquals("Internet Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", status());
	}
}
