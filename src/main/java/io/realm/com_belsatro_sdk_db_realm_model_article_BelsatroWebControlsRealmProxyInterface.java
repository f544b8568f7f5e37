/*
 * Declares the four boolean getter and setter pairs that the proxy implements, so the JSON helpers
 * can set fields through one type whether or not the object is managed.
 */
package io.realm;

public interface com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface {
  public boolean realmGet$isRefresh();
  public void realmSet$isRefresh(boolean value);
  public boolean realmGet$isBack();
  public void realmSet$isBack(boolean value);
  public boolean realmGet$isForward();
  public void realmSet$isForward(boolean value);
  public boolean realmGet$isOpenInBrowser();
  public void realmSet$isOpenInBrowser(boolean value);
}
