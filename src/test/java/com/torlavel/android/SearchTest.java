/*
 * Robolectric tests of search results, product details and favourites, all run after AppTestCase
 * signs in. The helpers open a search the way a search intent does, find a ListView, read the
 * favourites the server holds by calling TorlaVel directly with the signed-in cookie, and decode
 * the food JSON that screens pass along. Loading is asynchronous, so each test waits with await on
 * adapter counts or stored favourite ids. It then compares what the UI shows with the preferences
 * and the server state.
 */
package com.torlavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.listview.EndlessSearchResultAdapter;
import com.torlavel.android.listview.LazyAdapter;
import com.torlavel.android.model.Food;
import com.torlavel.android.model.Foods;
import com.torlavel.android.ui.FavouritesActivity;
import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.MealTimeSelectionActivity;
import com.torlavel.android.ui.ProductActivity;
import com.torlavel.android.ui.SearchActivity;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestCase {

	/**
	 * The query goes in as the SearchManager.QUERY extra, which SearchActivity reads on creation.
	 */
	static SearchActivity search(String query) {
		return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra(SearchManager.QUERY, query)).setup().get();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	static List<Integer> serverFavouriteIds(Cookie cookie) {
		List<Integer> ids = new ArrayList<>();
		for (Foods f : (List<Foods>) TorlaVel.getFavourites(RuntimeEnvironment.getApplication(), cookie).getData()) {
			ids.add(f.getFood().getId());
		}
		return ids;
	}

	/**
	 * Turns the food JSON extra that screens pass to each other back into a Food.
	 */
	static Food food(Intent intent) throws Exception {
		return Utils.foodJsonToPojo(intent.getStringExtra(UIUtils.INTENT_EXTRA_FOOD_JSON));
	}

	@Test
	public void searchPagesRowsAndQuickActions() throws Exception {
		Cookie cookie = signIn();
		SearchActivity a = search("chocolate");
		ListView lv = list(a, R.id.search_results_lv);
		EndlessSearchResultAdapter endless = (EndlessSearchResultAdapter) lv.getAdapter();
		ListAdapter rows = endless.getWrappedAdapter();
		await(() -> rows.getCount() > 0);
		// The first page holds 10 rows.
		assertEquals(10, rows.getCount());
		// After one page the endless count is 10 + 1, and position 10 is the pending row. Showing
		// it fetches the next page, which brings 2 rows for 12 in all.
		endless.getView(endless.getCount() - 1, null, lv);
		await(() -> rows.getCount() == 12);
		// Showing the new pending row at position 12 fetches again. That fetch brings nothing, so
		// the pending row is dropped and the endless count falls from 13 to 12.
		endless.getView(endless.getCount() - 1, null, lv);
		await(() -> endless.getCount() == 12);
		assertEquals(12, rows.getCount());

		// A fresh row view for position 0, bound to the first food.
		View row = endless.getView(0, null, lv);
		Food first = (Food) rows.getItem(0);
		row.findViewById(R.id.show_context_rail).performClick();
		Intent product = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(first.getName(), food(product).getName());

		// The quick action must hand the same food to the meal-time screen.
		quickAction(row, "I ate this");
		Intent meal = shadowOf(a).getNextStartedActivity();
		assertEquals(MealTimeSelectionActivity.class.getName(), meal.getComponent().getClassName());
		assertEquals(first.getId(), food(meal).getId());

		// No left compound drawable on the serving text before the food is a favourite.
		assertNull(((TextView) row.findViewById(R.id.search_result_serving)).getCompoundDrawables()[0]);
		quickAction(row, "Favorite");
		await(() -> Utils.getFavouriteIds(prefs()).contains(first.getId()));
		// The server holds exactly that one id.
		assertEquals(Arrays.asList(first.getId()), serverFavouriteIds(cookie));
		// The old row view is not rebound when favourites change, so a new one is built to see the
		// drawable.
		row = endless.getView(0, null, lv);
		assertNotNull(((TextView) row.findViewById(R.id.search_result_serving)).getCompoundDrawables()[0]);

		quickAction(row, "Details");
		product = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(first.getId(), food(product).getId());
	}

	@Test
	public void nextPageOfflineShowsToastAndAddsNoRows() {
		signIn();
		SearchActivity a = search("chocolate");
		ListView lv = list(a, R.id.search_results_lv);
		EndlessSearchResultAdapter endless = (EndlessSearchResultAdapter) lv.getAdapter();
		ListAdapter rows = endless.getWrappedAdapter();
		await(() -> rows.getCount() > 0);
		// With network(null) set after the first page, the next fetch fails.
		network(null);
		endless.getView(endless.getCount() - 1, null, lv);
		// Equal counts mean the pending row was dropped after the failed fetch, with no rows
		// appended.
		await(() -> endless.getCount() == rows.getCount());
		assertEquals(a.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows.getCount());
	}

	@Test
	public void recycledRowActsOnItsOwnFood() throws Exception {
		signIn();
		SearchActivity a = search("banana");
		ListView lv = list(a, R.id.search_results_lv);
		// The rows adapter is cast to LazyAdapter to reach addItems and setFavIds.
		LazyAdapter rows = (LazyAdapter) ((EndlessSearchResultAdapter) lv.getAdapter()).getWrappedAdapter();
		await(() -> rows.getCount() > 0);
		// a food with no picture takes over the banana's row
		rows.addItems(new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"food\":{\"id\":99,\"name\":\"Tap Water\"}}", Foods.class))));
		// The banana row view is passed as convertView for position 1. This assumes the banana
		// search gives exactly one row, so the added food lands at position 1.
		View row = rows.getView(1, rows.getView(0, null, lv), lv);
		row.findViewById(R.id.show_context_rail).performClick();
		assertEquals("Tap Water", food(shadowOf(a).getNextStartedActivity()).getName());
		// The quick action is then tried with the favourite ids set to null.
		rows.setFavIds(null);
		quickAction(row, "Details");
		assertEquals("Tap Water", food(shadowOf(a).getNextStartedActivity()).getName());
	}

	@Test
	public void searchOfflineShowsToast() {
		signIn();
		network(null);
		SearchActivity a = search("chocolate");
		await(() -> true);
		assertEquals(a.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		// Offline, the search leaves the list without an adapter.
		assertNull(list(a, R.id.search_results_lv).getAdapter());
	}

	@Test
	public void productShowsFoodAndTogglesFavourite() throws Exception {
		Cookie cookie = signIn();
		@SuppressWarnings("unchecked")
		Food food = ((List<Foods>) TorlaVel.search(RuntimeEnvironment.getApplication(), cookie, "5000159400015", 1).getData()).get(0).getFood();
		Intent intent = new Intent().putExtra(UIUtils.INTENT_EXTRA_FOOD_JSON, Utils.foodPojoToJson(food));
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
		// The detail view shows the name in playboost_detail_coins and the serving in
		// playboost_detail_title.
		assertEquals("Dark Chocolate Bar", ((TextView) a.findViewById(R.id.playboost_detail_coins)).getText().toString());
		assertEquals("1 bar (40 g)", ((TextView) a.findViewById(R.id.playboost_detail_title)).getText().toString());
		ImageView image = (ImageView) a.findViewById(R.id.playboost_detail_image);
		await(() -> image.getDrawable() instanceof BitmapDrawable);
		// The picture is loaded asynchronously from the food's picture URL. The server's image is
		// 16 pixels wide.
		assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		CheckBox star = (CheckBox) a.findViewById(R.id.summary_star);
		// Food 1 starts as no favourite.
		assertFalse(star.isChecked());
		star.performClick();
		await(() -> Utils.getFavouriteIds(prefs()).contains(1));
		assertEquals(Arrays.asList(1), serverFavouriteIds(cookie));
		// A second click removes the favourite both locally and on the server.
		star.performClick();
		await(() -> Utils.getFavouriteIds(prefs()).isEmpty());
		assertTrue(serverFavouriteIds(cookie).isEmpty());
	}

	@Test
	public void favouritesListedAndStoredOrEmpty() {
		Cookie cookie = signIn();
		FavouritesActivity a = Robolectric.setupActivity(FavouritesActivity.class);
		ListView lv = list(a, R.id.favourites_lv);
		// The wait ends once the list has an empty view, when no favourite came back.
		await(() -> lv.getEmptyView() != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.favourites_empty_tv).getVisibility());

		// Adds ids 4 and then 2 on the server directly, in that order. A new screen must list
		// both, keep the server's order in the stored ids, and show Chocolate Milk first.
		TorlaVel.addFavourite(a, cookie, 4);
		TorlaVel.addFavourite(a, cookie, 2);
		a = Robolectric.setupActivity(FavouritesActivity.class);
		ListView lv2 = list(a, R.id.favourites_lv);
		await(() -> lv2.getAdapter().getCount() == 2);
		assertEquals("Chocolate Milk", ((Food) lv2.getAdapter().getItem(0)).getName());
		assertEquals(Arrays.asList(4, 2), Utils.getFavouriteIds(prefs()));
	}

	@Test
	public void favouritesExpiredSessionAndOffline() {
		signIn();
		// Replaces the session cookie with one the server no longer accepts.
		Utils.persistCookie(prefs(), new BasicClientCookie("torlavel_session", "expired"));
		FavouritesActivity a = Robolectric.setupActivity(FavouritesActivity.class);
		// An expired session sends the user home, clears the cookie and shows the auth-expired
		// toast.
		Intent home = awaitStarted(a);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertNull(Utils.retrieveCookie(prefs()));
		assertEquals(a.getString(R.string.login_auth_expired), ShadowToast.getTextOfLatestToast());

		signIn();
		network(null);
		// Signed in again but offline: the list shows its empty view, a network toast appears and
		// no screen is opened.
		FavouritesActivity b = Robolectric.setupActivity(FavouritesActivity.class);
		await(() -> list(b, R.id.favourites_lv).getEmptyView() != null);
		assertEquals(b.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(b).getNextStartedActivity());
	}
}
