/*
 * Binds a list of items into rows showing image, title, price and purchase controls chosen by item
 * type, and keeps a shared cart summary bar in step with the quantities picked. Each row is
 * inflated and wired once in getView. Plus and minus taps write straight into the item's qty,
 * check through isSamePartner that every picked item shares one partner, then redraw the bar
 * through setCartSummary. Tapping the bar runs addBulkCart, which checks connectivity and login,
 * POSTs every item with a positive qty, and opens the cart screen with the location and ids the
 * reply returns.
 */
package com.quavelio.ppwn.adpt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.CartPPOBAct;
import com.quavelio.ppwn.act.crt.csact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items list is held by reference. getCount, getView and the cart methods all read it, and the
 * stepper buttons write quantities back into its elements.
 */
public class AppListListDetailAdapter extends ArrayAdapter<Item> {
	private static final String TAG = AppListListDetailAdapter.class.getSimpleName();

	/**
	 * Keys read from the bulk-cart reply's item object, or written into each cart entry and the
	 * request parameters.
	 */
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_ITEM = "item";
	private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
	private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
	private static final String TAG_APP_VIEW_UID = "app_view_uid";
	private static final String TAG_PROVINCE       = "province";
	private static final String TAG_CITY           = "city";
	private static final String TAG_DISTRICT       = "district";
	private static final String TAG_DISTRICT_NAME  = "district_name";
	private static final String TAG_QTY = "qty";
	private static final String TAG_CART = "cart";

	/**
	 * Used both as the log prefix and as the request-queue tag for the bulk-cart request.
	 */
	private static final String TAG_ADD_BULK_CART = "add_bulk_cart";

	private Context context;
	private int resource;
	private ArrayList<Item> items;
	private int colorIndex;
	private RelativeLayout cartSummaryLayout;
	private TextView numItemView;
	private TextView totalCartView;
	private TextView seeCartView;
	private PrefManager prefManager;
	/**
	 * 0 draws rows as closed and any other value leaves them normal. Starts at 1 and is read only
	 * while a row is being inflated.
	 */
	private int is_open;
	/**
	 * CTA items go to Utility.CTAOnClick only when this is true; otherwise they open the item view
	 * like any other row.
	 */
	private boolean premium_flag;
	/**
	 * Handed on to Utility.CTAOnClick. addBulkCartOnline builds and queues its own local request
	 * instead.
	 */
	private StringRequest strReq;

	public AppListListDetailAdapter(Context ctx, int res, ArrayList<Item> items, int colorIndex, RelativeLayout cartSummaryLayout, StringRequest strReq, boolean premium_flag) {
		// The list is not given to the base class, so its own storage stays empty; getCount and
		// getView read from items instead.
		super(ctx, res);
		this.context = ctx;
		this.resource = res;
		this.items = items;
		this.colorIndex = colorIndex;
		this.cartSummaryLayout = cartSummaryLayout;
		this.prefManager = new PrefManager(ctx);
		this.premium_flag = premium_flag;
		this.strReq = strReq;
		this.numItemView  = cartSummaryLayout.findViewById(R.id.num_item);
		this.totalCartView= cartSummaryLayout.findViewById(R.id.total_cart);
		this.seeCartView  = cartSummaryLayout.findViewById(R.id.see_cart);
		this.is_open      = 1;
		Utility.changeTextColorFont(ctx, numItemView);
		Utility.changeTextColorFont(ctx, totalCartView);
		Utility.changeTextColorFont(ctx, seeCartView);
		// A tap anywhere on the summary bar starts the bulk-cart submission.
		cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addBulkCart();
			}
		});
	}

	/**
	 * Affects only rows inflated after the call, since closed styling is applied at inflation.
	 */
	public void setIsOpen(int value) {
		this.is_open = value;
	}

	private void addBulkCart() {
		// The cast needs an Activity context, or it throws ClassCastException. Offline shows a
		// toast; logged out opens the login screen; in neither case is the cart sent.
		if (Utility.isOnline((Activity) context)) {
			if (prefManager.isLoggedIn()) {
				addBulkCartOnline();
			}
			else {
				Intent i = new Intent(getContext(), LgnAct.class);
				context.startActivity(i);
			}
		}
		else
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}

	private void addBulkCartOnline() {
		// Disabling the bar stops a second tap from queuing a duplicate request. Both the success
		// and error listeners re-enable it.
		cartSummaryLayout.setEnabled(false);
		StringRequest strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_BULK_CART, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_RESPONSE, response));
				try {
					JSONObject jObj = new JSONObject(response);
					// Needs a JSON reply with a boolean error field. When it is false but item is
					// null, nothing opens and the bar is simply re-enabled.
					if (!jObj.getBoolean(Utility.TAG_ERROR)) {
						if (!jObj.isNull(TAG_ITEM)) {
							JSONObject jItem = jObj.getJSONObject(TAG_ITEM);
							// jItem must hold app_view_uid, province, city, district and
							// district_name. If any is missing, a JSONException skips the screen
							// and shows the reply_error toast. Parent and partner ids are optional
							// extras.
							Intent i = new Intent(getContext(), ctact.class);
							/* app_view_id */
							i.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, jItem.getString(TAG_APP_VIEW_UID));
							/* location */
							i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, jItem.getInt(TAG_PROVINCE));
							i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, jItem.getInt(TAG_CITY));
							i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, jItem.getInt(TAG_DISTRICT));
							i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, jItem.getString(TAG_DISTRICT_NAME));
							/* parent id */
							if (!jItem.isNull(TAG_PARENT_VIEW_UID))
								i.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, jItem.getString(TAG_PARENT_VIEW_UID));
							/* partner id */
							if (!jItem.isNull(TAG_PARTNER_VIEW_UID))
								i.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, jItem.getString(TAG_PARTNER_VIEW_UID));
							getContext().startActivity(i);
						}
					}
					else {
						// With error true, the server's message is both logged and shown to the
						// user.
						String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, errorMsg));
						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Parse failures fall through to the re-enable below, because the catch does
					// not return.
					e.printStackTrace();
					Toast.makeText(getContext(), R.string.reply_error, Toast.LENGTH_SHORT).show();
				}

				cartSummaryLayout.setEnabled(true);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure is only logged, with no toast, and the bar becomes tappable
				// again.
				Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
				cartSummaryLayout.setEnabled(true);
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to bulk cart url
				Map<String, String> params = new HashMap<>();
				// Volley calls getParams when it builds the request body, so items is read at send
				// time, not when the request is created.
				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());
				JSONArray array = new JSONArray();
				try {
					int size = items.size();
					for (int i = 0; i < size; i++) {
						// Only items with qty above 0 are sent. For example, quantities 2, 0, 1
						// give a two-entry array of view_uid and qty pairs. With no quantities the
						// cart value is an empty array.
						if (items.get(i).qty > 0) {
							JSONObject object = new JSONObject();
							object.put(TAG_VIEW_UID, items.get(i).view_uid);
							object.put(TAG_QTY, items.get(i).qty);
							array.put(object);
						}
					}
				}
				catch (JSONException e) {
					// A failed put leaves the array holding the entries added before it.
					e.printStackTrace();
				}
				params.put(TAG_CART, array.toString());
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_BULK_CART);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	// Rows are bound only when first inflated, so none is handed back as a convertView for
	// another item.
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// All binding and listener wiring happens only here, so a row reflects its item as it
		// stood at inflation. Later quantity changes reach qtyText through the stepper buttons,
		// not by rebinding.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			final ViewHolder viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
			final Item item = this.items.get(position);

			// The main image's file name is appended to the image base URL.
			final String url = Utility.URL_ITEM_IMAGE+item.images[Item.MAIN_IMAGE];
			Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
			viewHolder.titleText.setText(item.title);
			// A price of 0 or less blanks the detail text, and courier items stay blank even when
			// priced. Otherwise the currency is followed by the locale-grouped number, e.g.
			// currency X and price 15000 under an English locale give "X 15,000".
			if (item.price > 0) {
				if (item.type == Item.TYPE_COURRIER) {
					viewHolder.detailText.setText("");
				} else {
					viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
					/******************* strike through ***********************/
					TextView strikeThroughText = view.findViewById(R.id.price_before_discount);
					// The old price shows only when price_before_discount is positive. The OR
					// keeps the view's existing paint flags and adds strike-through.
					if (item.price_before_discount > 0) {
						strikeThroughText.setVisibility(View.VISIBLE);
						strikeThroughText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
						strikeThroughText.setPaintFlags(strikeThroughText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						strikeThroughText.setVisibility(View.GONE);
					}
					/**********************************************************/
				}
				Utility.changeTextColor(context, viewHolder.detailText);
			} else {
				viewHolder.detailText.setText("");
			}

			// Reads items.get(position) at click time. A CTA item with premium_flag becomes a
			// CTAButton built from content, style and label_search. Anything else opens the item
			// view for a result, which requires an AppCompatActivity context.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (items.get(position).type == Item.TYPE_CTA && premium_flag) {
						/**** CTA ***/
						CTAButton ctaButton = new CTAButton();
						ctaButton.value = items.get(position).content;
						ctaButton.type  = items.get(position).style;
						ctaButton.label = items.get(position).label_search;
						Utility.CTAOnClick(context, ctaButton, prefManager, strReq, null);
						/************/
					}
					else {
						Intent i = new Intent(context, ItmVActivity.class);
						i.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
						((AppCompatActivity) context).startActivityForResult(i, Utility.REQUEST_ITEM_VIEW);
					}
				}
			};

			Utility.changeBackgroundColor(context, viewHolder.buyButton);
			// Branches on type and purchasable: product with variants shows a buy button using the
			// shared listener; plain product shows the qty stepper; service opens csact; courier
			// uses the shared listener; PPOB opens CartPPOBAct; anything else hides the cart
			// controls.
			if (item.type == Item.TYPE_PRODUCT && item.purchasable) {
				if (item.use_variant) {
					viewHolder.cartLayout.setVisibility(View.VISIBLE);
					viewHolder.buyButton.setVisibility(View.VISIBLE);
					viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_variant));
					viewHolder.qtyText.setVisibility(View.GONE);
					viewHolder.minusButton.setVisibility(View.GONE);
					viewHolder.plusButton.setVisibility(View.GONE);
					viewHolder.buyButton.setOnClickListener(onClickListener);
				} else {
					viewHolder.cartLayout.setVisibility(View.VISIBLE);
					viewHolder.buyButton.setVisibility(View.GONE);
					viewHolder.qtyText.setVisibility(View.VISIBLE);
					viewHolder.minusButton.setVisibility(View.VISIBLE);
					viewHolder.plusButton.setVisibility(View.VISIBLE);
					viewHolder.qtyText.setText(String.valueOf(item.qty));
					// Checks the partner first, then parses the shown text and decrements without
					// going below 0. The result is copied into item.qty before the summary is
					// redrawn, e.g. "1" becomes 0 and may hide the bar.
					viewHolder.minusButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isSamePartner(item)) {
								try {
									int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
									if (qty > 0) viewHolder.qtyText.setText(String.valueOf(--qty));
									item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
								} catch (NumberFormatException ne) {
									viewHolder.qtyText.setText("0");
								}
								setCartSummary();
							} else
								Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
						}
					});

					viewHolder.plusButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isSamePartner(item)) {
								try {
									int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
									// Below max_qty a tap always adds 1. At or above it, adding
									// happens only when app_use_quantity is APP_USE_QUANTITY_NO;
									// e.g. with max_qty 5 and the other setting, 5 stays 5.
									if (qty >= item.max_qty) {
										if (item.app_use_quantity == Item.APP_USE_QUANTITY_NO)
											viewHolder.qtyText.setText(String.valueOf(++qty));
									} else viewHolder.qtyText.setText(String.valueOf(++qty));
									item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
								} catch (NumberFormatException ne) {
									viewHolder.qtyText.setText("0");
								}
								setCartSummary();
							} else
								Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// For purchasable products, image, title and price open the shared listener, while
				// the stepper or buy button handles the cart.
				viewHolder.image.setOnClickListener(onClickListener);
				viewHolder.titleText.setOnClickListener(onClickListener);
				viewHolder.detailText.setOnClickListener(onClickListener);
			} else if (item.type == Item.TYPE_SERVICE && item.purchasable) {
				viewHolder.cartLayout.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
				viewHolder.qtyText.setVisibility(View.GONE);
				viewHolder.minusButton.setVisibility(View.GONE);
				viewHolder.plusButton.setVisibility(View.GONE);
				viewHolder.buyButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getContext(), csact.class);
						i.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
						i.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
						context.startActivity(i);
					}
				});
			} else if (item.type == Item.TYPE_COURRIER && item.purchasable) {
				viewHolder.cartLayout.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
				viewHolder.qtyText.setVisibility(View.GONE);
				viewHolder.minusButton.setVisibility(View.GONE);
				viewHolder.plusButton.setVisibility(View.GONE);
				viewHolder.buyButton.setOnClickListener(onClickListener);
			} else if (item.type == Item.TYPE_PPOB && item.purchasable) {
				viewHolder.cartLayout.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setVisibility(View.VISIBLE);
				viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
				viewHolder.qtyText.setVisibility(View.GONE);
				viewHolder.minusButton.setVisibility(View.GONE);
				viewHolder.plusButton.setVisibility(View.GONE);
				viewHolder.buyButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getContext(), CartPPOBAct.class);
						i.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
						i.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
						context.startActivity(i);
					}
				});
			} else {
				// Rows with no purchase control become clickable as a whole.
				viewHolder.cartLayout.setVisibility(View.GONE);
				view.setOnClickListener(onClickListener);
			}

			// A CTA item's content is not shown as text; the click listener uses it as the CTA
			// value.
			if (items.get(position).type != Item.TYPE_CTA) {
				viewHolder.contentText.setText(item.content);
			}

			// Closed rows grey the title and price, hide the cart controls, and clear the row,
			// image, title and detail listeners set above.
			if (is_open == 0) {
				viewHolder.titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
				viewHolder.cartLayout.setVisibility(View.GONE);
				view.setOnClickListener(null);
				viewHolder.image.setOnClickListener(null);
				viewHolder.titleText.setOnClickListener(null);
				viewHolder.detailText.setOnClickListener(null);
				viewHolder.detailText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
			}

			// A per-item label overrides any buy text set by the type branches, even when the
			// button is hidden.
			if (item.text_buy != null)
				viewHolder.buyButton.setText(item.text_buy);
		}
		return view;
	}

	/**
	 * Returns false as soon as any item with qty above 0 has a different partner_view_uid from
	 * viewItem. A null id counts as "-1", so two nulls match. With nothing picked it returns true.
	 */
	private boolean isSamePartner(Item viewItem) {
		int size1 = items.size();
		for (int j = 0; j < size1; j++) {
			if (items.get(j).qty > 0) {
				String itemPartnerViewUid = items.get(j).partner_view_uid;
				if (itemPartnerViewUid == null) itemPartnerViewUid = "-1";
				String viewItemPartnerViewUid = viewItem.partner_view_uid;
				if (viewItemPartnerViewUid == null) viewItemPartnerViewUid = "-1";
				if (!itemPartnerViewUid.equals(viewItemPartnerViewUid)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sums qty times price and the total qty over items with qty above 0, e.g. 2×1000 plus 1×500
	 * gives 2500 for 3 items. The currency shown is taken from the last such item.
	 */
	private void setCartSummary() {
		int price = 0;
		int qty = 0;
		String currency = "";
		int size = items.size();
		for (int j = 0; j < size; j++) {
			if (items.get(j).qty > 0) {
				price += items.get(j).qty * items.get(j).price;
				qty   += items.get(j).qty;
				currency = items.get(j).currency;
			}
		}
		if (qty > 0) {
			cartSummaryLayout.setVisibility(View.VISIBLE);
			// The string resource serves as the format pattern, receiving the total qty.
			numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), qty));
			totalCartView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(price)));
		}
		else {
			cartSummaryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the row's child lookups and is stored as the view's tag. A field is null if the row
	 * layout lacks that id.
	 */
	public static class ViewHolder {
		public final ImageView image;
		public final TextView titleText;
		public final TextView detailText;
		public final TextView contentText;
		public final RelativeLayout cartLayout;
		public final TextView qtyText;
		public final Button minusButton;
		public final Button plusButton;
		public final Button buyButton;

		public ViewHolder(View view) {
			image       = view.findViewById(R.id.image);
			titleText   = view.findViewById(R.id.title);
			detailText  = view.findViewById(R.id.detail);
			contentText = view.findViewById(R.id.content);
			cartLayout  = view.findViewById(R.id.cart_layout);
			qtyText     = view.findViewById(R.id.quantity);
			minusButton = view.findViewById(R.id.minus);
			plusButton  = view.findViewById(R.id.plus);
			buyButton   = view.findViewById(R.id.buy_button);
		}
	}
}
