package de.soltevo.rss;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.soltevo.R;
import de.soltevo.interfaces.ConnectivityConfiguration;
import de.soltevo.rss.data.Channel;
import de.soltevo.rss.data.Rss;
import de.soltevo.rss.gui.NewsReaderActivity;
import de.soltevo.rss.persistence.RssPreferences;
import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ConnectivityServiceImpl;
import de.soltevo.services.ServiceProvider;
import de.soltevo.util.DateAndTimeUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Class to automatically update an {@link Rss} (RSS feed) if necessary.
 */
public class RssService implements ServiceProvider.ServiceBase {
  /**
   * Public because NewsReaderActivity cancels the notification with this id.
   */
  public static final int RSS_NOTIFICATION_SERVICE_ID = 1;

  private static final String TAG = RssService.class.getName();

  /**
   * Window for notifications, added to the current time; -1 month and 0 days means only builds
   * from the last month notify.
   */
  private static final int MAX_NEWS_DELAY_MONTHS = -1;
  private static final int MAX_NEWS_DELAY_DAYS = 0;

  private Context context = null;
  private RssPreferences rssPreferences = null;
  private ConnectivityService connectivityService = null;
  /**
   * Synchronized because the executor thread writes it while getCurrentChannel reads it from the
   * caller's thread.
   */
  private Map<String, Channel> urlToChannelMap = Collections.synchronizedMap(new HashMap<String, Channel>());
  private NotificationManager notificationManager = null;
  /**
   * A single thread runs updates one at a time, so two checks never race on the stored publication
   * date.
   */
  private ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
  private int iconId = 0;
  private int readerTitleId = 0;

  /**
   * Basic constructor.
   */
  public RssService(Context context) {
    this.context = context;
    rssPreferences = new RssPreferences(context);

    // Needs context to be set first.
    initializeServices();
  }

  /**
   * Constructor with additional reader title and icon resource ids.
   */
  public RssService(Context context, int readerTitleId, int iconId) {
    this(context);
    this.readerTitleId = readerTitleId;
    this.iconId = iconId;
  }

  /**
   * Initialize utilized services in order to use them later on.
   */
  private void initializeServices() {
    ServiceProvider provider = ServiceProvider.getServiceProvider();
    connectivityService = provider.getService(ConnectivityService.class);

    if (connectivityService == null) {
      // Fallback when no connectivity service is registered; this instance is not registered with
      // the provider.
      connectivityService = new ConnectivityServiceImpl(context, new AllowAllConnectivityConfiguration());
    }

    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /*
   * Check if an update of a given RssUrl is necessary. This method returns immediately. The update process will be carried out in the background  
   */
  public void checkForNew(String rssUrl, boolean notify) {
    //submit on executor
    updateExecutor.submit(new UpdateNewsRunnable(rssUrl, notify));
  }

  /**
   * Updates news channel and eventually shows notification.
   */
  private void updateChannel(Rss feed, boolean notify) {
    // A null feed means reading failed; nothing is cached or notified then.
    if (feed != null && feed.getChannels() != null && feed.getChannels().size() > 0) {
      //take first channel only (there should only be one anyway) 
      Channel currentChannel = feed.getChannels().get(0);

      //extract publication date
      GregorianCalendar channelBuildDate = currentChannel.getLastBuildDate();

      // The channel link keys both the cache and the stored date, and is sent to
      // NewsReaderActivity, which looks the channel up by it.
      String channelString = currentChannel.getLink();

      // Cached before the date check, so even unchanged channels can be shown without a download.
      urlToChannelMap.put(channelString, currentChannel);

      //get last date from which a message has been notified to user
      GregorianCalendar storedBuildDate = rssPreferences.getLastPublicationDate(channelString);

      //check if channel build date is newer than the stored build date
      if (channelBuildDate.after(storedBuildDate)) {
        //update stored build date
        rssPreferences.setLastPublicationDate(channelString, channelBuildDate);

        //only notify if requested and there is (any) new info 
        if (notify && storedBuildDate.before(channelBuildDate)) {
          //check if publication date is within given interval

          Calendar limitDate = Calendar.getInstance(DateAndTimeUtil.UTC_Time);
          // A check on 15 March gives a limit of 15 February; an older build still updates the
          // stored date but raises no notification.
          limitDate.add(Calendar.MONTH, MAX_NEWS_DELAY_MONTHS);
          limitDate.add(Calendar.DATE, MAX_NEWS_DELAY_DAYS);

          if (channelBuildDate.after(limitDate)) {
            //show up notification to user

            String infostring = context.getString(R.string.newNewsTitle) + currentChannel.getLink();
            String detailsString = context.getString(R.string.newInfoInChannel);
            // The resource string is expected to hold a format placeholder for the channel link.
            detailsString = String.format(detailsString, channelString);

            // An icon id of 0 means none was given, so the default icon is used.
            int notificationIcon = iconId != 0 ? iconId : R.drawable.news;

            Notification notification = new Notification(notificationIcon, infostring, System.currentTimeMillis());

            Intent notificationIntent = new Intent(context, NewsReaderActivity.class);
            notificationIntent.putExtra(NewsReaderActivity.EXTRA_RSSURL, channelString);

            // 0 means no title; the activity also treats 0 as no title.
            if (readerTitleId != 0) {
              notificationIntent.putExtra(NewsReaderActivity.EXTRA_TITLE, readerTitleId);
            }

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(context, infostring, detailsString, contentIntent);

            // A fixed id means a newer notification replaces the previous one, whatever feed it
            // came from.
            notificationManager.notify(RSS_NOTIFICATION_SERVICE_ID, notification);
          }
        }
      }
    }
  }

  /**
   * Get current channel instance or null if channel is not yet in map.
   */
  public Channel getCurrentChannel(String channelUrl) {
    return urlToChannelMap.get(channelUrl);
  }

  /**
   * Concrete implementation of {@link Runnable} which reads the rss feed and updates the stored channel.
   */
  private class UpdateNewsRunnable implements Runnable {
    private String rssUrl = null;
    private boolean notify = false;

    public UpdateNewsRunnable(String rssUrl, boolean notify) {
      this.rssUrl = rssUrl;
      this.notify = notify;
    }

    @Override
    public void run() {

      //read the rss feed in order to trigger notification
      RssReader reader = new RssReader();
      // Runs on the executor thread; a null feed is handled by updateChannel.
      Rss feed = reader.readSingleRssFeed(rssUrl);
      updateChannel(feed, notify);
    }
  }

  /**
   * Connectivity configuration allowing wireless and mobile traffic.
   */
  private class AllowAllConnectivityConfiguration implements ConnectivityConfiguration {
    @Override
    public boolean isUsingWirelessTraffic() {
      return true;
    }

    @Override
    public boolean isUsingMobileTraffic() {
      return true;
    }

  }

  @Override
  public void postInitialize() {
    // add any code here to be called after ServiceProvider constructor is complete
  }

  @Override
  public void shutdown() {
    try {
      // Lets queued updates finish but accepts no new ones.
      updateExecutor.shutdown();
    } catch (SecurityException secexc) {
      Log.e(TAG, "Failed to shutdon executor properly: " + secexc);
    }
  }
}
