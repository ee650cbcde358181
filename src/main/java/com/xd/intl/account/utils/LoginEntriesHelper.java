package com.xd.intl.account.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.utils.Res;

import java.util.List;

/**
 * Maps login types to their names, bind configs, icons and sign-in buttons.
 */
public class LoginEntriesHelper {

    /**
     * An unknown type value gives DEFAULT.
     */
    public static LoginEntryType getLoginEntryTypeByType(int type) {
        // The first constant with that type value wins.
        for (LoginEntryType entryType : LoginEntryType.values()) {
            if (entryType.getType() == type) {
                return entryType;
            }
        }
        return LoginEntryType.DEFAULT;
    }

    /**
     * Matches the name ignoring case; an unknown name throws IllegalArgumentException.
     */
    public static LoginEntryType getLoginEntryTypeByName(String name) {
        for (LoginEntryType entryType : LoginEntryType.values()) {
            // A null name matches nothing and throws too.
            if (entryType.getName().equalsIgnoreCase(name)) {
                return entryType;
            }
        }
        throw new IllegalArgumentException("unknown login entry: " + name);
    }

    /**
     * Name matched ignoring case; a null list, null configs, null names or no match give null.
     */
    public static TDSConfig.BindEntriesConfig getLoginEntryConfig(String entry,
                                                                  List<TDSConfig.BindEntriesConfig> configList) {
        if (configList == null) return null;
        for (TDSConfig.BindEntriesConfig config : configList) {
            if (config != null && config.entryName != null && config.entryName.equalsIgnoreCase(entry)) {
                return config;
            }
        }
        return null;
    }

    /**
     * A guest account can be deleted when the guest entry may be unbound.
     */
    public static boolean isGuestConfigurationCanDeleteAccount(List<TDSConfig.BindEntriesConfig> configList) {
        TDSConfig.BindEntriesConfig guestConfig = getLoginEntryConfig(LoginEntryType.GUEST.getName(), configList);
        // Only a canUnBind of exactly 1 allows deleting; no guest config means false.
        return guestConfig != null && guestConfig.canUnBind == 1;
    }

    /**
     * The circle icon is the one of the icon row and the account list; the other sits on the
     * sign-in buttons.
     */
    public static int getLoginEntryRes(Activity activity, LoginEntryType type, boolean circle) {
        // A type named Guest gives "tds_login_guest_cir" for the round icon and "tds_login_guest"
        // otherwise.
        return Res.getDrawable(activity, "tds_login_" + type.getName().toLowerCase() + (circle ? "_cir" : ""));
    }

    /**
     * A full-width button with the entry's icon and name.
     */
    public static View createLoginVerView(Activity activity, LoginEntryType type, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        // 44 dp high with 12 dp above each button.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Res.dip2px(activity, 44));
        params.topMargin = Res.dip2px(activity, 12);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        // The icon sits at the start of the text, 8 dp from it.
        button.setCompoundDrawablesWithIntrinsicBounds(getLoginEntryRes(activity, type, false), 0, 0, 0);
        button.setCompoundDrawablePadding(Res.dip2px(activity, 8));
        button.setBackgroundResource(Res.getDrawable(activity, "tds_login_button_bg"));
        button.setText(Res.getStringValue(activity, "tds_login_with", type.getName()));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * A round icon of the entry, for the row below the buttons.
     */
    public static View createLoginHorView(Activity activity, LoginEntryType type, View.OnClickListener listener) {
        ImageView icon = new ImageView(activity);
        // 40 dp square with 10 dp on each side, so each icon takes 60 dp of the row.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(Res.dip2px(activity, 40), Res.dip2px(activity, 40));
        params.leftMargin = Res.dip2px(activity, 10);
        params.rightMargin = Res.dip2px(activity, 10);
        icon.setLayoutParams(params);
        icon.setImageResource(getLoginEntryRes(activity, type, true));
        icon.setContentDescription(type.getName());
        icon.setOnClickListener(listener);
        return icon;
    }
}
