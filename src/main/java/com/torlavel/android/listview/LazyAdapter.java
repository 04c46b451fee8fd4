/*
 * Feeds a ListView of food search results and opens actions for each row. The activity fills the
 * adapter through setItems or addItems and marks favourites through setFavIds, addFavId and
 * removeFavId. getView inflates or recycles a row and writes the food's name, serving size and
 * nutrients into it. It shows a star when the food's id is in the favourite list and attaches new
 * click listeners tied to the row position. Those listeners either open the product screen or pop
 * up a QuickAction menu, whose favourite toggle hands the shared favourite list and this adapter
 * to a background task.
 */
package com.torlavel.android.listview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavel.android.R;
import com.torlavel.android.async.AddToFavouritesAsyncTask;
import com.torlavel.android.async.RemoveFromFavouritesAsyncTask;
import com.torlavel.android.model.Food;
import com.torlavel.android.model.Foods;
import com.torlavel.android.util.UIUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.cookie.Cookie;

public class LazyAdapter extends BaseAdapter implements OnClickListener {

    private static final String TAG = "LazyAdapter";

    /**
     * Backing rows, each Foods wrapping one Food. setItems replaces the whole list and addItems
     * appends to it.
     */
    private ArrayList<Foods> mData = new ArrayList<Foods>();
    /**
     * Formats grams with at most one decimal and no trailing zero, so 2.46 shows as 2.5 and 3.0 as
     * 3.
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    private LayoutInflater mInflater;

    private Activity mActivity;
    public ImageLoader mImageLoader;

    /**
     * Ids of favourite foods. getView and the quick menu test membership with contains, and both
     * check for null because setFavIds accepts whatever list it is given.
     */
    private ArrayList<Integer> mFavIds = new ArrayList<Integer>();

    /**
     * Passed unchanged to the add and remove favourite tasks.
     */
    private Cookie mCookie;

    private SharedPreferences prefs;

    /**
     * The activity supplies the inflater, the resources for the star and menu icons, and the
     * context for moving to other screens.
     */
    public LazyAdapter(Activity activity, Cookie cookie) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader=new ImageLoader();
        mCookie = cookie;
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show on the next
     * getView.
     */
    public void setFavIds(ArrayList<Integer> foodIds) {
        this.mFavIds = foodIds;
    }

    public void addFavId(int fId) {
        this.mFavIds.add(fId);
    }

    /**
     * Boxing selects remove(Object), so a value is removed rather than an index: removeFavId(3) on
     * [7, 3] leaves [7]. Only the first match is removed.
     */
    public void removeFavId(int fId) {
        this.mFavIds.remove(new Integer(fId));
    }

    /**
     * Keeps the given list by reference and does not call notifyDataSetChanged, so the caller has
     * to refresh the list.
     */
    public void setItems(ArrayList<Foods> foodItems) {
        this.mData = foodItems;
    }

    /**
     * Appends to whatever list setItems last stored, which may be the caller's own list.
     */
    public void addItems(ArrayList<Foods> foodItems) {
        this.mData.addAll(foodItems);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Food getItem(int position) {
        return mData.get(position).getFood();
    }

    /**
     * Ids are plain positions, so an id does not stay with its food when rows are replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        final ViewHolder holder;
        // A null convertView means there is no row to recycle. The layout is inflated once and its
        // child views are cached in a ViewHolder tag, so later calls skip findViewById.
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

        Food food;
        // A position past the data gives an empty Food instead of an exception, and the row shows
        // that Food's default values.
        if(position >= mData.size()) {
            food = new Food();
        } else {
            food = mData.get(position).getFood();
        }

        holder.title.setText(food.getName());

        // The tag is overwritten with the current food's picture URL, replacing any URL from the
        // row's earlier use.
        holder.image.setTag (food.getFoodPictureUrl());

        holder.serving.setText(food.getServingSize());
        holder.cals.setText("cals " + food.getCalories());
        holder.fat.setText("fat " + df.format(food.getTotalFat()) + "g");
        holder.carbs.setText("carbs "+df.format(food.getTotalCarbs()) + "g");
        holder.protein.setText("protein " + df.format(food.getProtein()) + "g");

        // Both branches set the drawable because a recycled row may still show the star of a
        // favourite food it displayed before.
        if (this.mFavIds != null && this.mFavIds.contains(food.getId())) {
            holder.serving.setCompoundDrawablesWithIntrinsicBounds(
                    mActivity.getResources().getDrawable(R.drawable.favorite),
                    null, null, null);
        } else {
            holder.serving.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
        }

        // The image is bound only when the food has a picture URL. The click listeners are bound
        // on every call, so a recycled row acts on the food it shows now.
        if (!TextUtils.isEmpty(food.getFoodPictureUrl())) {
            mImageLoader.bind(holder.image, food.getFoodPictureUrl(), null);
        }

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
     * Keeps the adapter position from the last getView and looks up the Food only when clicked.
     * The clicked view's id picks the action, and any other id does nothing.
     */
    private class OnItemClickListener  implements OnClickListener{        
        private int mPosition;

        OnItemClickListener(int position){
            this.mPosition = position;
        }
        
        @Override
        public void onClick(View view) {
            Log.v(TAG, "onItemClick for view " + view.getId() + "at position"  + this.mPosition);
            // Reads the current list at click time using the stored position.
            Food food = getItem(mPosition);
            
            switch (view.getId()) {
            case R.id.context_rail_affordance:
                FlurryAgent.onEvent("LazyAdapter: Quick Action Menu clicked on search result");
                handleMenu(view, food);
                break;
            case R.id.show_context_rail:
                FlurryAgent.onEvent("LazyAdapter: Search item row clicked");
                UIUtils.goProduct(mActivity, food);
                break;
            default:
                break;
            }
        }
        
        /**
         * Builds a popup anchored to the tapped view. Each item's listener captures qa and food as
         * finals, performs its action, then dismisses the popup.
         */
        private void handleMenu(View view, final Food food) {
            final QuickAction qa = new QuickAction(view);

            ActionItem eatThis = new ActionItem();

            eatThis.setTitle("I ate this");
            eatThis.setIcon(mActivity.getResources().getDrawable(R.drawable.plus));
            eatThis.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyAdapter: I ate this clicked from Quick Action Menu");

                    UIUtils.goMealTimeSelection(mActivity, food);
                    qa.dismiss();
                }

            });

            ActionItem favThis = new ActionItem();
            favThis.setIcon(mActivity.getResources().getDrawable(
                            R.drawable.star));
            favThis.setTitle("Favorite");
            favThis.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyAdapter: Add to favorites clicked from Quick Action Menu");
                    // The task receives the shared favourite list and this adapter along with the
                    // food id, so getView and this menu read one favourite list.
                    new AddToFavouritesAsyncTask(mActivity, mCookie,
                            LazyAdapter.this, mFavIds, food.getId())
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
                    FlurryAgent.onEvent("LazyAdapter: Remove from favorites clicked from Quick Action Menu");
                    new RemoveFromFavouritesAsyncTask(mActivity, mCookie,
                            LazyAdapter.this, mFavIds, food.getId())
                            .execute();
                    qa.dismiss();                    
                }

            });

            ActionItem selectThis = new ActionItem();
            selectThis.setIcon(mActivity.getResources().getDrawable(
                            R.drawable.magnifyingglass));
            selectThis.setTitle("Details");
            selectThis.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlurryAgent.onEvent("LazyAdapter: View product detail clicked from Quick Action Menu");
                    UIUtils.goProduct(mActivity, food);
                    qa.dismiss();
                }

            });

            qa.addActionItem(eatThis);
            // mFavIds may be null, as in getView.
            if (mFavIds != null && mFavIds.contains(food.getId())) {
                qa.addActionItem(unFavThis);
            } else {
                qa.addActionItem(favThis);
            }
            qa.addActionItem(selectThis);

            qa.show();            
        }
    }
}
