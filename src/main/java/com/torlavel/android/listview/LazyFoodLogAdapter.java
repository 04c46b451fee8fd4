/*
 * Feeds a ListView of the user's logged food entries and keeps nutrient totals for them. setItems
 * and addItem change the backing list and then run updateTotals, which rebuilds the fat, calorie,
 * carb and protein sums from every entry; callers read the sums through the getters. getView fills
 * a search-result style row from an entry. Its listeners either open the product screen for a Food
 * built from the entry or show a QuickAction menu with delete, a favourite toggle and details.
 * Deleting runs DeleteFoodLogEntryTask, which on an HTTP OK status drops the row, recomputes the
 * totals, refreshes the list and broadcasts a nutrition refresh.
 */
package com.torlavel.android.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.async.AddToFavouritesAsyncTask;
import com.torlavel.android.async.RemoveFromFavouritesAsyncTask;
import com.torlavel.android.model.Food;
import com.torlavel.android.model.FoodLogEntries;
import com.torlavel.android.model.FoodLogEntry;
import com.torlavel.android.util.UIUtils;
import com.torlavel.android.util.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class LazyFoodLogAdapter extends BaseAdapter implements OnClickListener{

    private static final String TAG = "LazyFoodLogAdapter";

    /**
     * Backing rows, each FoodLogEntries wrapping one FoodLogEntry. The totals below are derived
     * from this list and must be rebuilt whenever it changes.
     */
    private ArrayList<FoodLogEntries> mData = new ArrayList<FoodLogEntries>();
    private DecimalFormat df = new DecimalFormat("#.#");

    private LayoutInflater mInflater;

    private Activity mActivity;
    private ImageLoader mImageLoader;

    /**
     * Sums over mData as of the last updateTotals call.
     */
    private float totalFat = 0;
    private float totalCals = 0;
    private float totalCarbs = 0;
    private float totalProtein = 0;

    /**
     * Food ids marked favourite. After setFavIds(null) this is null, which getView and the menu
     * both check for.
     */
    private ArrayList<Integer> mFavIds = new ArrayList<Integer>();

    private Cookie mCookie;
    
    
    public LazyFoodLogAdapter(Activity activity, Cookie cookie) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader=new ImageLoader();
        mCookie = cookie;
    }

    /**
     * Keeps the caller's list by reference and rebuilds the totals from it at once, so the getters
     * match the new rows.
     */
    public void setItems(ArrayList<FoodLogEntries> foodLogEntries) {
        this.mData = foodLogEntries;
        updateTotals();
    }

    public void setFavIds(ArrayList<Integer> favIds) {
        this.mFavIds = favIds;
    }

    public void addFavId(int fId) {
        this.mFavIds.add(fId);
    }

    /**
     * Boxing selects remove(Object): removeFavId(3) on [7, 3] removes the value 3, not index 3.
     */
    public void removeFavId(int fId) {
        this.mFavIds.remove(new Integer(fId));
    }

    /**
     * Zeroes the four sums and adds every entry again instead of adjusting by differences, so any
     * change to mData needs only this one call. For example, entries of 120 and 80 calories give
     * totalCals 200, and an empty list gives all zeros.
     */
    private void updateTotals() {
        totalFat = 0;
        totalCals = 0;
        totalCarbs = 0;
        totalProtein = 0;

        for (FoodLogEntries entries : mData) {
            FoodLogEntry entry = entries.getFoodLogEntry();
            totalFat += entry.getTotalFatEaten();
            totalCals += entry.getCaloriesEaten();
            totalProtein += entry.getProteinEaten();
            totalCarbs += entry.getTotalCarbsEaten();
            Log.d(TAG, "in upDateTotals: " + entry.getFoodName());
        }
    }

    public void addItems(ArrayList<FoodLogEntries> foodLogEntries) {
        this.mData.addAll(foodLogEntries);
        throw new UnsupportedOperationException();
    }

    /**
     * Appends one entry and rebuilds the totals over the whole list.
     */
    public void addItem(FoodLogEntries foodLogEntry) {
        this.mData.add(foodLogEntry);
        updateTotals();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FoodLogEntry getItem(int position) {
        return mData.get(position).getFoodLogEntry();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        final ViewHolder holder;
        if (convertView == null) {
            vi = mInflater.inflate(R.layout.row_search_result, null);

            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.search_result_title);
            holder.image = (ImageView) vi.findViewById(R.id.search_result_image);
            holder.serving = (TextView) vi.findViewById(R.id.search_result_serving);
            holder.cals = (TextView) vi.findViewById(R.id.search_result_cals_tv);
            holder.fat = (TextView) vi.findViewById(R.id.search_result_fat_tv);
            holder.carbs = (TextView) vi.findViewById(R.id.search_result_carbs_tv);
            holder.protein = (TextView) vi.findViewById(R.id.search_result_protein_tv);
            holder.more = (ImageView) vi.findViewById(R.id.context_rail_affordance);
            holder.rail = (RelativeLayout) vi.findViewById(R.id.show_context_rail);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // There is no bounds fallback here, so position must be below getCount.
        FoodLogEntry entry = mData.get(position).getFoodLogEntry();
        holder.title.setText(entry.getFoodName());

        holder.image.setTag (entry.getFoodPictureUrl());

        holder.serving.setText(entry.getServingsEaten() + " servings");
        holder.cals.setText("cals " + entry.getCaloriesEaten());
        holder.fat.setText("fat " + df.format(entry.getTotalFatEaten()) + "g");
        holder.carbs.setText("carbs "+df.format(entry.getTotalCarbsEaten()) + "g");
        holder.protein.setText("protein "+df.format(entry.getProteinEaten()) + "g");

        // Favourite state is looked up by the entry's food id, not the entry id. Both branches set
        // the drawable so a recycled row loses a stale star.
        if (this.mFavIds != null && this.mFavIds.contains(entry.getFoodId())) {
            holder.serving.setCompoundDrawablesWithIntrinsicBounds(
                    mActivity.getResources().getDrawable(R.drawable.favorite),
                    null, null, null);
        } else {
            holder.serving.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
        }

        // Unlike the search adapter, binding here happens even when the picture URL is empty.
        mImageLoader.bind(holder.image, entry.getFoodPictureUrl(), null);

        holder.more.setOnClickListener(new OnItemClickListener(position));
        holder.rail.setOnClickListener(new OnItemClickListener(position));
        vi.setOnClickListener(new OnItemClickListener(position));

        return vi;
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "Row button clicked " + v.getId());
    }

    public static class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView serving;
        public TextView fat;
        public TextView protein;
        public TextView cals;
        public TextView carbs;
        public ImageView more;
        public RelativeLayout rail;
    }
    
    /**
     * Holds the position from binding time. The clicked view's id picks the action, and other ids
     * are ignored.
     */
    private class OnItemClickListener  implements OnClickListener{
        private int mPosition;

        OnItemClickListener(int position){
            this.mPosition = position;
        }

        @Override
        public void onClick(View view) {
            Log.v(TAG, "onItemClick for view " + view.getId()
                            + "at position" + this.mPosition);
            final FoodLogEntry entry = getItem(mPosition);

            switch (view.getId()) {
            case R.id.show_context_rail:
                // The product screen takes a Food, so the entry is converted and its JSON form is
                // attached before moving to that screen. The Details menu item repeats these
                // steps.
                Food food = Utils.foodFromFoodLogEntry(entry);

                String strFood = Utils.foodPojoToJson(food);
                food.setJson(strFood);
                Log.d(TAG, "food json:" + strFood);

                FlurryAgent.onEvent("LazyFoodLogAdapter: Food Log Entry clicked");
                UIUtils.goProduct(mActivity, food);
                break;

            case R.id.context_rail_affordance:
                FlurryAgent.onEvent("LazyFoodLogAdapter: Food Log Quick Action menu clicked");
                handleMenu(view, entry, this.mPosition);
                break;

            default:
                break;
            }
        }

        /**
         * Builds the popup for one entry, and the item listeners capture qa and entry as finals.
         */
        private void handleMenu(View view, final FoodLogEntry entry, int position) {
            final QuickAction qa = new QuickAction(view);

            ActionItem editThis = new ActionItem();

            editThis.setIcon(mActivity.getResources().getDrawable(R.drawable.i_ate_this));
            editThis.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, "Edit clicked", Toast.LENGTH_SHORT).show();
                }
            });

            ActionItem favThis = new ActionItem();
            favThis.setTitle("Favourite");
            favThis.setIcon(mActivity.getResources().getDrawable(
                            R.drawable.star));
            favThis.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyFoodLogAdapter: Add to favorites clicked from Quick Action Menu");
                    // The favourite tasks get the food id, not the entry id, together with the
                    // shared favourite list and this adapter.
                    new AddToFavouritesAsyncTask(mActivity, mCookie,
                            LazyFoodLogAdapter.this, mFavIds, entry.getFoodId())
                            .execute();
                    qa.dismiss();
                }

            });

            ActionItem unFavThis = new ActionItem();
            unFavThis.setIcon(mActivity.getResources().getDrawable(
                            R.drawable.star_selected));
            unFavThis.setTitle("Un Favourite");
            unFavThis.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyFoodLogAdapter: Remove from favorites clicked from Quick Action Menu");
                    new RemoveFromFavouritesAsyncTask(mActivity, mCookie,
                            LazyFoodLogAdapter.this, mFavIds, entry.getFoodId())
                            .execute();
                    qa.dismiss();
                }

            });


            ActionItem selectThis = new ActionItem();

            selectThis.setTitle("Details");
            selectThis.setIcon(mActivity.getResources().getDrawable(
                            R.drawable.magnifyingglass));
            selectThis.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Food food = Utils.foodFromFoodLogEntry(entry);
                    String strFood = Utils.foodPojoToJson(food);
                    food.setJson(strFood);
                    Log.d(TAG, "food json:" + strFood);

                    FlurryAgent.onEvent("LazyFoodLogAdapter: View Product Details clicked from Quick Action Menu");
                    UIUtils.goProduct(mActivity, food);
                }

            });

            ActionItem deleteThis = new ActionItem();

            deleteThis.setIcon(mActivity.getResources().getDrawable(R.drawable.trash));
            deleteThis.setTitle("Delete");
            deleteThis.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyFoodLogAdapter: Delete Food Log Entry clicked from Quick Action Menu");
                    // Deleting uses the entry id on the server side and the row's entries, taken at
                    // the captured row position, locally.
                    new DeleteFoodLogEntryTask(entry, mPosition)
                                         .execute(entry.getId());
                    qa.dismiss();
                }
            });

            // The menu order is Delete first, then Un Favourite or Favourite based on the current
            // list, then Details.
            qa.addActionItem(deleteThis);

            if (mFavIds != null && mFavIds.contains(entry.getFoodId())) {
                qa.addActionItem(unFavThis);
            } else {
                qa.addActionItem(favThis);
            }
            qa.addActionItem(selectThis);

            qa.show();
        }        
    }

    public float getTotalFat() {
        return totalFat;
    }

    /**
     * This value is overwritten by the next updateTotals, which runs after every setItems, addItem
     * and successful delete.
     */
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

    /**
     * Deletes one entry remotely and then shows a progress dialog while the call runs. On success
     * it removes the row's entries and broadcasts a refresh.
     */
    private class DeleteFoodLogEntryTask  extends AsyncTask<Integer, Void, TorlaVelResponse> {
        /**
         * Each task has one dialog, shown in onPreExecute and dismissed in onPostExecute.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        private FoodLogEntry entry;
        /**
         * The row's entries, taken while the position is current.
         */
        private FoodLogEntries entries;
        
        public DeleteFoodLogEntryTask(FoodLogEntry entry, int position) {
            this.entry = entry;
            // Read at construction, while the position still points at the tapped row. It throws
            // IndexOutOfBoundsException if the position is no longer inside mData.
            this.entries = mData.get(position);
        }
     
        @Override
        protected void onPreExecute() { 
            progressDialog.setMessage(mActivity.getResources().getText(
                    R.string.removing_entry));
            progressDialog.show();
        }
     
        /**
         * Runs off the UI thread. params[0] is the entry id passed to execute.
         */
        @Override
        protected TorlaVelResponse doInBackground(Integer... params) {
            Log.d(TAG, "in doInBackground " + params[0]);
            return TorlaVel.deleteFoodLogEntry(mActivity, mCookie, params[0]);
        }
     
        @Override
        protected void onPostExecute(final TorlaVelResponse result) {
            // The dialog is dismissed before the result is checked, so neither outcome leaves it
            // showing.
            if (progressDialog.isShowing()){
                progressDialog.dismiss();                
            }
     
            Log.d(TAG , "in onPostExec and result is:" + result);
            // A null result or any status other than 200 counts as failure and leaves the list and
            // the totals unchanged.
            if (result != null && result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Toast.makeText(mActivity, "successfully deleted", Toast.LENGTH_SHORT).show();
                // This removes the row's entries themselves, as an earlier delete may have moved
                // them, and the totals are recomputed straight after so they match the list.
                mData.remove(this.entries);
                updateTotals();
                notifyDataSetChanged();

                // Sent after the local list and totals are updated, and it carries only the action
                // string, with no extras.
                Intent intent = new Intent("com.torlavel.android.app.intent.action.NUTRITION_REFRESH");
                mActivity.sendBroadcast(intent);         
            } else {
                Toast.makeText(mActivity, "something went wrong :(", Toast.LENGTH_SHORT).show();
            }
        }
    }    
}
