/*
 * Parcelable ordered list of login entry types, built through the nested Builder. The Builder
 * starts from a list that already holds TapTap and appends each further entry once. The list is
 * written with writeList and rebuilt, using the enum's class loader, by the Parcel constructor or
 * by readFromParcel.
 */
package com.xd.intl.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Log in entry configuration
 */
public class LoginEntriesConfig implements Parcelable {

  /**
   * Insertion order is kept. The Builder keeps the list free of duplicates, but readFromParcel and
   * the Parcel constructor accept whatever the parcel holds.
   */
  private List<LoginEntryType> loginEntryList;

  public static final Parcelable.Creator<LoginEntriesConfig> CREATOR = new Parcelable.Creator<LoginEntriesConfig>() {
    public LoginEntriesConfig createFromParcel(Parcel in) {
      return new LoginEntriesConfig(in);
    }

    public LoginEntriesConfig[] newArray(int size) {
      return new LoginEntriesConfig[size];
    }
  };

  private LoginEntriesConfig() {
    loginEntryList = new ArrayList<>();
    //TapTap as the default entry
    loginEntryList.add(LoginEntryType.TAP_TAP);
  }

  public List<LoginEntryType> getLoginEntryList() {
    return loginEntryList;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeList(loginEntryList);
  }

  public void readFromParcel(Parcel src) {
    loginEntryList = new ArrayList<>();
    src.readList(loginEntryList, LoginEntryType.class.getClassLoader());
  }

  protected LoginEntriesConfig(Parcel in) {
    loginEntryList = new ArrayList<>();
    in.readList(loginEntryList, LoginEntryType.class.getClassLoader());
  }

  public static class Builder {

    /**
     * Each Builder owns one instance and build returns that same object, so entries added after
     * build change a config that has already been handed out.
     */
    private final LoginEntriesConfig config = new LoginEntriesConfig();

    public Builder addLoginEntry(LoginEntryType loginEntry) {
      if (!config.loginEntryList.contains(loginEntry)) {
        config.loginEntryList.add(loginEntry);
      }
      return this;
    }

    public LoginEntriesConfig build() {
      return config;
    }
  }
}
