/*
 * Holds one product review: the reviewer's photo and name, an optional comment, a rating and up to
 * five image strings. Both constructor modes read the same keys the same way. fromItemView and
 * fromItemReview turn a JSON array into a list, skipping elements that are not objects.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {

	// CONSTANT
	public static final int N_IMAGES = 5;


	public static final int FROM_ITEM_VIEW = 0;
	public static final int FROM_ITEM_REVIEW = 1;


	// big set //

	public String photo;
	public String name;
	public String comment;
	public int rating;
	public ArrayList<String> imagesView;


	private static final String TAG_PHOTO = "photo";
	private static final String TAG_NAME = "name";
	private static final String TAG_COMMENT = "comment";
	private static final String TAG_RATING = "rating";


	/**
	 * Key names for the N_IMAGES image slots; the loops index this array up to N_IMAGES, so the
	 * two must stay the same length.
	 */
	private static final String[] TAG_IMAGES = {
			"image",
            "image2",
            "image3",
            "image4",
            "image5"
	};

	
	public Review(JSONObject review, int from_review) {

		// from item_view
		if (from_review == FROM_ITEM_VIEW) {

			try {
				// photo and name are required. If either is missing, the exception is printed, and
				// comment, rating and imagesView stay unset, with imagesView left null.
				this.photo = review.getString(TAG_PHOTO);
				this.name = review.getString(TAG_NAME);
				this.comment = (review.isNull(TAG_COMMENT) ? null : review.getString(TAG_COMMENT));
				this.rating = (review.isNull(TAG_RATING) ? 0 : review.getInt(TAG_RATING));

				this.imagesView = new ArrayList<String>();
				// Absent slots are skipped rather than stored as null, so a review with only image
				// and image3 gives a two-entry list whose positions don't match the slot numbers.
				for (int n=0; n < N_IMAGES; ++n){
					if (!review.isNull(TAG_IMAGES[n])) {
						this.imagesView.add(review.getString(TAG_IMAGES[n]));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// from item_review
		else if(from_review == FROM_ITEM_REVIEW){

			try {
				this.photo = review.getString(TAG_PHOTO);
				this.name = review.getString(TAG_NAME);
				this.comment = (review.isNull(TAG_COMMENT) ? null : review.getString(TAG_COMMENT));
				this.rating = (review.isNull(TAG_RATING) ? 0 : review.getInt(TAG_RATING));

				this.imagesView = new ArrayList<String>();
				for (int n=0; n < N_IMAGES; ++n){
					if (!review.isNull(TAG_IMAGES[n])) {
						this.imagesView.add(review.getString(TAG_IMAGES[n]));
					}
				}
			} catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	// get all value from jsonArray
	public static ArrayList<Review> fromItemView(JSONArray jsonObjects){

		ArrayList<Review> reviews = new ArrayList<Review>();

		for (int i = 0; i < jsonObjects.length(); i++) {

			try {
				reviews.add(new Review(jsonObjects.getJSONObject(i), FROM_ITEM_VIEW));

			} catch (JSONException e){
				e.printStackTrace();
			}
		}

		return reviews;
	}

	// get all value from jsonArray from_item_review
	public static ArrayList<Review> fromItemReview(JSONArray jsonObjects){

		ArrayList<Review> reviews = new ArrayList<Review>();

		for (int i = 0; i < jsonObjects.length(); i++){

			try {
				reviews.add(new Review(jsonObjects.getJSONObject(i), FROM_ITEM_REVIEW));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return reviews;
	}
}
