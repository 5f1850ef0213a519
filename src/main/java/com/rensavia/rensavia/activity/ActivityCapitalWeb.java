/*
 * Opens the inherited web view by POSTing a fixed query-style string, encoded as bytes, to a fixed
 * sign-agreement page.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;

public class ActivityCapitalWeb extends ActivityWeb {
  /**
   * Rejects null content or an empty charset name with IllegalArgumentException. If the named
   * charset is not supported, it falls back to the platform default encoding instead of failing.
   */
  private byte[] encodeBytes(String content, String codingType) {
    if (content == null) {
      throw new IllegalArgumentException("data may not be null");
    }
    if ((codingType == null) || (codingType.length() == 0)) {
      throw new IllegalArgumentException("charset may not be null or empty");
    }

    try {
      return content.getBytes(codingType);
    } catch (UnsupportedEncodingException e) {}

    return content.getBytes();
  }

  /**
   * Returns a constant URL-shaped string; onCreate sends it as the POST body, not as the target
   * URL.
   */
  public String buildPurchaseBody() {
    String content = "https://sign-test.example/SignAgreeWebAPI/SignAgreeWebAPI.aspx?" +
            "acc=A123456789&" +
            "pwd=YOUR_ENCRYPTED_PASSWORD&" +
            "Source=z3&" +
            "Type=S";

    return content;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Form Posted
    webView.postUrl("https://sign-test.example/SignAgreeWebAPI/SignAgreeWebAPI.aspx?" +
                    "LoginID=A123456789&" +
                    "Token={YOUR_TOKEN}&" +
                    "Source=z3&" +
                    "Market=S",
            encodeBytes(buildPurchaseBody(),"UTF-8"));
  }
}
