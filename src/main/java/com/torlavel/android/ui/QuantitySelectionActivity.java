/*
 * Collects a serving amount from a whole-number wheel (0 to 9) and a fraction wheel, next to a
 * fixed one-item "servings" label wheel. It forwards that amount, the food JSON and the meal-time
 * id from the intent to the date selection step. A shared change listener keeps the combined
 * amount from being zero, and Next adds the two wheel values into a float.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.torlavel.android.R;
import com.torlavel.android.util.UIUtils;
import com.flurry.android.FlurryAgent;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Lets the user pick the number of servings eaten.
 */
public class QuantitySelectionActivity extends Activity {
	public static final String TAG = "QuantitySelectionActivity";
	String json = null;
	/**
	 * Display labels; index i here pairs with index i of floatFracValues, so the two arrays must
	 * stay the same length and order.
	 */
	String[] fracValues = { "--", "1/8", "1/4", "1/3", "1/2","2/3","3/4" }; 
	/**
	 * Index 0 ("--") adds nothing, and thirds are cut to three decimals, e.g. "2/3" adds 0.666.
	 */
	float[] floatFracValues = {0,0.125f,0.25f,0.333f,0.5f,0.666f,0.75f};

	private SharedPreferences prefs;
	WheelView decimalWheel;
	WheelView fractionWheel;
	int mealTimeId;
	float servings;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quantity_selection);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Bundle extras = getIntent().getExtras();
		if(extras == null) {
			throw new RuntimeException(getString(R.string.error_api_extras_missing));			
		} else {
			json = extras.getString(UIUtils.INTENT_EXTRA_FOOD_JSON);
			// Bundle.getInt yields 0 when this extra is absent.
			mealTimeId = extras.getInt(UIUtils.INTENT_EXTRA_MEALTIME);
		}	

		//initialize wheels
		decimalWheel = (WheelView) findViewById(R.id.quantity_decimal_wheel);
		// Labels "0" to "9" in order, so a wheel index equals the whole number it shows.
		String[] decimalValues = new String[10];
		for (int i = 0; i < decimalValues.length; i++) {
			decimalValues[i] = String.valueOf(i);
		}
		ArrayWheelAdapter<String> decAdapter = new ArrayWheelAdapter<String>(this, decimalValues);
		decAdapter.setItemResource(R.layout.view_wheel_text_item);
		decAdapter.setItemTextResource(R.id.text);
		decimalWheel.setViewAdapter(decAdapter);
		decimalWheel.setVisibleItems(5);
		// Starting at 1 with the fraction at "--" makes the default amount 1.0 servings.
		decimalWheel.setCurrentItem(1);
		
		fractionWheel = (WheelView) findViewById(R.id.quantity_fraction_wheel);
		ArrayWheelAdapter<String> fracAdapter = new ArrayWheelAdapter<String>(this, fracValues);
		fracAdapter.setItemResource(R.layout.view_wheel_text_item);
		fracAdapter.setItemTextResource(R.id.text);
		fractionWheel.setViewAdapter(fracAdapter);
		fractionWheel.setVisibleItems(5);
		
		WheelView servingWheel = (WheelView) findViewById(R.id.quantity_serving_wheel);
		String[] serving = { "servings" };
		ArrayWheelAdapter<String> servAdapter = new ArrayWheelAdapter<String>(this, serving);
		servAdapter.setItemResource(R.layout.view_wheel_text_item);
		servAdapter.setItemTextResource(R.id.text);
		servingWheel.setViewAdapter(servAdapter);
		servingWheel.setVisibleItems(5);
		
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Log.d(TAG, "in onChangedWheelListener");
				// avoid a zero quantity
				if((decimalWheel.getCurrentItem() == 0) && (fractionWheel.getCurrentItem() == 0)){
					fractionWheel.setCurrentItem(1, true);
				}
			}
		};
		
		// One listener on both wheels, because either wheel can bring the total to zero.
		decimalWheel.addChangingListener(wheelListener);	
		fractionWheel.addChangingListener(wheelListener);
    }//end.onCreate()
    
	public void onClickHandler(View target) {
    	switch (target.getId()) {
		case R.id.footer_previous_btn:
    		FlurryAgent.onEvent(TAG + ": Cancel button pressed");
    		// Closes this step without passing anything on.
    		finish();
    	break;
    	case R.id.footer_next_btn:
    		FlurryAgent.onEvent(TAG + ": Next button pressed");
    		// Wheel indexes are turned into values, e.g. whole wheel at 2 and fraction wheel at
    		// index 4 ("1/2") gives 2 + 0.5 = 2.5 servings.
    		servings = decimalWheel.getCurrentItem() + floatFracValues[fractionWheel.getCurrentItem()];

    		UIUtils.goDateSelection(this,json,mealTimeId,servings);
    	break;
    	}
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}

    @Override
	protected void onStop() {
		super.onStop();		
		//End flurry session
		FlurryAgent.onEndSession(this);
	}
	
}
