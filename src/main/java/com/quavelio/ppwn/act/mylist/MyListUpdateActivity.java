package com.quavelio.ppwn.act.mylist;

/**
 * The product form for the product of Utility.EXTRA_SELECTED_LIST_ID; RESULT_OK once saved.
 */
public class MyListUpdateActivity extends MyListCreateActivity {
}
