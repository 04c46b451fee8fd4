/*
 * Lets the user pick a meal slot for a food item on a wheel and hands the choice on. onCreate
 * requires launch extras, keeps the food JSON string from them and fills the wheel with a fixed
 * list of meal labels. The Next button forwards that JSON and the wheel's selected index to
 * quantity selection; Previous and Cancel only close the screen. Analytics sessions open in
 * onStart and close in onStop.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.torlavel.android.R;
import com.torlavel.android.util.UIUtils;
import com.flurry.android.FlurryAgent;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class MealTimeSelectionActivity extends Activity {
	
	public static final String TAG = "MealTimeSelectionActivity";
	
	private SharedPreferences prefs;
	/**
	 * Labels in wheel order; the wheel reports a position in this array, and position 0 is the
	 * optional placeholder rather than a meal.
	 */
	String[] meals;
	String json = null;
	WheelView mealWheel = null;
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_selection);

        // setup context fields
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
	    // collect any intent extras
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras();
		// The screen cannot work without its extras, so a launch with none fails at once instead
		// of later on a null JSON.
		if ( bundle == null ) 
			throw new RuntimeException(getString(R.string.error_api_extras_missing));
		
		// Bundle.getString gives null when the key is absent, so json can still be null here; it
		// is passed on unchanged when Next is pressed.
		json = bundle.getString(UIUtils.INTENT_EXTRA_FOOD_JSON);	
		
		// disable footer Previous button
		Button previousBtn = (Button)findViewById(R.id.footer_previous_btn);
		// This is the first step of the flow, so Previous is hidden and Cancel is shown in its
		// place.
		previousBtn.setVisibility(View.GONE);
		
		// configure footer Cancel button
		Button cancelBtn = (Button)findViewById(R.id.footer_cancel_btn);
		cancelBtn.setVisibility(View.VISIBLE);
    	
    	// setup wheel view
    	mealWheel = (WheelView)findViewById(R.id.activity_meal_wheel);
    	// Adding items to the wheel
    	meals = new String[] { "Select Meal (Optional)", "Breakfast", "Morning Snack", "Lunch", "Afternoon Snack", "Dinner", "Evening Snack" };

    	ArrayWheelAdapter<String> mealAdapter = new ArrayWheelAdapter<String>(this, meals);
    	mealAdapter.setItemResource(R.layout.view_wheel_text_item);
    	mealAdapter.setItemTextResource(R.id.text);
    	// Items are inflated from the custom item layout, with each label placed in its view whose
    	// id is text.
    	mealWheel.setViewAdapter(mealAdapter);
    	
    	// Five rows are visible at once, with the selected row in the middle.
    	mealWheel.setVisibleItems(5);
    }
         
	/**
	 * Click handler / mapping for all layout clicks
	 * @param v the clicked view
	 */
	public void onClickHandler(View v) {

		switch (v.getId()) {
		case R.id.footer_previous_btn: // previous
			FlurryAgent.onEvent("MealTimeSelectionActivity: Previous button pressed");
			finish();
			break;
		case R.id.footer_cancel_btn: // cancel
			FlurryAgent.onEvent("MealTimeSelectionActivity: Cancel button pressed");
			finish();
			break;
		case R.id.footer_next_btn: // next
			FlurryAgent.onEvent("MealTimeSelectionActivity: Next button pressed");
			// Sends the raw wheel index, not the label: choosing Lunch passes 3, and leaving the
			// placeholder passes 0.
			UIUtils.goQuantitySelection(this, json, mealWheel.getCurrentItem());
			break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Starting here and ending in onStop keeps one analytics session per visible period of the
		// screen.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
