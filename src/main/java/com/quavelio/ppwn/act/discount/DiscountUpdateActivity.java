package com.quavelio.ppwn.act.discount;

/**
 * The discount form for the discount of Utility.EXTRA_SELECTED_DISCOUNT_ID.
 */
public class DiscountUpdateActivity extends DiscountCreateActivity {
}
