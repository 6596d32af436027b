package de.soltevo.rss.gui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListView;

import de.soltevo.R;
import de.soltevo.rss.RssReader;
import de.soltevo.rss.RssService;
import de.soltevo.rss.data.Channel;
import de.soltevo.rss.data.Rss;
import de.soltevo.rss.persistence.RssPreferences;
import de.soltevo.services.ServiceProvider;

/**
 * Activity to display all news in an {@link ExpandableListView}. News is displayed by either taking existing channel from {@link RssService} or parse url if
 * passed via intent extra with name {@link #EXTRA_RSSURL}.
 * Additional {@link #EXTRA_TITLE} can be specified and shown in activity.
 */
public class NewsReaderActivity extends Activity {
  /**
   * Both keys are set by RssService when it builds the notification intent.
   */
  public static final String EXTRA_RSSURL = "EXTRA_RSSURL";
  public static final String EXTRA_TITLE = "EXTRA_RSS_READER_TITLE";

  private static final String TAG = NewsReaderActivity.class.getName();
  private RssPreferences rssPreferences = null;
  private RssService rssService = null;
  private NotificationManager notificationManager = null;

  /**
   * Activity has been created. Display news.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    //check extras in order to show specific title
    int titleId = getIntent().getIntExtra(EXTRA_TITLE, 0);
    // 0 is the default when no title extra was passed.
    if (titleId != 0) {
      super.setTitle(titleId);
    }

    setContentView(R.layout.main);

    // Must run before rssService is used below.
    initializeServices();

    rssPreferences = new RssPreferences(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Null when the activity was started without the extra; the lookup then finds nothing and the
    // download yields no feed.
    String urlToRssFeed = getIntent().getStringExtra(EXTRA_RSSURL);

    //check if new news are already in "cache"
    Channel currentChannel = rssService.getCurrentChannel(urlToRssFeed);

    // A channel is only cached if RssService fetched this URL in the current process; the
    // notification is cancelled only on this path.
    if (currentChannel != null) {
      //remove notification and show info
      notificationManager.cancel(RssService.RSS_NOTIFICATION_SERVICE_ID);

      //update display
      UpdateDisplay(currentChannel);
    } else {
      //need to read from RSS feed because it seems to be fresh
      DownloadRssNewsTask downloadTask = new DownloadRssNewsTask();

      // doInBackground accepts exactly one URL.
      downloadTask.execute(new String[] { urlToRssFeed });
    }
  }

  /**
   * Initialize rss service if not done yet.
   */
  private void initializeServices() {
    ServiceProvider provider = ServiceProvider.getServiceProvider();
    rssService = provider.getService(RssService.class);

    if (rssService == null) {
      rssService = new RssService(this);
      // Registered so that later lookups share this instance and its channel cache.
      provider.registerService(RssService.class, rssService);
    }
  }

  /**
   * Update display with parsed RssFeed.
   */
  private void UpdateDisplay(Rss feed) {
    // A null feed from a failed download leaves the list unchanged.
    if (feed != null && feed.getChannels() != null && feed.getChannels().size() > 0) {
      // Only the first channel is shown, matching what RssService caches.
      Channel channel = feed.getChannels().get(0);
      UpdateDisplay(channel);
    }
  }

  private void UpdateDisplay(Channel channel) {
    if (channel != null) {
      ExpandableListView itemlist = (ExpandableListView) findViewById(R.id.itemlist);
      ExpandableNewsAdapter adapter = new ExpandableNewsAdapter(this, channel.getItems());
      itemlist.setAdapter(adapter);
    }
  }

  /**
   * Background task to download RSS stream.
   */
  private class DownloadRssNewsTask extends AsyncTask<String, Void, Rss> {
    @Override
    protected Rss doInBackground(String... urls) {
      Rss feed = null;

      try {
        // Any other number of URLs yields a null feed.
        if (urls != null && urls.length == 1) {

          //parse news from url
          RssReader reader = new RssReader();
          feed = reader.readSingleRssFeed(urls[0]);
        }
      } catch (Exception exc) {
        Log.e(TAG, "Failed to load news from rss: " + exc);
      }

      return feed;
    }

    @Override
    protected void onPostExecute(Rss feed) {
      // Runs on the UI thread, where the list view may be updated.
      UpdateDisplay(feed);
    }
  }
}

/* EOF */
