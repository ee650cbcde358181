/*
 * Converts the SDK's fourteen integer language codes to and from Locale objects,
 * "language_COUNTRY" strings and short codes. getLangType and langDefToLocale are inverses over
 * the thirteen named strings. Each method falls back to English for anything it does not
 * recognise.
 */
package com.xd.intl.common.base;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public abstract class Lang {
  public static final int ZH_CN = 0;
  public static final int ZH_TW = 1;
  public static final int EN = 2;
  public static final int TH = 3;
  public static final int ID = 4;
  public static final int KR = 5;
  public static final int JP = 6;
  public static final int DE = 7;
  public static final int FR = 8;
  public static final int PT = 9;
  public static final int ES = 10;
  public static final int TR = 11;
  public static final int RU = 12;
  public static final int VI = 13;

  @IntDef({ ZH_CN, ZH_TW, EN, TH, ID, KR, JP, DE, FR, PT, ES, TR, RU, VI}) @Retention(RetentionPolicy.SOURCE) public @interface Type {
  }

  /**
   * Indonesian uses the language code "in", matching the "in_ID" string below. EN and any unknown
   * value give Locale.US; for example, createLocale(2) and createLocale(42) both return en_US.
   */
  public static Locale createLocale(@Lang.Type int type) {
    if (type == ZH_CN) {
      return Locale.SIMPLIFIED_CHINESE;
    } else if (type == ZH_TW) {
      return Locale.TRADITIONAL_CHINESE;
    } else if (type == ID) {
      return new Locale("in");
    } else if (type == TH) {
      return new Locale("th");
    } else if (type == KR) {
      return Locale.KOREAN;
    } else if (type == JP) {
      return Locale.JAPANESE;
    } else if (type == DE) {
      return Locale.GERMAN;
    } else if (type == FR) {
      return Locale.FRENCH;
    } else if (type == PT) {
      return new Locale("pt");
    } else if (type == ES) {
      return new Locale("es");
    } else if (type == TR) {
      return new Locale("tr");
    } else if (type == RU) {
      return new Locale("ru");
    } else if (type == VI) {
      return new Locale("vi");
    } else {
      return Locale.US;
    }
  }

  /**
   * Matching is exact and case-sensitive, so "zh-CN" or "zh_cn" fall back to EN, and a null
   * argument throws NullPointerException. For example, "ko_KR" gives 5, and langDefToLocale(5)
   * gives back "ko_KR".
   */
  @Type public static int getLangType(String lang) {
    if (lang.equals("zh_CN")) {
      return ZH_CN;
    } else if (lang.equals("zh_TW")) {
      return ZH_TW;
    } else if (lang.equals("in_ID")) {
      return ID;
    } else if (lang.equals("th_TH")) {
      return TH;
    } else if (lang.equals("ko_KR")) {
      return KR;
    } else if (lang.equals("ja_JP")) {
      return JP;
    } else if (lang.equals("de_DE")) {
      return DE;
    } else if (lang.equals("fr_FR")) {
      return FR;
    } else if (lang.equals("pt_PT")) {
      return PT;
    } else if (lang.equals("es_ES")) {
      return ES;
    } else if (lang.equals("tr_TR")) {
      return TR;
    } else if (lang.equals("ru_RU")) {
      return RU;
    } else if (lang.equals("vi_VN")) {
      return VI;
    } else {
      return EN;
    }
  }

  /**
   * EN and unknown values give "en_US". So getLangType("en_GB") followed by langDefToLocale yields
   * "en_US", not the original input.
   */
  public static String langDefToLocale(@Type int type) {
    if (type == ZH_CN) {
      return "zh_CN";
    } else if (type == ZH_TW) {
      return "zh_TW";
    } else if (type == ID) {
      return "in_ID";
    } else if (type == TH) {
      return "th_TH";
    } else if (type == KR) {
      return "ko_KR";
    } else if (type == JP) {
      return "ja_JP";
    } else if (type == DE) {
      return "de_DE";
    } else if (type == FR) {
      return "fr_FR";
    } else if (type == PT) {
      return "pt_PT";
    } else if (type == ES) {
      return "es_ES";
    } else if (type == TR) {
      return "tr_TR";
    } else if (type == RU) {
      return "ru_RU";
    } else if (type == VI) {
      return "vi_VN";
    } else {
      return "en_US";
    }
  }

  /**
   * Short codes are not always the language part: zh_CN becomes "cn", zh_TW becomes "tw" and in_ID
   * becomes "id". Any other input, including en_US, gives "en", and a null input throws
   * NullPointerException.
   */
  public static String langToSimpleLocal(String language) {
    if (language.equals("zh_CN")) {
      return "cn";
    } else if (language.equals("zh_TW")) {
      return "tw";
    } else if (language.equals("in_ID")) {
      return "id";
    } else if (language.equals("th_TH")) {
      return "th";
    } else if (language.equals("ko_KR")) {
      return "ko";
    } else if (language.equals("ja_JP")) {
      return "ja";
    } else if (language.equals("de_DE")) {
      return "de";
    } else if (language.equals("fr_FR")) {
      return "fr";
    } else if (language.equals("pt_PT")) {
      return "pt";
    } else if (language.equals("es_ES")) {
      return "es";
    } else if (language.equals("tr_TR")) {
      return "tr";
    } else if (language.equals("ru_RU")) {
      return "ru";
    } else if (language.equals("vi_VN")) {
      return "vi";
    } else {
      return "en";
    }
  }
}
