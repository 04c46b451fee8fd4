package com.torlavel.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torlavel.android.ui.HomeActivity;
import com.torlavel.android.ui.LoginActivity;
import com.torlavel.android.ui.NutritionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestCase {
	@Test
	public void start() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		Intent next = awaitStarted(home);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void nutrition() {
		signIn();
		NutritionActivity n = Robolectric.setupActivity(NutritionActivity.class);
		await(() -> true);
	}
}
