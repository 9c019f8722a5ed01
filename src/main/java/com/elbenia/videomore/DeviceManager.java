/*
 * Picks one of three app ids or secret keys for the running device. A device with no touchscreen
 * gets the TV value. Any other device is split by its physical screen diagonal in inches: below 6
 * counts as a phone, 6 or more as a tablet. Both methods repeat the same classification, so a
 * change to the rule must be made in both.
 */
package com.elbenia.videomore;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.FloatMath;

public class DeviceManager
{
  /**
   * Threshold in inches, compared against the float diagonal computed below.
   */
  private static final int PHONE_TABLET_SEPARATION_SCREEN_DIAG = 6;

  private static final String APP_ID_PHONE = "YOUR_APP_ID_PHONE";
  private static final String APP_ID_GOOGLETV = "YOUR_APP_ID_GOOGLETV";
  private static final String APP_ID_TABLET = "YOUR_APP_ID_TABLET";
  private static final String SECRET_KEY_GOOGLETV = "YOUR_SECRET_KEY_GOOGLETV";
  private static final String SECRET_KEY_PHONE = "YOUR_SECRET_KEY_PHONE";
  private static final String SECRET_KEY_TABLET = "YOUR_SECRET_KEY_TABLET";


  public static String getAppId(Context context)
  {
    String answer = null;
    Configuration config = context.getResources().getConfiguration();

    // This check runs before any display metrics are read, so a no-touch device is classed as TV
    // whatever its screen size.
    if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
    {
      answer = APP_ID_GOOGLETV;
      return answer;
    }

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // screen size in inches
    float screenWidth = metrics.widthPixels / metrics.xdpi;
    // Pixels divided by dots per inch gives inches, for example 1080 / 400 = 2.7 wide and 1920 /
    // 400 = 4.8 high.
    float screenHeight = metrics.heightPixels / metrics.ydpi;
    float screenDiagonal = FloatMath.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
    // Continuing the example, sqrt(2.7² + 4.8²) = sqrt(30.33) ≈ 5.51, which is below 6, so the
    // phone id is chosen. A diagonal of exactly 6.0 goes to the tablet branch.
    if (screenDiagonal < PHONE_TABLET_SEPARATION_SCREEN_DIAG)
    {
      answer = APP_ID_PHONE;
    } else
    {
      answer = APP_ID_TABLET;
    }

    return answer;
  }

  public static String getSecretKey(Context context)
  {
    String answer = null;
    Configuration config = context.getResources().getConfiguration();

    if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
    {
      answer = SECRET_KEY_GOOGLETV;
      return answer;
    }

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // screen size in inches
    float screenWidth = metrics.widthPixels / metrics.xdpi;
    float screenHeight = metrics.heightPixels / metrics.ydpi;
    float screenDiagonal = FloatMath.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

    if (screenDiagonal < PHONE_TABLET_SEPARATION_SCREEN_DIAG)
    {
      answer = SECRET_KEY_PHONE;
    } else
    {
      answer = SECRET_KEY_TABLET;
    }

    return answer;
  }

}
