/*
 * Loads the app's "config" XML resource and copies its attributes into the shared MCConfig
 * singleton. parse(Activity) finds the resource id and keeps the activity for clipboard access. It
 * then hands the resource parser to parse(XmlResourceParser), which walks every event and maps
 * content, icon, share, pay and preference elements onto MCConfig setters or adders. Before the
 * index URL is stored, parserOpenId may extend it with a suffix taken from the clipboard text, so
 * a content element can only be handled after parse(Activity) has set mActivity.
 */
package com.prinetro.fire233;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MCConfigXmlParser {

  public static final String TAG = "ConfigXmlParser";
  private Activity mActivity;
  private String mIndexUrl = "https://game.example";

  public MCConfigXmlParser() {
  }

  public void parse(Activity activity) {
    // Looks for res/xml/config first under the activity class's Java package, then under the
    // application package name; the two can differ, as with package com.prinetro.fire233 and
    // application id com.prinetro.fire233.ylyh. An id of 0 means not found, so when both lookups
    // fail the method returns without touching mActivity or MCConfig.
    int id = activity.getResources().getIdentifier("config", "xml", activity.getClass().getPackage().getName());
    if (id == 0) {
      id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
      if (id == 0) {
        return;
      }
    }
    // Stored before parse(xml) runs because parserOpenId reads the clipboard through this
    // activity.
    mActivity = activity;
    XmlResourceParser xml = activity.getResources().getXml(id);
    parse(xml);
    xml.close();
  }

  public void parse(XmlResourceParser xml) {
    // Starting at -1, which equals no event constant, makes the first pass skip handling and only
    // call next(), moving onto the first real event.
    int eventType = -1;

    while (eventType != XmlResourceParser.END_DOCUMENT) {
      if (eventType == XmlResourceParser.START_TAG) {
        String nodeString = xml.getName();

        // Element names are matched exactly and unknown elements are skipped; a missing attribute
        // comes back from getAttributeValue as null and is passed on unchanged.
        if (nodeString.equals("content")) {

          String name = xml.getAttributeValue(null, "name");
          String description = xml.getAttributeValue(null, "description");
          String appVersion = xml.getAttributeValue(null, "appVersion");
          String gameId = xml.getAttributeValue(null, "gameId");
          String appId = xml.getAttributeValue(null, "appId");
          String indexUrl = xml.getAttributeValue(null, "indexUrl");
          String coreType = xml.getAttributeValue(null, "coreType");
          String openGameType = xml.getAttributeValue(null, "openGameType");
          indexUrl = parserOpenId(indexUrl);
          Log.i("sss","indexUrl:" + indexUrl);
          MCConfig.getInstance().setMcName(name);
          MCConfig.getInstance().setMcDescription(description);
          MCConfig.getInstance().setMcAppVersion(appVersion);
          MCConfig.getInstance().setMcGameId(gameId);
          MCConfig.getInstance().setMcAppId(appId);
          MCConfig.getInstance().setMcIndexUrl(indexUrl);
          MCConfig.getInstance().setMcCoreType(coreType);
          MCConfig.getInstance().setMcOpenGameType(openGameType);

        } else if (nodeString.equals("icon")) {

          String iconName = xml.getAttributeValue(null, "name");
          String iconType = xml.getAttributeValue(null, "type");
          String iconSuffix = xml.getAttributeValue(null, "suffix");

          MCConfig.getInstance().setIconName(iconName);
          MCConfig.getInstance().setIconType(iconType);
          MCConfig.getInstance().setIconSuffix(iconSuffix);

        } else if (nodeString.equals("share")) {

          String shareName = xml.getAttributeValue(null, "name");
          String shareId = xml.getAttributeValue(null, "id");
          String shareKey = xml.getAttributeValue(null, "key");
          String shareScope = xml.getAttributeValue(null, "scope");
          String shareCallback = xml.getAttributeValue(null, "callback");
          // The constructor takes callback before scope, the reverse of the order in which the
          // attributes are read.
          MCConfig.MCShareItem shareItem = new MCConfig.MCShareItem(shareName, shareId, shareKey, shareCallback, shareScope);
          // Each share element adds its own item, so several elements accumulate and repeated ones
          // are not merged here.
          MCConfig.getInstance().addShareItem(shareItem);


        } else if (nodeString.equals("pay")) {

          String payName = xml.getAttributeValue(null, "name");
          String payId = xml.getAttributeValue(null, "id");
          String payKey = xml.getAttributeValue(null, "key");
          String payScope = xml.getAttributeValue(null, "scope");
          MCConfig.MCPayItem payItem = new MCConfig.MCPayItem(payName, payId, payKey, payScope);
          MCConfig.getInstance().addPayItem(payItem);

        } else if (nodeString.equals("preference")) {
          String prefName = xml.getAttributeValue(null, "name");
          String prefValue = xml.getAttributeValue(null, "value");

          MCConfig.getInstance().setPref(prefName, prefValue);
        }
      }
      // If next() throws, the exception is printed, eventType keeps its previous value and the
      // loop calls next() again.
      try {
        eventType = xml.next();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {

        e.printStackTrace();
      }
    }
  }

  public String getIndexUrl() {
    return mIndexUrl;
  }

  /**
   * Reads only the first clipboard item's text; any null along the chain, or text without either
   * prefix, returns indexUrl unchanged. replace() removes every occurrence of the prefix, not just
   * the leading one, so "xduop:a-xduop:b" appends "/xduop/a-b".
   */
  private String parserOpenId(String indexUrl){
    ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cmb != null) {
      ClipData clipData = cmb.getPrimaryClip();
      if (clipData != null) {
        ClipData.Item item = clipData.getItemAt(0);
        if (item != null) {
          final CharSequence clipboard = item.getText();
          if (clipboard != null) {
            String openid = clipboard.toString();
            if (openid.startsWith("xduop:")) {
              indexUrl = indexUrl + "/xduop/" + openid.replace("xduop:", "");
            } else if (openid.startsWith("tuia:")) {
              indexUrl = indexUrl + "/tuia/" + openid.replace("tuia:", "");
            }
          }
        }
      }
    }
    return indexUrl;
  }
}
