/*
 * Builds GET URLs for a product lookup service and parses the JSON replies. The base URL comes
 * from SharedPreferences when the static context is set and a non-empty value is stored, and from
 * the built-in default otherwise; the version URL is derived from that base. fetchProductInfo and
 * fetchSizes encode their values, call fetchApiData, and return null on any HTTP, network or parse
 * failure. Until context is assigned, stored URLs are ignored and setBaseUrl and resetBaseUrl do
 * nothing.
 */
package com.zenrato.wyqr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class ApiManager {

  private static final String PREF_NAME = "wyqr_config";
  private static final String KEY_API_URL = "api_base_url";

  // 写死的默认值（第一次使用或用户没改时用它）
  public static final String DEFAULT_BASE_URL = "https://203.0.113.10/api/api_data.php";

  /**
   * While this is null, getBaseUrl returns the default and both setters return without effect.
   */
  public static Context context;

  // =========================
  // API 地址存取（优先 SharedPreferences）
  // =========================
  public static String getBaseUrl() {
    if (context != null) {
      SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      String url = sp.getString(KEY_API_URL, null);
      if (!TextUtils.isEmpty(url)) {
        return normalizeUrl(url);
      }
    }
    return DEFAULT_BASE_URL;
  }

  public static void setBaseUrl(String url) {
    if (context == null) return;
    // Empty input stores the default explicitly instead of removing the key as resetBaseUrl does.
    String clean = TextUtils.isEmpty(url) ? DEFAULT_BASE_URL : normalizeUrl(url);
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_API_URL, clean)
        .apply();
  }

  /** 恢复默认地址（删除已保存的 API 地址） */
  public static void resetBaseUrl() {
    if (context == null) return;
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_API_URL)
        .apply();
  }

  // =========================
  // 版本检查：跟随 API 基准地址自动变化
  // 例如：http://.../api/api_data.php -> http://.../api/version.json
  // =========================
  public static String getVersionUrl() {
    String base = getBaseUrl();
    int idx = base.lastIndexOf('/');
    // Keeps everything through the last slash, so .../api/api_data.php becomes
    // .../api/version.json. With no slash after index 0, the base is returned unchanged.
    if (idx > 0) {
      return base.substring(0, idx + 1) + "version.json";
    }
    return base;
  }

  /** 去掉 query 参数 + 去掉末尾多余的 / */
  private static String normalizeUrl(String url) {
    String u = url.trim();
    int q = u.indexOf('?');
    if (q >= 0) u = u.substring(0, q);
    while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
    return u;
  }

  // keyName 为查询字段名，原样拼入 URL；keyValue 与 cuxiao 做编码
  public JSONObject fetchProductInfo(String keyName, String keyValue, String cuxiao) {
    String base = getBaseUrl();

    // 必须 encode 查询值，避免“空格/特殊字符”导致请求失败
    String safeValue = safeEncode(keyValue);
    String safeCuxiao = safeEncode(cuxiao);

    // The normalized base has no query, so this '?' starts the only one. keyName is inserted
    // without encoding.
    String url =
        String.format(Locale.US, "%s?api_action=joinfupei&%s=%s&cuxiao=%s", base, keyName, safeValue, safeCuxiao);

    String response = fetchApiData(url);
    if (response != null) {
      try {
        return new JSONObject(response);
      } catch (Exception e) {
        Log.e("ApiManager", "JSON 解析失败", e);
      }
    }
    return null;
  }

  // =========================
  // 按货号拉取尺码（api_action=getsizes）
  // =========================
  public JSONObject fetchSizes(String huohao) {
    String base = getBaseUrl();

    String safeHuohao = safeEncode(huohao);
    String url = String.format(Locale.US, "%s?api_action=getsizes&huohao=%s", base, safeHuohao);

    String response = fetchApiData(url);
    if (response != null) {
      try {
        return new JSONObject(response);
      } catch (Exception e) {
        Log.e("ApiManager", "JSON 解析失败", e);
      }
    }
    return null;
  }

  // 用 HttpURLConnection 发 GET 请求（带超时），非 200 或出错返回 null
  private String fetchApiData(String urlStr) {
    HttpURLConnection conn = null;
    BufferedReader reader = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.connect();

      int code = conn.getResponseCode();
      // Any status other than 200, including a redirect, returns null without reading the body.
      if (code != HttpURLConnection.HTTP_OK) {
        return null;
      }

      reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // readLine drops line breaks, so a multi-line reply is joined into one line. JSON still
        // parses, since breaks between tokens are only whitespace.
        sb.append(line);
      }
      return sb.toString().trim();
    } catch (Exception e) {
      Log.e("ApiManager", "请求失败: " + urlStr, e);
      return null;
    } finally {
      if (conn != null) conn.disconnect();
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {}
      }
    }
  }

  /** 用 UTF-8 编码（避免中文/空格直接塞进 URL 出问题） */
  private String safeEncode(String s) {
    // Null and empty both send the parameter present but blank. URLEncoder uses form encoding, so
    // a space becomes '+'.
    if (s == null || s.isEmpty()) return "";
    try {
      return URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
    } catch (Exception e) {
      // 兜底：处理空格和 &
      return s.replace(" ", "%20").replace("&", "%26");
    }
  }

  /**
   * The connect and read timeouts are 10 seconds each, and the calling thread is blocked for the
   * whole request.
   */
  private static final int CONNECT_TIMEOUT_MS = 10000;
  private static final int READ_TIMEOUT_MS = 10000;
}
