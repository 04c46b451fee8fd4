/*
 * Shows a day's food log as one scrolling list split into meal sections, each backed by its own
 * LazyFoodLogAdapter and preceded by a header row. addResults sorts entries into per-meal
 * adapters, registers the non-empty ones in a fixed meal order, then updateTotals sums their
 * nutrition totals and hands them the saved favourite ids. The positional methods (getCount,
 * getItem, getItemViewType, getView) all walk the sections in insertion order, subtracting each
 * section's size (items plus one header) until the position falls inside one. The header list and
 * the section map share that order, and header rows always use view type 0.
 */
package com.torlavel.android.listview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.torlavel.android.R;
import com.torlavel.android.model.FoodLogEntries;
import com.torlavel.android.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Extends Sectioned Adapter so each list of items within a section is it's own lazy adapter
 */
public class LazySectionedFoodLogAdapter extends BaseAdapter implements View.OnClickListener {
  /**
   * LinkedHashMap keeps insertion order, which is the on-screen order every position walk relies
   * on.
   */
  public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
  /**
   * One row per section name, looked up by section index in getView, so its order must match the
   * map's.
   */
  public final ArrayAdapter<String> headers;
  public final static int TYPE_SECTION_HEADER = 0;
  private static final String TAG = "LazySectionedFoodLogAdapter";
  private Activity mActivity;
  private LayoutInflater mInflater;
  private Cookie mCookie;
  private DecimalFormat df = new DecimalFormat("#.#");
  /**
   * The four totals are only meaningful after updateTotals, which rebuilds them from the sections.
   */
  private float totalFat = 0;
  private float totalCals = 0;
  private float totalCarbs = 0;
  private float totalProtein = 0;
  private SharedPreferences prefs;

  public LazySectionedFoodLogAdapter(Activity activity, Cookie cookie) {
    mActivity = activity;
    mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mCookie = cookie;
    headers = new ArrayAdapter<String>(activity, R.layout.list_header);
    prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
  }
  
  /**
   * The header list and the section map must stay in the same order, because getView looks up a
   * header by its section index. A repeated name replaces that section's adapter and keeps its
   * single header, so the two stay aligned.
   */
  public void addSection(String section, Adapter adapter) {
    if (!sections.containsKey(section)) headers.add(section);
    sections.put(section, adapter);
    // a section's change (an entry deleted) is this list's change too
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }
    });
  }
  
  /**
   * Each call builds new per-meal adapters; a meal name already present has its adapter replaced,
   * while sections from an earlier call that are empty this time stay as they were.
   */
  public void addResults(ArrayList<FoodLogEntries> entries) {
    LazyFoodLogAdapter breakfast = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter morningSnack = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter lunch = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter afternoonSnack = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter dinner = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter eveningSnack = new LazyFoodLogAdapter(mActivity, mCookie);
    LazyFoodLogAdapter uncategorised = new LazyFoodLogAdapter(mActivity, mCookie);
    
    // group entries by meal name id
    for(FoodLogEntries entry : entries) {
      
      // Ids 1 to 6 route to the named meal adapters and any other id goes to the uncategorised
      // one; the case order here has no effect on display order.
      switch (entry.getFoodLogEntry().getMealNameId()) {
      case 1 :
        breakfast.addItem(entry);
        break;
      case 3 :
        lunch.addItem(entry);
        break;
      case 5 :
        dinner.addItem(entry);
        break;
      case 6 :
        eveningSnack.addItem(entry);
        break;
      case 4 :
        afternoonSnack.addItem(entry);
        break;
      case 2 :
        morningSnack.addItem(entry);
        break;
      default : 
        uncategorised.addItem(entry);
      }
    }
    
    Utils.getFavouriteIds(prefs);
    
    // Only meals with at least one entry get a section, and the order of these calls is the order
    // the sections appear on screen.
    if(breakfast.getCount() > 0) this.addSection("Breakfast", breakfast);
    if(morningSnack.getCount() > 0) this.addSection("Morning Snack", morningSnack);
    if(lunch.getCount() > 0) this.addSection("Lunch", lunch);
    if(afternoonSnack.getCount() > 0) this.addSection("Afternoon Snack", afternoonSnack);
    if(dinner.getCount() > 0) this.addSection("Dinner", dinner);
    if(eveningSnack.getCount() > 0) this.addSection("Evening Snack", eveningSnack);
    if(uncategorised.getCount() > 0) this.addSection("Uncategorized", uncategorised);
    
    this.updateTotals();
  }
  
  /**
   * Resets the totals to zero, then adds each section's totals; every section is cast to
   * LazyFoodLogAdapter, so a section added through addSection with another adapter type fails here
   * with ClassCastException.
   */
  public void updateTotals() {
  	this.setTotalFat(0);
    this.setTotalCals(0);
  	this.setTotalCarbs(0);
    this.setTotalProtein(0);
    
    ArrayList<Integer> favIds = Utils.getFavouriteIds(prefs);
    for (String cat : sections.keySet()){
  	  LazyFoodLogAdapter adapter = (LazyFoodLogAdapter) sections.get(cat);
  	  this.setTotalFat(this.getTotalFat() + adapter.getTotalFat());
  	  this.setTotalCals(this.getTotalCals() + adapter.getTotalCals());
  	  this.setTotalCarbs(this.getTotalCarbs() + adapter.getTotalCarbs());
  	  this.setTotalProtein(this.getTotalProtein() + adapter.getTotalProtein());
  	  // Each section gets the same favourite id list, read once from preferences.
  	  adapter.setFavIds(favIds);
  	}
  }

  @Override
  public int getCount() {
    // total together all sections, plus one for each section header
    int total = 0;
    // Example: sections holding 2 and 3 entries give (2+1)+(3+1) = 7 rows.
    for(Adapter adapter : this.sections.values())
      total += adapter.getCount() + 1;
    return total;
  }
  
  @Override
  public int getViewTypeCount() {              
      // assume that headers count as one, then total all sections
      int total = 1;
      for(Adapter adapter : this.sections.values()) {
          total += adapter.getViewTypeCount();
      }
      return total; 
  }
  
  @Override
  public Object getItem(int position) {
    for(String section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount() + 1;
      
      // check if position inside this section 
      if(position == 0) return section;
      // Example with sections of 2 and 3 entries: position 3 fails both checks in the first
      // section (size 3), becomes 0 and returns the second section's name; position 4 becomes 1
      // and returns that section's first entry.
      if(position < size) return adapter.getItem(position - 1);
      
      // otherwise jump into next section
      position -= size;
    }
    // A position past the last row gives null.
    return null;
  }
  
  @Override
  public int getItemViewType(int position) {
      int type = 1; // type 0 is for the headers, so start at 1
      for(String section : this.sections.keySet()) {
          Adapter adapter = sections.get(section);
          int size = adapter.getCount() + 1;
          
          // check if position inside this section 
          if(position == 0) return TYPE_SECTION_HEADER;
          // Each section's types are shifted by 1 plus the type counts of the sections before it,
          // so rows from different sections never share a type and a recycled view is only handed
          // back to the section that made it.
          if(position < size) return type + adapter.getItemViewType(position - 1);
          
          // otherwise jump into next section
          position -= size;
          type += adapter.getViewTypeCount();
      }
      // -1 marks a position past the last row.
      return -1;
  }
  
  public boolean areAllItemsSelectable() {
      return false;
  }
  
  @Override
  public boolean isEnabled(int position) {
      // Header rows can't be clicked or selected.
      return (getItemViewType(position) != TYPE_SECTION_HEADER);
  }
  
  @Override
  public long getItemId(int position) {
    // The id is the row position, so ids shift whenever sections are added or grow.
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int sectionnum = 0;
    for(String section : this.sections.keySet()) {
      Adapter adapter = sections.get(section);
      int size = adapter.getCount() + 1;
      
      // check if position inside this section 
      if(position == 0) return headers.getView(sectionnum, convertView, parent);
      if(position < size) return adapter.getView(position - 1, convertView, parent);
      
      // otherwise jump into next section
      position -= size;
      sectionnum++;
    }
    return null;
  }
  
  @Override
  public void onClick(View v) {
    // Only logs the clicked view's id.
    Log.v(TAG, "Row button clicked "+v.getId());
  }

	public float getTotalFat() {
		return totalFat;
	}

	public void setTotalFat(float totalFat) {
		this.totalFat = totalFat;
	}

	public float getTotalCals() {
		return totalCals;
	}

	public void setTotalCals(float totalCals) {
		this.totalCals = totalCals;
	}

	public float getTotalCarbs() {
		return totalCarbs;
	}

	public void setTotalCarbs(float totalCarbs) {
		this.totalCarbs = totalCarbs;
	}

	public float getTotalProtein() {
		return totalProtein;
	}

	public void setTotalProtein(float totalProtein) {
		this.totalProtein = totalProtein;
	}
}
