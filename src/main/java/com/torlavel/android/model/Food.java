/*
 * Gson maps the API's snake_case food fields onto this class, and screens pass instances to each
 * other as JSON text.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One catalogue food with its per-serving nutrition. The JSON it came from travels with it between
 * screens (setJson/getJson); Gson leaves that transient field out.
 */
public class Food {

	private int id;
	private String name;
	@SerializedName("serving_size")
	private String servingSize;
	private int calories;
	@SerializedName("total_fat")
	private float totalFat;
	@SerializedName("total_carbs")
	private float totalCarbs;
	private float protein;
	@SerializedName("food_picture_url")
	private String foodPictureUrl;

	/**
	 * transient keeps this field out of Gson in both directions, so a parsed Food has json null
	 * until setJson is called, and serialising never nests the text inside itself.
	 */
	private transient String json;

	public int getId() {
		return id;
	}
	/**
	 * The setters serve Utils.foodFromFoodLogEntry, which builds a partial Food with only the id,
	 * name and picture set.
	 */
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getServingSize() {
		return servingSize;
	}
	public int getCalories() {
		return calories;
	}
	public float getTotalFat() {
		return totalFat;
	}
	public float getTotalCarbs() {
		return totalCarbs;
	}
	public float getProtein() {
		return protein;
	}
	public String getFoodPictureUrl() {
		return foodPictureUrl;
	}
	public void setFoodPictureUrl(String foodPictureUrl) {
		this.foodPictureUrl = foodPictureUrl;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
}
