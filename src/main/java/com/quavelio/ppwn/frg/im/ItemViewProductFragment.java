/*
 * Shows one item's details in a fragment and lets the user like it, add it to a cart, message its
 * seller, share it or save the slider image on screen. onCreateView inflates the layout, caches
 * its views in a ViewHolder, wires the item-independent listeners in init(), takes the item from
 * the host activity once per instance and binds it in loadItem(). Like and cart actions first
 * check for a connection and a login, then post a Volley StringRequest kept in strReq; the
 * response handlers update itm and turn the buttons back on. Items that use variants go through
 * ProductVariantDialog, whose confirm button calls back into addCartVariant(). The options menu
 * and its handlers read the same itm field.
 */
package com.quavelio.ppwn.frg.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.itm.itdact;
import com.quavelio.ppwn.act.itm.itreact;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.adpt.itm.ItemImagePagerAdapter;
import com.quavelio.ppwn.adpt.itm.ItemReviewAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.wdg.dialog.BuySuccessDialog;
import com.quavelio.ppwn.wdg.dialog.ProductVariantDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets its item, its toolbar title view and an intent extra from the host activity, and saves no
 * instance state of its own, so a recreated fragment takes the item from the host again.
 */
public class ItemViewProductFragment extends Fragment {
    /**
     * Request tags and log labels for the add-to-cart and like calls; TAG_FLAG_LIKE is also the
     * key of the like flag, both in the request body and in the reply.
     */
    private static final String TAG_ADD_CART = "add_cart";
    private static final String TAG_ADD_CART_VARIANT = "add_cart_variant";
    private static final String TAG_FLAG_LIKE = "flag_like";
    /**
     * Fragment manager tags under which the success dialog and the variant dialog are shown.
     */
    private static final String TAG_BUY_SUCCESS = "buy_success";
    private static final String TAG_PRODUCT_VARIANT = "product_variant";

    /**
     * Form field names posted to the server; the variant array stores each entry's uid and
     * quantity under TAG_VARIANT_VIEW_UID and TAG_QTY.
     */
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_QTY = "qty";
    private static final String TAG_VARIANT = "variant";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_ITEM = "item";
    private static final String TAG_LIKE_ITEM = "like_item";

    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = ItemViewProductFragment.class.getSimpleName();

    private View rootView;
    /**
     * Replaced on every onCreateView, so listeners set on older views never touch the current
     * ones.
     */
    private ViewHolder viewHolder;

    private String view_uid;
    /**
     * Created in init(); read for the login state, the user token, the language and the icon color
     * choice.
     */
    private PrefManager prefManager;
    /**
     * The one item this fragment shows. The like reply writes flag_like back into it, and every
     * listener reads it when clicked, not when it was set up.
     */
    private Item itm;
    /**
     * Guards taking the item from the activity in onCreateView. It is reset in onDestroy; a view
     * rebuilt on the same instance keeps the item it has and binds it to the new views.
     */
    private Boolean isFirst = true;

    /**
     * Holds only the most recent request. Every send overwrites it, so onDestroyView cancels just
     * the newest one; the response handlers return early once the fragment is no longer added.
     */
    private StringRequest strReq;
    /**
     * The newest variant dialog; a successful variant purchase dismisses it.
     */
    private ProductVariantDialog productVariantDialog;
    /**
     * The dialog confirm button that started the current variant purchase, turned back on by every
     * failure path.
     */
    private View variantBuyButton;

    /**
     * setHasOptionsMenu(true) makes the host call onCreateOptionsMenu and onOptionsItemSelected
     * for this fragment.
     */
    public ItemViewProductFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Looks up every view once per inflated layout, so the bind and click code reuses the
     * references instead of searching the tree again.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;

        public final LinearLayout infoLayout;
        public final RelativeLayout productInfoLayout;
        public final TextView descriptionText;
        public final RelativeLayout expeditionLayout;
        public final TextView weightText;
        public final TextView originText;
        public final TextView expeditionText;
        public final LinearLayout sellerInfoLayout;
        public final TextView sellerInfoText;
        public final TextView sellerNameText;
        public final Button sellerInfoButton;
        public final ImageView sellerIcon;
        public final TextView soldText;
        public final TextView seenText;
        public final TextView likeText;
        public final TextView quantityText;
        public final FloatingActionButton likeFab;

        public final RelativeLayout ratingDiscussionLayout;
        public final TextView ratingText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView reviewText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;

        public final Button buyButton;
        public final Button messageButton;

        public ViewHolder(View root, Activity activity) {
            // The toolbar title lives in the activity's layout, not in this fragment's, so it is
            // found through the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            sliderLayout = root.findViewById(R.id.slider_layout);
            sliderPager = root.findViewById(R.id.slider_pager);
            titleText = root.findViewById(R.id.title);
            priceText = root.findViewById(R.id.price);
            priceBeforeDiscountText = root.findViewById(R.id.price_before_discount);

            infoLayout = root.findViewById(R.id.info_layout);
            productInfoLayout = root.findViewById(R.id.product_info_layout);
            descriptionText = root.findViewById(R.id.product_info_description);
            expeditionLayout = root.findViewById(R.id.expedition_layout);
            weightText = root.findViewById(R.id.product_info_weight);
            originText = root.findViewById(R.id.product_info_origin);
            expeditionText = root.findViewById(R.id.product_info_expedition);
            sellerInfoLayout = root.findViewById(R.id.seller_info_layout);
            sellerInfoText = root.findViewById(R.id.seller_info_text);
            sellerNameText = root.findViewById(R.id.seller_info_name);
            sellerInfoButton = root.findViewById(R.id.seller_info_view_button);
            sellerIcon = root.findViewById(R.id.seller_info_image);
            soldText = root.findViewById(R.id.product_sold);
            seenText = root.findViewById(R.id.product_seen);
            likeText = root.findViewById(R.id.product_like);
            quantityText = root.findViewById(R.id.product_quantity);
            likeFab = root.findViewById(R.id.like_fab);

            ratingDiscussionLayout = root.findViewById(R.id.rating_discussion_layout);
            ratingText = root.findViewById(R.id.product_rating_text);
            ratingLayout = root.findViewById(R.id.rating_layout);
            sellerRatingLayout = root.findViewById(R.id.seller_rating_layout);
            reviewList = root.findViewById(R.id.review_list);
            reviewSeeAllButton = root.findViewById(R.id.review_see_all);
            reviewText = root.findViewById(R.id.review_text);
            discussionIcon = root.findViewById(R.id.discussion_icon);
            discussionText = root.findViewById(R.id.discussion_text);
            sellerDiscussionRateText = root.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = root.findViewById(R.id.seller_info_rate_message);

            buyButton = root.findViewById(R.id.button_buy);
            messageButton = root.findViewById(R.id.button_message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frag_pdct, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // init() has to run first: it creates prefManager and sizes the slider, and loadItem()
        // then fills those views.
        init();

        // The item is taken from the hosting activity only when it is an ItmVActivity. Under any
        // other host itm stays null, and loadItem() fails on its first line, since it reads
        // itm.title with no check. Every new view is bound, also one rebuilt on this instance.
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof ItmVActivity)
                itm = ((ItmVActivity) getActivity()).getItm();
        }
        loadItem();

        return rootView;
    }

    /**
     * Sets up the listeners and colors that don't depend on item data; the click handlers read itm
     * only when tapped, so they work with an item bound afterwards.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        setSliderHeight();

        // The discussion icon and the discussion text share one listener, so tapping either opens
        // the same screen.
        View.OnClickListener reviewListener = v -> openDiscussion();
        viewHolder.discussionIcon.setOnClickListener(reviewListener);
        viewHolder.discussionText.setOnClickListener(reviewListener);

        // A null app_view_uid turns the tap into a no-op. A variant item opens the variant dialog;
        // any other item goes straight to addCart().
        viewHolder.buyButton.setOnClickListener(v -> {
            // seller is not disabled / removed
            if (itm.app_view_uid != null) {
                if (itm.use_variant) {
                    // A new dialog is built on each tap and replaces the field, so only the latest
                    // one is dismissed on success.
                    productVariantDialog = new ProductVariantDialog();

                    // The dialog's confirm button disables itself at once to stop double submits.
                    // It is turned back on when the buy fails, so a corrected count can be bought.
                    View.OnClickListener buyListener = v2 -> {
                        v2.setEnabled(false);
                        variantBuyButton = v2;
                        addCartVariant();
                    };
                    // The dialog receives the current strReq value, which can be null or a request
                    // that has already finished. Any requests the dialog makes are not tracked
                    // here and are not cancelled in onDestroyView.
                    productVariantDialog.init(strReq, prefManager, itm, buyListener);
                    productVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                } else
                    addCart();
            }
        });

        // Themes the price, the seller and see-all buttons, the buy button background and the like
        // button tint.
        Utility.changeTextColor(getContext(), viewHolder.priceText);
        Utility.changeTextColor(getContext(), viewHolder.sellerInfoButton);
        // Looks up the same view as viewHolder.buyButton, through the root view.
        Utility.changeBackgroundColor(getContext(), rootView.findViewById(R.id.button_buy));
        Utility.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);
        Utility.changeBackgroundTintColor(getContext(), viewHolder.likeFab);

        // With the color-icon option on, darker icon variants are used, here the black plus and in
        // onCreateOptionsMenu the black menu.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Same checks as addCart(), but because the confirm button was disabled before this call,
     * every path that sends no request turns it back on; otherwise the dialog would stay stuck.
     */
    private void addCartVariant() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                addCartVariantOnline();
            else {
                // Opens LgnAct when no user is logged in; nothing is retried when it returns.
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
                variantBuyButton.setEnabled(true);
            }

        } else {
            Toast.makeText(
                    getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT
            ).show();
            variantBuyButton.setEnabled(true);
        }
    }

    private void addCartVariantOnline() {
        // On success this removes the variant dialog and shows the success dialog. On a server
        // error or an unreadable reply it shows a toast and leaves the variant dialog open. On any
        // failure the dialog's buy button is enabled again.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_CART_VARIANT, response -> {
            // A reply can arrive after the fragment has been removed; returning early keeps
            // getActivity() and getContext() from being used while they may be null.
            if (!isAdded()) return;
            Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                // getBoolean throws JSONException when the key is missing or isn't a boolean,
                // which lands in the catch and shows the reply error toast.
                boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                if (!error) {
                    // The dialog is removed before the success dialog opens, so the two are never
                    // on screen together.
                    if (productVariantDialog != null)
                        productVariantDialog.dismiss();

                    // Back from the success dialog leaves this screen through the activity's back
                    // handling.
                    View.OnClickListener backListener = v -> getActivity().onBackPressed();
                    // Opens ctact with the seller and origin location; the parent and partner uids
                    // are added only when present.
                    View.OnClickListener cartListener = v -> {
                        Intent intent = new Intent(getContext(), ctact.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itm.province);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, itm.city);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itm.district);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itm.district_name);
                        if (itm.parent_view_uid != null)
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, itm.parent_view_uid);
                        if (itm.partner_view_uid != null)
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, itm.partner_view_uid);
                        startActivity(intent);
                    };
                    BuySuccessDialog dialog = new BuySuccessDialog();
                    dialog.setListener(backListener, cartListener);
                    dialog.show(getActivity().getSupportFragmentManager(), TAG_BUY_SUCCESS);
                } else {
                    // The server's own message is shown as it is; the dialog stays open so the
                    // user can change the counts and try again.
                    String error_msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_ERROR, error_msg));
                    Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                    variantBuyButton.setEnabled(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), R.string.reply_error, Toast.LENGTH_SHORT).show();
                variantBuyButton.setEnabled(true);
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_ERROR, error.getMessage()));
            // A network or HTTP error only logs and turns the button back on; the user sees no
            // toast.
            variantBuyButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the variant counts are
                // read from itm at that moment, not when the request was created.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, itm.view_uid);

                // Every entry in listProductVariants is sent, zero counts included. Two variants
                // with uids a and b and counts 2 and 0 give
                // [{"variant_view_uid":"a","qty":2},{"variant_view_uid":"b","qty":0}].
                JSONArray jVariants = new JSONArray();
                try {
                    for (int iVariant = 0, cnt = itm.listProductVariants.size(); iVariant < cnt; iVariant++) {
                        JSONObject jVariant = new JSONObject();
                        jVariant.put(TAG_VARIANT_VIEW_UID, itm.listProductVariants.get(iVariant).view_uid);
                        jVariant.put(TAG_QTY, itm.listProductVariants.get(iVariant).qty);
                        jVariants.put(jVariant);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // The array travels as one JSON string inside an ordinary form field.
                params.put(TAG_VARIANT, jVariants.toString());

                return params;
            }
        };
        // Queued under its tag through the app-wide queue; strReq keeps the reference that
        // onDestroyView cancels.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_CART_VARIANT);
    }

    private void setSliderHeight() {
        /*
        Calculate slider layout height by ratio at dimen. Based on screen width.
         */

        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows resource references to the final value; getFloat() needs the
        // dimen to be stored as a float.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height is width times ratio, truncated: a 1080 px wide screen with a ratio of 0.75 gives
        // 810 px.
        int height = (int) (displayMetrics.widthPixels * ratio);

        // Full width, computed height; replaces whatever layout params the slider had.
        RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height
        );
        viewHolder.sliderLayout.setLayoutParams(sliderParams);
    }

    /**
     * Binds every item field to the views. Each visibility is set in both directions, so binding
     * again on a rebuilt view gives the same result as the first bind.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(itm.title);

        setSlider();

        viewHolder.titleText.setText(itm.title);
        // A positive price shows the currency and the grouped number. Currency "USD" with price
        // 15000 in an English US locale gives "USD 15,000"; zero or less clears the text.
        if (itm.price > 0)
            viewHolder.priceText.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s %s",
                            itm.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price)
                    )
            );
        else
            viewHolder.priceText.setText(null);
        viewHolder.descriptionText.setText(itm.content);
        // Shipping details appear only when the seller uses expedition and the item can be bought;
        // both conditions must hold.
        if (itm.app_use_expedition != Item.USE_EXPEDITION_YES || !itm.purchasable)
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        else {
            viewHolder.weightText.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.item_view_weight_format),
                    itm.weight
            ));
            // The origin is filled in the order district, city, province, as the format string
            // expects.
            viewHolder.originText.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.item_view_origin_format),
                    itm.district_name,
                    itm.city_name,
                    itm.province_name
            ));
            viewHolder.expeditionText.setText(itm.expedition);

            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
        }
        viewHolder.sellerNameText.setText(itm.app_name);
        // Sold, seen, like and stock counts are shown as plain numbers with no locale grouping.
        viewHolder.soldText.setText(String.valueOf(itm.sold));
        viewHolder.seenText.setText(String.valueOf(itm.seen));
        viewHolder.likeText.setText(String.valueOf(itm.like));
        viewHolder.quantityText.setText(String.valueOf(itm.quantity));
        viewHolder.sellerDiscussionRateText.setText(String.format(
                Locale.getDefault(),
                getString(R.string.item_view_discussion_rate),
                itm.seller_discussion_rate
        ));
        viewHolder.sellerMessageRateText.setText(String.format(
                Locale.getDefault(),
                getString(R.string.item_view_message_rate),
                itm.seller_message_rate
        ));

        String image_url;

        // A partner uid picks the partner flow: the icon comes from the user photo path, and the
        // seller card, its button and the message button all open msgcvnac to the partner with
        // to-type 0, with no login check.
        if (itm.partner_view_uid != null) {
            image_url = Utility.URL_USER_PHOTO + itm.app_icon;

            View.OnClickListener messageListener = v -> {
                Intent intent = new Intent(getContext(), msgcvnac.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, itm.partner_view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                startActivity(intent);
            };
            viewHolder.sellerInfoLayout.setOnClickListener(messageListener);
            viewHolder.sellerInfoButton.setOnClickListener(messageListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button_message);
            viewHolder.messageButton.setOnClickListener(messageListener);
        } else {
            // Without a partner the icon comes from the app icon path and the seller card opens
            // AppViewActivity for app_view_uid.
            image_url = Utility.URL_APP_ICON + itm.app_icon;

            View.OnClickListener appViewListener = v -> {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                startActivity(intent);
            };
            viewHolder.sellerInfoLayout.setOnClickListener(appViewListener);
            viewHolder.sellerInfoButton.setOnClickListener(appViewListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button);
            // Messaging the seller needs a login. With one, it also needs app_view_uid, otherwise
            // the tap does nothing. Without one, LgnAct opens.
            viewHolder.messageButton.setOnClickListener(v -> {
                if (prefManager.isLoggedIn()) {
                    if (itm.app_view_uid != null) {
                        Intent intent = new Intent(getContext(), msgcvnac.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, itm.app_view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);

                        // Pre-fills the message with the title, a newline, the share text and a
                        // blank line: title "Mug" and share "x" give "Mug\nx\n\n".
                        intent.putExtra(
                                Utility.EXTRA_SELECTED_MESSAGE_CONTENT,
                                String.format("%s\n%s\n\n", itm.title, itm.share)
                        );

                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getContext(), LgnAct.class);
                    startActivity(intent);
                }
            });
        }

        // Final, so the anonymous Glide target can reach it after loadItem returns.
        final ImageView appIconView = viewHolder.sellerIcon;
        // Loads the seller icon as a bitmap with the center crop options, so setResource can turn
        // it into a round drawable before showing it.
        Glide.with(getActivity())
                .asBitmap()
                .load(image_url)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(appIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // A null resource leaves whatever the view already shows.
                        if (resource != null) {
                            // The view's resources, since the fragment may be detached before the
                            // image arrives.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(appIconView.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            appIconView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
        // Sets the like icon and its click action from the current flag_like.
        setLikeFab();

        Utility.setRating(getActivity(), viewHolder.sellerRatingLayout, itm.seller_rating);

        // Only the value 1 hides a section; any other value shows it. The same rule holds for
        // every hide_info flag below.
        if (itm.hide_info_like == 1)
            viewHolder.likeFab.setVisibility(View.GONE);
        else
            viewHolder.likeFab.setVisibility(View.VISIBLE);

        // The purchasable check further down runs after this and hides both layouts again for
        // items that can't be bought, so for those it overrides hide_info == 0.
        if (itm.hide_info == 1) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }

        if (itm.hide_info_seller == 1) {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
            viewHolder.sellerInfoText.setVisibility(View.GONE);
        } else {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
            viewHolder.sellerInfoText.setVisibility(View.VISIBLE);
        }

        if (itm.hide_info_product == 1)
            viewHolder.productInfoLayout.setVisibility(View.GONE);
        else
            viewHolder.productInfoLayout.setVisibility(View.VISIBLE);

        if (itm.hide_info_message == 1)
            viewHolder.messageButton.setVisibility(View.GONE);
        else
            viewHolder.messageButton.setVisibility(View.VISIBLE);

        // Only items that can be bought get review, discussion and rating data and a visible buy
        // button.
        if (itm.purchasable) {
            View.OnClickListener reviewListener = v -> openReview();
            viewHolder.ratingLayout.setOnClickListener(reviewListener);
            viewHolder.reviewText.setOnClickListener(reviewListener);
            // The review list needs at least one review and the rating section not hidden;
            // otherwise the list, its title and the see-all button go away while the count text
            // stays.
            if (itm.review_count > 0 && itm.hide_info_rating == 0) {
                // The empty header and footer views are added each time loadItem takes this
                // branch, once for each new view.
                viewHolder.reviewList.addHeaderView(new View(getActivity()));
                viewHolder.reviewList.addFooterView(new View(getActivity()));
                viewHolder.reviewSeeAllButton.setOnClickListener(reviewListener);
                // Shows the review entries that came with the item; the full list is behind the
                // see-all button, which opens the review screen.
                viewHolder.reviewList.setAdapter(new ItemReviewAdapter(
                        getContext(), R.layout.liviews, itm.reviews));
                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }
            // The counts are still shown when zero, through the count format strings.
            viewHolder.reviewText.setText(
                    String.format(getString(R.string.item_view_review_count), itm.review_count));
            viewHolder.discussionText.setText(
                    String.format(getString(R.string.item_view_discussion_count), itm.discussion_count));
            Utility.setRating(getActivity(), viewHolder.ratingLayout, itm.review_rating);
            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            // Not purchasable: every review, rating and info section and the buy button are
            // hidden, whatever the hide_info flags say.
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
        }

        // A null text_buy leaves the button's current label unchanged.
        if (itm.text_buy != null)
            viewHolder.buyButton.setText(itm.text_buy);

        // A positive old price is shown struck through, in the same currency and number format as
        // the current price.
        if (itm.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(
                    Locale.getDefault(),
                    "%s %s",
                    itm.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price_before_discount)
            ));
            // OR-ing the flag keeps the other paint flags, and doing it again on a rebind changes
            // nothing.
            viewHolder.priceBeforeDiscountText.setPaintFlags(
                    viewHolder.priceBeforeDiscountText.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);
        } else
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
    }

    /**
     * The icon shows the current state and a tap sends the opposite. Enabling the button here also
     * ends the disabled state set by likeItemOnline.
     */
    private void setLikeFab() {
        if (itm.flag_like) {
            viewHolder.likeFab.setImageResource(R.drawable.like);
            viewHolder.likeFab.setOnClickListener(view -> likeItem(false));
        } else {
            viewHolder.likeFab.setImageResource(R.drawable.like_transparent);
            viewHolder.likeFab.setOnClickListener(view -> likeItem(true));
        }
        viewHolder.likeFab.setEnabled(true);
    }

    /**
     * Opens itreact for this item's uid; the review text, the rating row and the see-all button
     * all lead here.
     */
    private void openReview() {
        Intent intent = new Intent(getContext(), itreact.class);
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
        startActivity(intent);
    }

    /**
     * Opens itdact for this item's uid from the discussion icon or text.
     */
    private void openDiscussion() {
        Intent intent = new Intent(getContext(), itdact.class);
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
        startActivity(intent);
    }

    /**
     * Offline shows a toast; logged out opens LgnAct; only a logged-in user with a connection
     * sends the request.
     */
    private void likeItem(boolean flag) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                likeItemOnline(flag);
            else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }

        } else
            Toast.makeText(
                    getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT
            ).show();
    }

    private void likeItemOnline(boolean flag) {
        // Disabled until the reply or the error arrives, so repeated taps can't send overlapping
        // requests.
        viewHolder.likeFab.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_LIKE, response -> {
            if (!isAdded()) return;
            Log.d(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                if (!error) {
                    // A missing or null flag keeps the old like state and only turns the button
                    // back on.
                    if (!jObj.isNull(TAG_FLAG_LIKE)) {
                        // Any positive number counts as liked: 1 gives true, 0 gives false.
                        // setLikeFab then redraws the icon and turns the button back on.
                        itm.flag_like = jObj.getInt(TAG_FLAG_LIKE) > 0;
                        setLikeFab();
                    } else
                        viewHolder.likeFab.setEnabled(true);
                } else {
                    String error_msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, error_msg));
                    Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                    viewHolder.likeFab.setEnabled(true);
                }

            } catch (JSONException e) {
                // An unreadable reply only logs and turns the button back on, with no toast.
                e.printStackTrace();
                viewHolder.likeFab.setEnabled(true);
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
            viewHolder.likeFab.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, itm.view_uid);
                // The requested state, posted as "1" for like and "0" for unlike.
                params.put(TAG_FLAG_LIKE, flag ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIKE_ITEM);
    }

    /**
     * Gate for the plain purchase: connection first, then login; only then is addCartOnline()
     * called.
     */
    private void addCart() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                addCartOnline();
            else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }

        } else
            Toast.makeText(
                    getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT
            ).show();
    }

    private void addCartOnline() {
        // The buy button stays disabled while the request is in flight; every reply, error and
        // parse failure turns it back on.
        viewHolder.buyButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_CART, response -> {
            if (!isAdded()) return;
            Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                if (!error) {
                    // Same success dialog as the variant purchase, with the same back and cart
                    // actions.
                    View.OnClickListener backListener = v -> getActivity().onBackPressed();
                    View.OnClickListener cartListener = v -> {
                        Intent intent = new Intent(getContext(), ctact.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itm.province);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, itm.city);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itm.district);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itm.district_name);
                        if (itm.parent_view_uid != null)
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, itm.parent_view_uid);
                        if (itm.partner_view_uid != null)
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, itm.partner_view_uid);
                        startActivity(intent);
                    };
                    BuySuccessDialog dialog = new BuySuccessDialog();
                    dialog.setListener(backListener, cartListener);
                    dialog.show(getActivity().getSupportFragmentManager(), TAG_BUY_SUCCESS);
                    // Turned back on after a success as well, so the item can be added to the cart
                    // again.
                    viewHolder.buyButton.setEnabled(true);
                } else {
                    String error_msg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_ERROR, error_msg));
                    Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                    viewHolder.buyButton.setEnabled(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                viewHolder.buyButton.setEnabled(true);
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
            viewHolder.buyButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // A plain purchase sends only the token, the language and the item uid, with no
                // quantity.
                params.put(TAG_VIEW_UID, itm.view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_CART);
    }

    /**
     * Without an item or an image list the pager gets no adapter. A single image hides the dot
     * indicator with INVISIBLE, which keeps its space; two or more link the indicator to the
     * pager.
     */
    private void setSlider() {
        if (itm != null && itm.imagesView != null) {
            viewHolder.sliderPager.setAdapter(new ItemImagePagerAdapter(getActivity(), itm.imagesView));

            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            if (itm.imagesView.size() > 1)
                indicator.setViewPager(viewHolder.sliderPager);
            else
                indicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the newest request keeps its reply from reaching views that are being torn
        // down.
        if (strReq != null)
            strReq.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the guard makes onCreateView take the item from the host again if this instance
        // builds a view once more.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when hide_info_menu is 0; any other value leaves the fragment
        // without menu entries.
        if (itm.hide_info_menu == 0) {
            if (prefManager.getLayoutColorIcon())
                inflater.inflate(R.menu.list_black, menu);
            else
                inflater.inflate(R.menu.list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // Sends the item's share text as plain text through the system chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the chosen target open as its own task in recents.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, itm.share);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // The page check keeps get() within range. An empty or missing image list blocks the
            // download.
            if (getContext() != null && itm.imagesView != null &&
                    viewHolder.sliderPager.getCurrentItem() < itm.imagesView.size()) {
                // The image name is taken from the page shown at the moment of the tap.
                String imageName = itm.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                String imageUrl = Utility.URL_ITEM_IMAGE + imageName;
                // Loads the full image as a bitmap and hands it to Utility.saveImage once it is
                // ready.
                Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource,
                                                        @Nullable Transition<? super Bitmap> transition) {
                                // The file name is the one of the page showing at the tap, even
                                // if the user has swiped since.
                                Utility.saveImage(
                                        getContext(),
                                        resource,
                                        imageName
                                );
                            }
                        });
            }
        }
        // The base class result is returned for every item, share and download included.
        return super.onOptionsItemSelected(item);
    }
}
