/*
 * Gson's element type for food lists: each array item holds one Food under the key food.
 */
package com.torlavel.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * [{"food":{"id":1,"name":"Banana","serving_size":"1 medium (118 g)","calories":105,...}}]
 */
public class Foods {

	@SerializedName("food")
	private Food food;

	public Food getFood() {
		return food;
	}
}
