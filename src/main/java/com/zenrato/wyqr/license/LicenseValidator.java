/*
 * Decides when the app must contact a license server, and runs that check on a background thread.
 * validateNow calls doValidate, which builds a JSON request holding a fresh nonce, a device
 * fingerprint and a machine code. It AES-CBC encrypts the request, adds an HMAC-SHA256 tag and
 * posts the Base64 "cipher.tag" token over HTTPS. The reply must use the same format: its tag is
 * checked before decryption, and its echoed nonce must match. Only a full success stores expiry
 * data and the success time in the "wyqr_license" SharedPreferences, which isValidationRequired,
 * isOfflineAllowed, isExpiredLocally and getDaysLeft read later.
 */
package com.zenrato.wyqr.license;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class LicenseValidator {

    /**
     * CODE_OK marks a passed check. CODE_REJECT marks a refusal by the server or by a local check.
     * CODE_NETWORK marks a run that got no usable response or threw an exception.
     */
    public static final String CODE_OK        = "OK";
    public static final String CODE_REJECT    = "REJECT";
    public static final String CODE_NETWORK   = "NETWORK";

    /**
     * Sent as "v" in every request.
     */
    private static final int    CURRENT_VERSION = 23;

    private static final String KEY_LAST_OK   = "last_success_ts";
    private static final String KEY_LAST_CODE = "last_code";
    private static final String KEY_EXPIRE_TS = "lic_expire_ts";
    private static final String KEY_EXPIRE_DATE = "lic_expire_date";
    private static final String KEY_EXPIRE_SCOPE = "lic_expire_scope";
    private static final String KEY_EXPIRE_KNOWN = "lic_expire_known";
    private static final String PREF          = "wyqr_license";

    /**
     * 30 days in milliseconds, 30*24*3600*1000 = 2,592,000,000. The first factor is 30L so the
     * product is computed in long; as an int it would overflow.
     */
    private static final long CHECK_INTERVAL_MS  = 30L * 24 * 3600 * 1000;
    /**
     * Added on top of CHECK_INTERVAL_MS, so offline use is allowed for up to 37 days after the
     * last success.
     */
    private static final long NETWORK_GRACE_MS   = 7L  * 24 * 3600 * 1000;

    private static final String APP_ID = "wyqr";

    private static final String SERVER_URL =
            new String(android.util.Base64.decode(
                    "",
                    android.util.Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8);
    /**
     * Computed once at class load; when false, doValidate rejects before building any request.
     */
    private static final boolean HTTPS_ONLY = SERVER_URL.startsWith("https://");

    /*
异或密钥
*/
    private static final byte[] XOR_MASK = {};
    /*
AES密钥
*/
    private static final byte[] AES_KEY = deobfuscate("");
    /*
AES IV
*/
    private static final byte[] AES_IV  = deobfuscate("");

    private static final byte[] HMAC_KEY = deobfuscate("");


    /**
     * True when the stored expiry has passed, when no success was ever stored (default 0), or when
     * more than 30 days have passed since the last success. Example: a success 31 days ago gives
     * true.
     */
    public static boolean isValidationRequired(Context ctx) {
        if (isExpiredLocally(ctx)) return true;
        long last = getLastSuccess(ctx);
        if (last <= 0) return true;
        return System.currentTimeMillis() - last > CHECK_INTERVAL_MS;
    }

    /**
     * Uses the wider 37-day window: a success 35 days ago gives true here, while
     * isValidationRequired also returns true. A stored expiry in the past gives false no matter
     * how recent the last success was.
     */
    public static boolean isOfflineAllowed(Context ctx) {
        if (isExpiredLocally(ctx)) return false;
        long last = getLastSuccess(ctx);
        if (last <= 0) return false;
        return System.currentTimeMillis() - last <= CHECK_INTERVAL_MS + NETWORK_GRACE_MS;
    }

    /**
     * An expiry of 0 means no expiry and gives false; 0 is the default, and saveExpire also stores
     * it for a non-positive server value.
     */
    public static boolean isExpiredLocally(Context ctx) {
        long ts = getExpireTs(ctx);
        return ts > 0 && System.currentTimeMillis() > ts;
    }

    /**
     * Every saveExpire call sets this to true, so it reports whether a successful validation has
     * stored expiry data, even when that expiry is 0.
     */
    public static boolean hasExpireInfo(Context ctx) {
        if (ctx == null) return false;
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_EXPIRE_KNOWN, false);
    }

    public static String getExpireDate(Context ctx) {
        if (ctx == null) return "";
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_EXPIRE_DATE, "");
    }

    /**
     * A null context, a missing value and an empty stored string all yield "global".
     */
    public static String getExpireScope(Context ctx) {
        if (ctx == null) return "global";
        String scope = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_EXPIRE_SCOPE, "global");
        return scope == null || scope.isEmpty() ? "global" : scope;
    }

    public static boolean isExpireDeviceScoped(Context ctx) {
        return "device".equals(getExpireScope(ctx));
    }

    public static long getExpireTs(Context ctx) {
        if (ctx == null) return 0;
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_EXPIRE_TS, 0);
    }

    /**
     * Returns -1 when no expiry is stored, 0 once it has passed, and otherwise the days left
     * rounded up. Example: 36 hours left gives ceil(1.5) = 2.
     */
    public static int getDaysLeft(Context ctx) {
        long ts = getExpireTs(ctx);
        if (ts <= 0) return -1;
        long diff = ts - System.currentTimeMillis();
        if (diff <= 0) return 0;
        return (int) Math.ceil(diff / 86400000.0);
    }

    /**
     * The server sends expiry in seconds. It is stored in milliseconds so readers can compare it
     * directly with System.currentTimeMillis(). Non-positive seconds are stored as 0, which
     * readers treat as no expiry. apply() writes asynchronously.
     */
    private static void saveExpire(Context ctx, long expireSeconds, String expireDate, String expireScope) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putLong(KEY_EXPIRE_TS, expireSeconds > 0 ? expireSeconds * 1000L : 0L)
                .putString(KEY_EXPIRE_DATE, expireDate == null ? "" : expireDate)
                .putString(KEY_EXPIRE_SCOPE, expireScope == null || expireScope.isEmpty() ? "global" : expireScope)
                .putBoolean(KEY_EXPIRE_KNOWN, true)
                .apply();
    }

    private static long getLastSuccess(Context ctx) {
        if (ctx == null) return 0;
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LAST_OK, 0);
    }

    private static void setLastSuccess(Context ctx, long ts) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_OK, ts).apply();
    }

    /**
     * Invoked on the worker thread started by validateNow, not on the caller's thread, so UI code
     * must switch threads itself.
     */
    public interface Callback { void onResult(LicenseResult result); }

    /**
     * Immutable outcome; success is true only together with CODE_OK.
     */
    public static final class LicenseResult {
        public final boolean success;
        public final String  code;
        public final String  message;

        LicenseResult(boolean success, String code, String message) {
            this.success = success;
            this.code    = code;
            this.message = message;
        }
    }

    /**
     * A null callback still runs the validation, so the stored success time and expiry are still
     * updated.
     */
    public static void validateNow(Context ctx, Callback cb) {
        new Thread(() -> {
            LicenseResult r = doValidate(ctx);
            if (cb != null) cb.onResult(r);
        }).start();
    }

    private static LicenseResult doValidate(Context ctx) {
        try {
            if (!HTTPS_ONLY) {
                return new LicenseResult(false, CODE_REJECT, "授权地址不安全（必须为 https）");
            }
            // 16 random bytes give 32 hex characters. The server must echo the value back, which
            // ties each response to this request.
            String nonce = randomHex(16);
            JSONObject req = new JSONObject();
            req.put("aid", APP_ID);
            req.put("v", CURRENT_VERSION);
            req.put("nonce", nonce);
            // Milliseconds since the epoch.
            req.put("ts", System.currentTimeMillis());
            req.put("did", deviceFingerprint(ctx));
            req.put("code", machineCodeCompact(ctx));
            req.put("model", Build.MANUFACTURER + " " + Build.MODEL);

            // AES-CBC 加密 + HMAC 签名：网络传输仅乱码，响应须通过签名校验
            byte[] enc = aes(req.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
            // The tag covers the ciphertext, not the plaintext, so the receiver can verify it
            // before decrypting anything.
            byte[] sig = hmac(enc);
            String token = android.util.Base64.encodeToString(enc, android.util.Base64.NO_WRAP)
                    + "." + android.util.Base64.encodeToString(sig, android.util.Base64.NO_WRAP);

            // post returns null for a non-https URL, any status other than 200, or any I/O
            // failure. Each of these becomes CODE_NETWORK with an empty message.
            String raw = post(SERVER_URL, token);
            if (raw == null) return new LicenseResult(false, CODE_NETWORK, "");

            String respSafe = raw;
            // The response must be "base64cipher.base64tag" and is split at the first dot. NO_WRAP
            // Base64 never contains a dot.
            int dot = respSafe.indexOf('.');
            if (dot < 0) return new LicenseResult(false, CODE_REJECT, "响应格式错误");
            byte[] respEnc = android.util.Base64.decode(respSafe.substring(0, dot), android.util.Base64.NO_WRAP);
            byte[] respSig = android.util.Base64.decode(respSafe.substring(dot + 1), android.util.Base64.NO_WRAP);
            // MessageDigest.isEqual compares the whole arrays, not stopping at the first differing
            // byte. A mismatch rejects before any decryption.
            if (!java.security.MessageDigest.isEqual(hmac(respEnc), respSig)) {
                return new LicenseResult(false, CODE_REJECT, "");
            }
            byte[] respDec = aes(respEnc, false);
            JSONObject resp = new JSONObject(new String(respDec, java.nio.charset.StandardCharsets.UTF_8));
            String status = resp.optString("status");

            // Any status other than "ok" is a rejection, including a missing one, which optString
            // returns as "". "expired" gets the expiry date appended. "notlisted" gets the
            // formatted machine code, so the user can report it.
            if (!"ok".equals(status)) {
                String reason = resp.optString("reason", "unknown");
                String msg;
                if ("expired".equals(reason)) {
                    String date = resp.optString("expire_date", "");
                    msg = "授权已过期" + (date.isEmpty() ? "" : "（截止 " + date + "）");
                } else {
                    msg = reasonText(reason);
                    if ("notlisted".equals(reason)) {
                        msg += "，机器码 " + getMachineCode(ctx);
                    }
                }
                return new LicenseResult(false, CODE_REJECT, "授权未通过（" + msg + "）");
            }

            // Checked only for "ok" responses, after status handling.
            String echoNonce = resp.optString("nonce");
            if (!nonce.equals(echoNonce)) {
                return new LicenseResult(false, CODE_REJECT, "随机数校验失败");
            }

            long expireSeconds = resp.optLong("expire", 0);
            String expireDate = resp.optString("expire_date", "");
            String expireScope = resp.optString("expire_scope", "global");
            // An "ok" response is still rejected when its expiry has already passed by the device
            // clock. In that case neither the expiry nor the success time is stored.
            if (expireSeconds > 0 && expireSeconds * 1000L < System.currentTimeMillis()) {
                return new LicenseResult(false, CODE_REJECT, "授权已过期" + (expireDate.isEmpty() ? "" : "（截止 " + expireDate + "）"));
            }
            // Expiry is saved before the success time; both happen only on this fully successful
            // path.
            saveExpire(ctx, expireSeconds, expireDate, expireScope);

            setLastSuccess(ctx, System.currentTimeMillis());
            return new LicenseResult(true, CODE_OK, "验证通过");

        } catch (Exception e) {
            Log.e("LICENSE", "验证异常", e);
            return new LicenseResult(false, CODE_NETWORK, "验证过程异常：" + e.getMessage());
        }
    }

    private static String post(String url, String body) {
        // Its own https check, separate from HTTPS_ONLY, so post refuses plain URLs even when
        // called directly.
        if (url == null || !url.startsWith("https://")) {
            Log.e("LICENSE", "" + url);
            return null;
        }
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            // 8 s to connect and 10 s per read; a timeout throws and is caught, returning null.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply fails the non-200 check below.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code != 200) {
                Log.e("LICENSE", "" + code);
                return null;
            }
            InputStream is = c.getInputStream();
            if (is == null) return null;
            // The "\A" delimiter matches only the start of input, so next() returns the whole body
            // as one token. An empty body returns "", which then fails the dot check in
            // doValidate.
            java.util.Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            Log.e("LICENSE", "POST 失败", e);
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Uses the same key and IV for every call in both directions. PKCS5 padding rounds the output
     * up to a multiple of 16 bytes and adds a full block when the input is already aligned; a
     * 32-byte input gives 48 bytes.
     */
    private static byte[] aes(byte[] data, boolean enc) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(AES_KEY, "AES"),
                new IvParameterSpec(AES_IV));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(byte[] data) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Base64-decodes the argument, then XORs each byte with the mask, reusing the mask from the
     * start through i % length.
     */
    private static byte[] deobfuscate(String encoded) {
        byte[] decoded = android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP);
        byte[] out = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) {
            out[i] = (byte) (decoded[i] ^ XOR_MASK[i % XOR_MASK.length]);
        }
        return out;
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result has 2*len characters.
     */
    private static String randomHex(int len) {
        byte[] b = new byte[len];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }


    /**
     * SHA-256 of ANDROID_ID, manufacturer and model joined by "|". A missing or unreadable ID
     * becomes "unknown", so such devices of the same manufacturer and model share one fingerprint.
     */
    private static String deviceFingerprint(Context ctx) {
        String id = "";
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        if (id == null || id.isEmpty()) id = "unknown";
        String raw = id + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        return sha256Hex(raw);
    }

    /**
     * Splits the 16-character compact code into four groups of four; for example
     * "ABCD1234EF567890" becomes "ABCD-1234-EF56-7890".
     */
    public static String getMachineCode(Context ctx) {
        String compact = machineCodeCompact(ctx);
        return compact.substring(0, 4) + "-"
                + compact.substring(4, 8) + "-"
                + compact.substring(8, 12) + "-"
                + compact.substring(12, 16);
    }

    /**
     * Takes the first 16 hex characters of the fingerprint, uppercased with Locale.US so the case
     * mapping does not depend on the device locale. If sha256Hex returned "err", sixteen zeros are
     * used, so the substrings in getMachineCode stay in range.
     */
    public static String machineCodeCompact(Context ctx) {
        String fp = deviceFingerprint(ctx);
        if (fp == null || fp.length() < 16) return "0000000000000000";
        return fp.substring(0, 16).toUpperCase(java.util.Locale.US);
    }

    /**
     * Maps server reason codes to user-facing text. Unknown codes appear as "原因 " followed by the
     * raw code. doValidate handles "expired" before calling this.
     */
    private static String reasonText(String reason) {
        switch (reason) {
            case "nofile":     return "";
            case "licbad":     return "服务器授权文件无效";
            case "nosig":      return "服务器要求加密签名，请升级到最新版本";
            case "insecure":   return "服务器拒绝明文请求，请使用 HTTPS 访问";
            case "decfail":    return "请求解密失败";
            case "badsig":     return "";
            case "empty":      return "请求内容为空";
            case "badbase64":  return "请求编码错误";
            case "badjson":    return "请求格式错误";
            case "appid":      return "应用标识不匹配";
            case "expired":    return "授权已过期";
            case "nonce":      return "请求校验失败";
            case "notlisted":  return "本机未在授权机器列表中";
            default:           return "原因 " + reason;
        }
    }

    /**
     * Returns 64 lowercase hex characters, or "err" if SHA-256 is unavailable.
     */
    private static String sha256Hex(String in) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return "err";
        }
    }
}
