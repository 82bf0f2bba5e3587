package com.quavelio.ppwn.wdg.tl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The partner screen's tab bar: the same tabs as the account's.
 */
public class PartnerInfoLayout extends AccountTabLayout {
    public PartnerInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
