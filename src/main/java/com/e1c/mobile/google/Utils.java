/*
 * Posts push notifications and manages the Android notification channels they use.
 * showNotification reads a payload map, resolves text and title, picks DEFAULT, MESSAGES or CALLS
 * from the data field, and passes the message to NativeProcessNotification. It builds a system
 * notification only when the app is not active or that call fails. getOrCreateChannel works with
 * ids from getChannelId and stores the current versioned id in the "notifications" preferences
 * under the unversioned id, and showNotification reads that same key. checkServices and
 * showInputAppRate are standalone Play services helpers.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * Native APIs for accessing Google services.
 */
public class Utils {
  /**
   * Implemented in native code; showNotification passes forced_display as false and show as true
   * when the app is not active. Any Throwable from it, including an unlinked library, makes
   * showNotification post the notification itself.
   */
  public native static void NativeProcessNotification(String base, String text, String title,
                                                      String data, boolean forced_display, boolean show);

  /**
   * Looks up the stored id for the unversioned id, fetches that channel, and compares its sound,
   * attributes, name and vibration with the wanted ones. A missing channel is created, a changed
   * one is deleted and recreated under a fresh versioned id, and an unchanged one is returned as
   * it is.
   */
  public static NotificationChannel getOrCreateChannel(Context context, NotificationManager notificationManager, int channelType, String soundMode) {
    SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    String defaultChannelId = getChannelId(channelType, soundMode);
    // The stored value is the id from the last replacement; before any replacement the key is
    // absent and the unversioned id is used.
    String channelId = preferences.getString(defaultChannelId, defaultChannelId);

    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
    NotificationChannel newNotificationChannel = null;
    String channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
    Uri defaultSound = null;
    AudioAttributes audioAttributes = null;
    long[] vibrationPattern = null;
    // The existing channel's current settings become the baseline that the wanted settings are
    // compared with.
    if (channel != null) {
      channelName = channel.getName().toString();
      defaultSound = channel.getSound();
      audioAttributes = channel.getAudioAttributes();
      vibrationPattern = channel.getVibrationPattern();
    }
    AudioAttributes newAudioAttributes = null;
    Uri soundUri = getSoundUri(context, channelType, soundMode);
    // Attributes are built only when there is a sound; a null sound leaves both null, which gives
    // a silent channel.
    if (soundUri != null) {
      newAudioAttributes = new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build();
    }
    String newChannelName;
    long[] newVibrationPattern;
    if (channelType == ChannelTypes.MESSAGES) {
      newChannelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
      // Messages keep the existing vibration pattern, which is null for a new channel, so the
      // vibration check below never triggers for them.
      newVibrationPattern = vibrationPattern;
    } else if (channelType == ChannelTypes.CALLS) {
      newChannelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
      // The pattern alternates 500 ms off and 1000 ms on five times, about 7.5 seconds in all; an
      // existing calls channel with any other pattern is replaced.
      newVibrationPattern = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
    } else {
      newVibrationPattern = vibrationPattern;
      // The default type keeps both the existing name and the existing pattern, so only its sound
      // or attributes can cause a replacement.
      newChannelName = channelName;
    }
    if (channel == null) {
      newNotificationChannel = new NotificationChannel(channelId, newChannelName, NotificationManager.IMPORTANCE_HIGH);
      if (soundUri != null && newAudioAttributes == null) {
        newAudioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
      }
      newNotificationChannel.setSound(soundUri, newAudioAttributes);
      if (newVibrationPattern != null) {
        newNotificationChannel.setVibrationPattern(newVibrationPattern);
      }
      newNotificationChannel.enableVibration(true);
      notificationManager.createNotificationChannel(newNotificationChannel);
    } else {
      // Default-type channels are judged by sound; a messages or calls channel id fixes its bundled
      // sound or none, so only their name is compared.
      boolean hasParamsChanged =
              (channelType != ChannelTypes.MESSAGES && channelType != ChannelTypes.CALLS) ? (!Objects.equals(defaultSound,
              soundUri) | !Objects.equals(audioAttributes, newAudioAttributes)) : !Objects.equals(channelName, newChannelName);

      // Only CALLS can differ here, because the other types reuse the existing pattern array.
      hasParamsChanged |= !Arrays.equals(vibrationPattern, newVibrationPattern);
      if (hasParamsChanged) {
        // Channel settings cannot be changed once created, so a new versioned channel replaces the old one
        notificationManager.deleteNotificationChannel(channelId);
        channelId = getChannelId(channelType, soundMode);
        Random r = new Random( System.currentTimeMillis() );
        // nextFloat is below 1, so the suffix runs from 1 up to about Integer.MAX_VALUE; for
        // example, 0.5 gives 1073741824 plus 1, which makes
        // "1c_mobile_channel_default_v_1073741825".
        channelId = channelId + "_v_" + ((int) (r.nextFloat() * Integer.MAX_VALUE) + 1);
        SharedPreferences.Editor editor = preferences.edit();
        // Saving the new id under the unversioned key lets later lookups, here and in
        // showNotification, find the replacement channel.
        editor.putString(defaultChannelId, channelId);
        editor.apply();
        newNotificationChannel = new NotificationChannel(channelId, newChannelName, NotificationManager.IMPORTANCE_HIGH);
        if (soundUri != null && newAudioAttributes == null) {
          newAudioAttributes = new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                  .build();
        }
        newNotificationChannel.setSound(soundUri, newAudioAttributes);
        if (newVibrationPattern != null) {
          newNotificationChannel.setVibrationPattern(newVibrationPattern);
        }
        newNotificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(newNotificationChannel);
      } else {
        newNotificationChannel = channel;
      }
    }
    return newNotificationChannel;
  }

  /**
   * Messages and calls use bundled sounds unless soundMode is null. For the default type, null
   * means no sound, "default" means the system notification sound, and anything else is a file
   * name under sounds/ in the app's ".soundasset" provider.
   */
  public static Uri getSoundUri(Context context, int channelType, String soundMode) {
    Uri res = null;
    if (channelType == ChannelTypes.MESSAGES && soundMode != null) {
      res = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
    } else if (channelType == ChannelTypes.CALLS && soundMode != null) {
      res = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");
    } else {
      // A null mode leaves res null, which getOrCreateChannel turns into a silent channel.
      if (soundMode == null) {
      } else  if (soundMode.compareTo("default") == 0) {
        res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      } else {
        res = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + soundMode);
      }
    }
    return res;
  }

  /**
   * Examples: MESSAGES gives "1c_mobile_channel_ecsmessages", and with null
   * "1c_mobile_channel_ecsmessages_silent". DEFAULT with null gives "1c_mobile_channel_silent", with
   * "default" gives "1c_mobile_channel_default", and with "bell.mp3" gives
   * "1c_mobile_channel_default_bell.mp3".
   */
  public static String getChannelId(int channelType, String soundMode) {
    // ChannelName.nameOf throws NullPointerException for an unknown type, so such a type fails
    // here before any branch is reached.
    String id = "1c_mobile_channel_" + ChannelName.nameOf(channelType).toLowerCase();
    String publicId = id;
    if (channelType == ChannelTypes.MESSAGES || channelType == ChannelTypes.CALLS) {
      id = "1c_mobile_channel_" + ChannelName.nameOf(channelType).toLowerCase() + (soundMode == null ? "_silent" : "");
    } else {
      if (soundMode == null) {
        id = "1c_mobile_channel_silent";
      } else if (soundMode.compareTo("default") == 0) {
        id = publicId;
      } else {
        id = publicId;
        id += "_" + soundMode;
      }
    }
    return id;
  }

  /**
   * Reads the keys text, localText, base, title, localTitle, data, sound and badge, and does
   * nothing for an empty map or for empty resolved text. context must be non-null once text is
   * present, since the title fallback and the steps after it dereference it.
   */
  @SuppressWarnings("deprecation")
  public static void showNotification(Context context, Map<String, String> dataMap) {
    Set<String> dataSet = dataMap.keySet();
    if (dataSet.isEmpty()) {
      return;
    }

    String base = null;
    String title = null;
    String data = null;
    String text = dataMap.get("text");
    String localText = dataMap.get("localText");
    String localTitle = null;
    int resId = 0;
    if ((context != null) && (localText != null)) {
      // localText names a string resource; if that resource exists its value replaces text, and
      // otherwise the plain text key is kept.
      resId = context.getResources().getIdentifier(localText, "string", context.getPackageName());
      if (resId != 0) {
        localText = context.getString(resId);
      } else {
        localText = null;
      }
    } else {
      localText = null;
    }
    if (localText != null) {
      text = localText;
    }
    // Everything below needs non-empty text; base and data default to empty strings so that later
    // calls get no null for them.
    if (text != null && text.isEmpty() == false) {
      base = dataMap.get("base");
      if (base == null) {
        base = "";
      }
      title = dataMap.get("title");
      localTitle = dataMap.get("localTitle");
      if ((context != null) && (localTitle != null)) {
        resId = context.getResources().getIdentifier(localTitle, "string", context.getPackageName());
        if (resId != 0) {
          localTitle = context.getString(resId);
        } else {
          localTitle = null;
        }
      } else {
        localTitle = null;
      }
      if (localTitle != null) {
        title = localTitle;
      }
      if (title == null) {
        title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
      }
      data = dataMap.get("data");
      if (data == null) {
        data = "";
      }
      String soundMode = dataMap.get("sound");
      String badgeStr = dataMap.get("badge");
      int badge = 0;
      if (badgeStr != null) {
        try {
          // An unparsable badge leaves 0, and only positive values are set on the notification.
          badge = Integer.parseInt(badgeStr);
        } catch (NumberFormatException e) {
        }
      }
      Random r = new Random( System.currentTimeMillis() );
      // runid is both the notification id and the PendingIntent request code, so each notification
      // gets its own entry and intent instead of FLAG_UPDATE_CURRENT overwriting an earlier one's
      // extras; for example, nextFloat 0.25 gives 536870912 plus 1.
      int runid = (int) (r.nextFloat() * Integer.MAX_VALUE) + 1;
      int channelType = ChannelTypes.DEFAULT;
      // "conversationId" starting at index 2 of data selects MESSAGES and "conferenceId" there
      // selects CALLS, but only when data is longer than 54 or 52 characters respectively.
      if ((data.length() > 54) && data.startsWith("conversationId", 2)) {
        channelType = ChannelTypes.MESSAGES;
      }
      if ((data.length() > 52) && data.startsWith("conferenceId", 2)) {
        channelType = ChannelTypes.CALLS;
      }
      boolean vibrationOn = true;
      // User switches in "notifications" can mute calls or messages, which sets soundMode to null
      // and so selects a silent channel id; vibrationOn is read only in the pre-O branch.
      if (channelType == ChannelTypes.CALLS) {
        SharedPreferences shared = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        if (!shared.getBoolean("ecsvideosound", true)) {
          soundMode = null;
        }
        vibrationOn = shared.getBoolean("ecsvideovibro", true);
      } else if (channelType == ChannelTypes.MESSAGES) {
        SharedPreferences shared = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        if (!shared.getBoolean("ecsntfsound", true)) {
          soundMode = null;
        }
        vibrationOn = shared.getBoolean("ecsntfvibro", true);
      }
      Class<?> application = null;
      try {
        // If this class cannot be loaded, application stays null and the app counts as inactive.
        application = Class.forName("com.e1c.mobile.App");
      } catch (Throwable e) {
      }
      boolean appActive = false;
      if (application != null) {
        try {
          // Reads the static sActivity field and calls isActive on it by reflection; any failure
          // leaves appActive false, so the notification is displayed.
          Field activityField = application.getDeclaredField("sActivity");
          activityField.setAccessible(true);
          Object sActivity = activityField.get(null);
          if (sActivity != null) {
            Method isActiveMethod = application.getDeclaredMethod("isActive");
            isActiveMethod.setAccessible(true);
            Boolean isActive = (Boolean) isActiveMethod.invoke(sActivity);
            if (isActive != null) {
              appActive = isActive;
            }
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      boolean display = !appActive;
      boolean forceShow = false;
      try {
        NativeProcessNotification(base, text, title, data, false, display);
      } catch (Throwable failure) {
        // Fallback on notify for any problem
        display = true;
        forceShow = true;
      }
      if (display) {
        Intent mIntent = new Intent(context, application);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping opens the app class as a single-top activity; the payload is sent as intent
        // extras only on the fallback path and for messages or calls.
        if (forceShow || (channelType == ChannelTypes.MESSAGES) || (channelType == ChannelTypes.CALLS)) {
          mIntent.putExtra("text", text);
          mIntent.putExtra("title", title);
          mIntent.putExtra("base", base);
          mIntent.putExtra("data", data);
          mIntent.putExtra("local", false);
          mIntent.putExtra("runid", runid);
        }

        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags; Android 12 and later
        // require a mutability flag.
        int intentFlags = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, runid, mIntent, intentFlags);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotifyMgr != null;
        Notification.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          SharedPreferences shared = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
          // A stored version below 18 makes all three types be rebuilt once with the "default"
          // sound, then 18 is saved with commit; raising latestChannelVersion reruns this once per
          // install.
          float currentVersion = shared.getFloat("notificationchannelversion", 0.f);
          final float latestChannelVersion = 18.f;
          if (currentVersion < latestChannelVersion) {
            for (int type : ChannelTypes.firstTypes(3)) {
              getOrCreateChannel(context, mNotifyMgr, type, "default");
            }
            SharedPreferences.Editor editor = shared.edit();
            editor.putFloat("notificationchannelversion", latestChannelVersion);
            editor.commit();
          }
          // The channel is looked up under its stored versioned id and created only when it is
          // missing; an existing channel is used without comparing its settings.
          String defaultChannelId = getChannelId(channelType, soundMode);
          String channelId = shared.getString(defaultChannelId, defaultChannelId);
          NotificationChannel channel = mNotifyMgr.getNotificationChannel(channelId);
          if (channel == null) {
            channel = getOrCreateChannel(context, mNotifyMgr, channelType, soundMode);
          }
          notificationBuilder = new Notification.Builder(context, channel.getId());
        } else {
          notificationBuilder = new Notification.Builder(context);
          int soundDefaults = 0;
          if ((soundMode != null) && (soundMode.isEmpty() == false)) {
            if (soundMode.compareTo("default") == 0) {
              soundDefaults = Notification.DEFAULT_SOUND;
            } else {
              Uri soundUri = getSoundUri(context, channelType, soundMode);
              notificationBuilder.setSound(soundUri);
            }
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
          }
          // Before O there are no channels, so sound, priority, lights and vibration go on the
          // notification itself; for example, "default" with vibration on gives DEFAULT_SOUND,
          // DEFAULT_LIGHTS and DEFAULT_VIBRATE.
          notificationBuilder.setDefaults(soundDefaults | ((vibrationOn) ? (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE) : Notification.DEFAULT_LIGHTS));
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        // pushlargeicon is optional; the small icon is pushsmallicon, or icon if pushsmallicon is
        // absent.
        resId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (resId != 0) {
          notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        }
        resId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if (resId == 0) {
          resId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
          if (resId != 0) {
            notificationBuilder.setSmallIcon(resId);
          }
        } else {
          notificationBuilder.setSmallIcon(resId);
        }
        if (title != null) {
          bigTextStyle.setBigContentTitle(title);
          notificationBuilder.setContentTitle(title);
        }
        bigTextStyle.bigText(text);
        notificationBuilder.setContentText(text);
        if (mPendingIntent != null) {
          notificationBuilder.setContentIntent(mPendingIntent);
        }
        if (badge > 0) {
           notificationBuilder.setNumber(badge);
        }
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker(text);
        notificationBuilder.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Bundle extras = new Bundle();
          if (data.isEmpty() == false) {
            extras.putString("data", data);
          }
          extras.putString("base", base);
          notificationBuilder.setExtras(extras);
          try {
            // Keep at most 48 older notifications in the status bar
            final int maxOlderNotifications = 48;
            StatusBarNotification[] activeNotifications = mNotifyMgr.getActiveNotifications();
            // Cancels the first length-minus-48 entries of the active list, so with 50 active,
            // entries 0 and 1 are cancelled; any exception skips this trimming.
            if (activeNotifications.length > maxOlderNotifications) {
              for (int i = 0; i < activeNotifications.length - maxOlderNotifications; i++) {
                mNotifyMgr.cancel(activeNotifications[i].getTag(), activeNotifications[i].getId());
              }
            }
          } catch (Exception e) {
          }
        }
        mNotifyMgr.notify(runid, notificationBuilder.build());
        try {
          final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          // A partial wake lock held for 5000 ms keeps the CPU awake briefly after posting;
          // acquire with a timeout releases it on its own, and any failure is ignored.
          PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                  "MyApp::MyWakelockTag");
          mWakeLock.acquire(5000);
        } catch (Exception e) {
        }
      }
    }
  }

  // Kept from shrinking for lookup by name
  @Keep
  public static boolean checkServices(Activity activity) {
    // Any result other than SUCCESS, such as services that are missing or outdated, yields false.
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
  }

  // Kept from shrinking for lookup by name
  @Keep
  public static void showInputAppRate(Activity activity) {
    // Requests review info asynchronously and launches the flow only when that request succeeds; a
    // failed request ends silently.
    final ReviewManager manager = ReviewManagerFactory.create(activity);
    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        ReviewInfo reviewInfo = task.getResult();

        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
        flow.addOnCompleteListener(taskLaunch -> {
          // The result of the review flow is ignored.
        });
      }
    });
  }
}
