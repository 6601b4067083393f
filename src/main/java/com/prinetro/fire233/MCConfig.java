/*
 * Holds one process-wide configuration object that a parser fills through its setters and add
 * methods, and that the rest of the app reads back through getInstance. Scalar values are plain
 * fields that a later set call overwrites. Share and pay entries are appended to lists, and
 * free-form preferences live in a name-to-value map. No access to this state is synchronised.
 */
package com.prinetro.fire233;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration, filled by MCConfigXmlParser from res/xml/config.xml.
 */
public class MCConfig {

  /**
   * Created eagerly when the class loads, so getInstance never returns null and every caller
   * shares the same state, including separate tests run in one process.
   */
  private static final MCConfig sInstance = new MCConfig();

  private String mcName;
  private String mcDescription;
  private String mcAppVersion;
  private String mcGameId;
  private String mcAppId;
  private String mcIndexUrl;
  private String mcCoreType;
  private String mcOpenGameType;
  private String iconName;
  private String iconType;
  private String iconSuffix;
  /**
   * Filled by addShareItem and addPayItem; nothing in this class removes entries, so each add call
   * grows the list by one.
   */
  private final List<MCShareItem> shareItems = new ArrayList<MCShareItem>();
  private final List<MCPayItem> payItems = new ArrayList<MCPayItem>();
  /**
   * A repeated name replaces the earlier value; HashMap also accepts a null value, which getPref
   * then returns just as it does for a name never set.
   */
  private final Map<String, String> prefs = new HashMap<String, String>();

  public static MCConfig getInstance() {
    return sInstance;
  }

  public void setMcName(String name) {
    mcName = name;
  }

  public void setMcDescription(String description) {
    mcDescription = description;
  }

  public void setMcAppVersion(String appVersion) {
    mcAppVersion = appVersion;
  }

  public void setMcGameId(String gameId) {
    mcGameId = gameId;
  }

  public String getMcGameId() {
    return mcGameId;
  }

  public void setMcAppId(String appId) {
    mcAppId = appId;
  }

  public void setMcIndexUrl(String indexUrl) {
    mcIndexUrl = indexUrl;
  }

  public String getMcIndexUrl() {
    return mcIndexUrl;
  }

  public void setMcCoreType(String coreType) {
    mcCoreType = coreType;
  }

  public void setMcOpenGameType(String openGameType) {
    mcOpenGameType = openGameType;
  }

  public void setIconName(String name) {
    iconName = name;
  }

  public void setIconType(String type) {
    iconType = type;
  }

  public void setIconSuffix(String suffix) {
    iconSuffix = suffix;
  }

  public void addShareItem(MCShareItem item) {
    shareItems.add(item);
  }

  public void addPayItem(MCPayItem item) {
    payItems.add(item);
  }

  public void setPref(String name, String value) {
    prefs.put(name, value);
  }

  /**
   * Returns null both for a name never set and for one set to null; MicroClientManager treats
   * either as empty through TextUtils.isEmpty.
   */
  public String getPref(String name) {
    return prefs.get(name);
  }

  /**
   * Immutable record of one share entry; all five strings are stored as given, null included.
   */
  public static class MCShareItem {
    public final String name;
    public final String id;
    public final String key;
    public final String callback;
    public final String scope;

    public MCShareItem(String name, String id, String key, String callback, String scope) {
      this.name = name;
      this.id = id;
      this.key = key;
      this.callback = callback;
      this.scope = scope;
    }
  }

  public static class MCPayItem {
    public final String name;
    public final String id;
    public final String key;
    public final String scope;

    public MCPayItem(String name, String id, String key, String scope) {
      this.name = name;
      this.id = id;
      this.key = key;
      this.scope = scope;
    }
  }
}
