/*
 * Static helpers for service-order status. changeOSStatus stores a new status in TMOS and queues a
 * JSON summary for paused or finished orders. It also clears queued requests for new or canceled
 * orders and posts an OSInfoChanged event on the bus, which OSPageActivity listens to. deleteOS
 * and phaseChanged mark an order as changed and announce it. osAssociated marks both orders' local
 * copies as changed and refetches both, and the report methods queue OSReportEvent requests with
 * coordinates. Formatting helpers cover distances, numbers, pixel sizes and working hours.
 */
package br.com.lordetia.esmeralda.temp_rory.os;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Toast;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMTimedMessageQueue;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSInfo;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSJsonSummary;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSReportEvent;
import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;

public class Utils {
  private static final String TAG = Utils.class.getName();

  public static void phaseChanged(Context context, int externalOSId) {
    // Marks the order as changed, then speaks an announcement through NavigationService.
    deleteOS(context, externalOSId, MainData.STATUS_HAS_CHANGED);
    NavigationService.speak(context, "Uma OS mudou de fase.");
  }

  public static void deleteOS(Context context, int externalOSId, int status) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    MainData info = TMOS.getMainData(context, externalOSId);
    // With no local record, a bare MainData holding only the id is used, so listeners can still
    // match the event by id.
    if (info == null) {
      info = new MainData();
      info.setId(externalOSId);
    }

    // The old status is read before setStatus, so the event holds the pre-change value;
    // OSPageActivity compares the two to decide whether to leave the screen.
    OSInfoChanged event = new OSInfoChanged(info, info.getStatus());
    info.setStatus(status);

    // Pending queued requests for the order are dropped. The stored record is then marked
    // STATUS_HAS_CHANGED, whatever status was passed in.
    TMTimedMessageQueue.delete(context, RequestManager.OS_TYPE, externalOSId);
    deleteOSWithoutWarning(context, externalOSId);

    // Posted to the main looper so bus subscribers run on the UI thread, even when this is called
    // from another thread.
    mainHandler.post(() -> MyApplication.bus.post(event));
  }

  public static void deleteOSWithoutWarning(Context context,
                                            int OSId) {
    // Stores STATUS_HAS_CHANGED with the current time and posts no bus event.
    TMOS.updateStatus(context, OSId, MainData.STATUS_HAS_CHANGED, DateTimeUtils.now(context));
  }

  public static int dp2pixels(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
    // 0.5 = 5 px.
    return (int) (dp * density + 0.5f);
  }

  public static String formatDistance(int meters) {
    String distance = Integer.toString(meters) + " m";

    // Below 1000, whole metres are kept, e.g. "850 m". From 1000 up it uses kilometres with two
    // decimals in the default locale, so 1500 becomes "1.50 km" or "1,50 km".
    if (meters >= 1000) {
      return String.format("%.2f km", meters / 1000f);
    }

    return distance;
  }

  public static String format(float value, int decimals) {
    // Zero decimals truncates rather than rounds: 2.9 gives "2", while 2 decimals gives "2.90".
    if (decimals == 0) {
      return Integer.toString((int) value);
    } else {
      return String.format("%." + decimals + "f", value);
    }
  }

  public static boolean isExpedientTime() {
    Time time = new Time();
    time.setToNow();

    // Working time is Monday to Friday, 08:00–11:59, 13:00–16:59 and 17:00–17:48 local time; 12:30
    // or 17:49 on a weekday return false.
    boolean isExpedientTime = (time.weekDay != Time.SATURDAY && time.weekDay != Time.SUNDAY);
    isExpedientTime = isExpedientTime && ((time.hour >= 8 && time.hour < 12) ||
            (time.hour >= 13 && time.hour < 17) ||
            (time.hour == 17 && time.minute >= 0 && time.minute <= 48));

    return isExpedientTime;
  }

  public static void reportStatus(Context context, int OSId, int status,
                                  long statusTime, Location location) {
    // The report is queued under the order at statusTime. The local status is then changed with
    // statusDelay -1, and the event is posted directly.
    RequestManager.getInstance(context)
            .enqueue(RequestManager.OS_TYPE, OSId, statusTime,
                    new OSReportEvent(context, OSId, status, location.getLatitude(),
                            location.getLongitude()));
    changeOSStatus(context, OSId, status, statusTime, location, -1, true);
  }

  public static void reportReturnTravelEvent(Context context, int OSId, int event) {
    reportReturnTravelEvent(context, OSId, event, null);
  }

  public static void reportReturnTravelEvent(Context context, int OSId, int event, Runnable callback) {
    // Any event that Event.isReturnTravelEvent rejects throws before any location is requested.
    if (!Event.isReturnTravelEvent(event)) {
      throw new IllegalArgumentException("Evento informado nao e de deslocamento de retorno.");
    }

    // Coordinates arrive asynchronously. The request uses the time delivered with the position,
    // and the callback runs only after the request is queued.
    NavigationUtils.getCoordinates(context, (location, statusTime) -> {
      RequestManager.getInstance(context)
              .enqueue(RequestManager.OS_TYPE, OSId, statusTime,
                      new OSReportEvent(context, OSId, event, statusTime, location.getLatitude(),
                              location.getLongitude()));

      if (callback != null) {
        callback.run();
      }
    });
  }

  public static void changeOSStatus(Context context, int externalOSId, Event event) {
    // The time is taken before the position is requested, so the status time reflects the call
    // rather than when the fix arrives.
    long now = DateTimeUtils.now(context);
    NavigationUtils.getCoordinates(context,
            new NavigationUtils.OnPositionAcquiredListener() {
              @Override
              public void onSuccess(Location location, long statusTime) {
                Utils.changeOSStatus(context, externalOSId, event, now, location, -1, true);
              }
            });
  }

  public static void changeOSStatus(Context context, int externalOSId,
                                    int status, long statusTime, Location location, int statusDelay, boolean runOnUiThread) {
    changeOSStatus(context, externalOSId, new Event(status), statusTime, location, statusDelay, runOnUiThread);
  }

  public static void changeOSStatus(Context context, int externalOSId, Event event, long statusTime,
                                    Location location, int statusDelay, boolean runOnUiThread) {
    // Needs a stored order. Its MainData is changed in place, and the same data object goes into
    // the summary request.
    OSData data = TMOS.getOSItem(context, externalOSId);

    int status = event.getStatus();

    // Entering execution records the check-in location.
    if (status == MainData.STATUS_EXECUTING) {
      TMOS.updateCheckinLocation(context, externalOSId, location);
    }

    MainData info = data.getMainData();
    // The event is built before setStatus, so it carries the old status.
    OSInfoChanged infoChanged = new OSInfoChanged(info, info.getStatus());

    info.setStatus(status);
    info.setStatusTime(statusTime);

    // Paused and finished states are uploaded as a JSON summary and marked as sent locally with
    // the new status time.
    if (status == MainData.STATUS_PAUSED || status == MainData.STATUS_FINISHED) {
      RequestManager.getInstance(context)
              .enqueue(RequestManager.OS_TYPE, externalOSId, statusTime, new OSJsonSummary(context, data, event, location, statusDelay));
      TMOS.updateOSSent(context, externalOSId, status, data.getMainData().getStatusTime());
    } else {
      // Moving to new or canceled drops pending queued requests. Canceling also goes through
      // deleteOS, which posts its own event via the main looper in addition to the one posted
      // below.
      if (status == MainData.STATUS_NEW || status == MainData.STATUS_CANCELED) {
        TMTimedMessageQueue.delete(context, RequestManager.OS_TYPE, externalOSId);
      }

      if (status == MainData.STATUS_CANCELED) {
        deleteOS(context, externalOSId, MainData.STATUS_CANCELED);
      } else {
        TMOS.updateStatus(context, externalOSId, status, statusTime);
      }
    }

    // true means the caller is already on the UI thread, so the event is posted directly; false
    // routes the post through the main looper.
    if (runOnUiThread) {
      MyApplication.bus.post(infoChanged);
    } else {
      new Handler(Looper.getMainLooper()).post(() -> MyApplication.bus.post(infoChanged));
    }
  }

  /**
   * Renames the old id's attachment directory to the new id's through FileUtils and returns its
   * result.
   */
  private static boolean switchAttachmentDirectories(Context context, int oldOSId, int newOSId) {
    // Procura por uma possível pasta com anexos
    return FileUtils.switchRenameFiles(AttachmentData.getAttachmentDir(context, oldOSId),
            AttachmentData.getAttachmentDir(context, newOSId));
  }

  public static void osAssociated(Context context, int externalOldOSId, int newOSId) {
    // Both external ids are mapped to internal ids; -1 means no local copy exists.
    int oldOSId = TMOS.getInternalId(context, externalOldOSId);
    int otherOSId = TMOS.getInternalId(context, newOSId);

    Handler mainHandler = new Handler(Looper.getMainLooper());

    // Each local copy found is marked as changed with an event. A fresh OSInfo fetch is queued for
    // both ids either way.
    if (otherOSId != -1) {
      deleteOS(context, otherOSId, MainData.STATUS_HAS_CHANGED);
    }

    RequestManager.getInstance(context).enqueue(new OSInfo(context, newOSId));

    if (oldOSId != -1) {
      deleteOS(context, oldOSId, MainData.STATUS_HAS_CHANGED);
    }

    RequestManager.getInstance(context).enqueue(new OSInfo(context, externalOldOSId));

    // The toast goes through the main looper so it is shown on the UI thread.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, "OS foi reassociada!", Toast.LENGTH_LONG).show();
      }
    });

    // Once a position is available, the manual association is reported against the old external
    // id.
    NavigationUtils.getCoordinates(context,
            new NavigationUtils.OnPositionAcquiredListener() {
              @Override
              public void onSuccess(Location location, long statusTime) {
                RequestManager
                        .getInstance(context)
                        .enqueue(RequestManager.OS_TYPE, externalOldOSId, statusTime,
                                new OSReportEvent(context, externalOldOSId,
                                        Event.MANUAL_ASSOCIATED, location.getLatitude(), location.getLongitude()));
              }
            });
  }

  /**
   * Allowed transitions: new, executing or paused to canceled; canceled back to new; executing or
   * paused to finished. Any other pair returns false, e.g. new to finished or finished to
   * canceled.
   */
  public static boolean isStatusChangePossible(int from, int to) {
    return (to == MainData.STATUS_CANCELED && (from == MainData.STATUS_NEW || from == MainData.STATUS_EXECUTING || from == MainData.STATUS_PAUSED)) ||
            (to == MainData.STATUS_NEW && from == MainData.STATUS_CANCELED) ||
            (to == MainData.STATUS_FINISHED && (from == MainData.STATUS_EXECUTING || from == MainData.STATUS_PAUSED));
  }
}
