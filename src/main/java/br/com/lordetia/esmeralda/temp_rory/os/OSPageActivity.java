/*
 * Shows one service order (OS) as a tabbed pager; subclasses supply the pager, the page list and
 * the order id, and refreshOS loads the order from TMOS into mOSItem. addPages decides which tabs
 * exist from the order's lists and status. While the order is executing, a timer started in
 * onResume turns mOSItem into JSON every 15 seconds and queues an OSJsonSummary request whenever
 * that JSON differs from the last one queued. onPause stops the timer and syncs once more. A bus
 * listener registered in onCreate and unregistered in onDestroy handles status changes,
 * reassociations and photo requests by reloading, redrawing fragments or returning to the home
 * screen.
 */
package br.com.lordetia.esmeralda.temp_rory.os;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMActivityList;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.OSAssociated;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.events.RequestOSSchedulingPhoto;
import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSJsonSummary;
import br.com.lordetia.esmeralda.temp_rory.GPSActivity;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.OSListFragment;
import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.interfaces.ActivityCommunicator;
import br.com.lordetia.esmeralda.temp_rory.os.interfaces.FragmentCommunicator;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemActivityFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemCustomFieldsFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemExtraActivityFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemExtraMaterialFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemPhotoFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemPostscriptFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemRecoveredMaterialFragment;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemUsedMaterialFragment;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import com.google.android.gms.common.util.ArrayUtils;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import java9.util.function.Predicate;
import java9.util.stream.StreamSupport;

public abstract class OSPageActivity extends GPSActivity implements ActivityCommunicator {
  public final static String PHOTO_TAB_TITLE = "Mídias";
  /**
   * Created as a field initializer so the launcher exists before the activity starts, as the
   * result API requires. When the launched page returns, the flag is cleared and the order is
   * reloaded from storage so changes made there show here.
   */
  private final ActivityResultLauncher<Intent> pageActivityLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result ->{
              launchedOtherPageActivity = false;
              refreshOS(getOSId());
          });
  /**
   * True while a page started through launchPageActivity is open. backToParentActivity returns
   * early then, so bus events that arrive meanwhile don't send the user to the home screen.
   */
  private boolean launchedOtherPageActivity = false;
  private Object busEventListener;
  private Timer syncFilledDataTimer;
  /**
   * JSON of the last snapshot queued for upload. Fresh snapshots are compared against it so
   * unchanged data is skipped.
   */
  private String lastSentOSData = "";
  protected OSData mOSItem;
  public FragmentCommunicator fragmentCommunicatorCustomField;

  protected abstract ViewPager getPager();

  protected abstract List<OSPageItem<OSItemFragment>> getPages();

  protected abstract int getOSId();

  public abstract int getStatus();

  public abstract boolean isUnproductive();

  public abstract boolean isSummary();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loading must happen before stringifyOSData, which reads mOSItem. Seeding lastSentOSData with
    // the current snapshot keeps the first timer tick from resending unedited data. If refreshOS
    // finishes the activity, mOSItem stays null and the snapshot is empty.
    refreshOS(getOSId());
    lastSentOSData = stringifyOSData();

    busEventListener = new Object() {
      @Subscribe
      public void onRequestOSSchedulingPhoto(RequestOSSchedulingPhoto event) {
        // Raw OSPageItem, since the lookup only needs getTitle. The result is null when addPages
        // skipped the media tab (a finished order with no photos), and then nothing happens.
        final OSPageItem photoItem = StreamSupport.stream(getPages())
            .filter(item -> item.getTitle().equals(PHOTO_TAB_TITLE))
            .findFirst()
            .orElse(null);

        if (photoItem != null) {
          // One-shot listener: it removes itself on the first page selection, which comes from the
          // scroll below. It then shows the dialog 500 ms later.
          getPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
              getPager().removeOnPageChangeListener(this);
              new Handler().postDelayed(() -> new CustomDialogBuilder(OSPageActivity.this).create("Atenção", "É necessário anexar uma imagem de comprovação antes de editar o Agendamento.",
                  "Fechar", null, null, null).show(), 500);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
          });
          getPager().setCurrentItem(getPages().indexOf(photoItem), true);
        }
      }

      @Subscribe
      public void onOSAssociated(OSAssociated event) {
        int osId = event.getId();
        // A reassociation replaces this order, so its screen is closed.
        if (getInfo().getMainData().getId() == osId) {
          backToParentActivity();
        }
      }

      @Subscribe
      public void onOSInfoChanged(OSInfoChanged event) {

        MainData newMainData = event.getMainData();
        if (newMainData.getId() == getInfo().getMainData().getId()) {
          // The screen stays open and reloads when old and new status match or the new status is
          // traveling or executing. Any other change, such as executing to finished, sends the
          // user home.
          int[] ignoredChanges = { MainData.STATUS_TRAVELING, MainData.STATUS_EXECUTING };

          if (event.getOldStatus() == newMainData.getStatus() || ArrayUtils.contains(ignoredChanges, newMainData.getStatus())) {
            refreshOS(newMainData.getId());

            for (OSPageItem<OSItemFragment> pageItem : getPages()) {
              OSItemFragment fragment = pageItem.getFragment();
              // Only fragments that are currently attached are redrawn; detached ones are skipped.
              if (!fragment.isAdded()) {
                continue;
              }
              fragment.refreshView();
            }
          } else {
            backToParentActivity();
          }
        }
      }

    };
    MyApplication.bus.register(busEventListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    startSyncFilledDataTimer();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The timer is cancelled before one last direct sync, so edits made since the previous tick
    // are queued as the activity pauses.
    stopSyncFilledDataTimer();
    syncFilledDataIfNeeded();
  }

  private void startSyncFilledDataTimer() {
    // Repeated onResume calls keep a single timer.
    if (syncFilledDataTimer != null) {
      return;
    }

    syncFilledDataTimer = new Timer();
    // The first run is immediate (delay 0), then it repeats every 15000 ms on the Timer's own
    // background thread.
    syncFilledDataTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        syncFilledDataIfNeeded();
      }
    }, 0, 15000);

    debugLog("syncFilledDataIfNeeded", "Timer iniciado");
  }

  private void stopSyncFilledDataTimer() {
    if (syncFilledDataTimer == null) {
      return;
    }

    syncFilledDataTimer.cancel();
    // Set to null so startSyncFilledDataTimer builds a new Timer, because a cancelled
    // java.util.Timer cannot be rescheduled.
    syncFilledDataTimer = null;

    debugLog("syncFilledDataIfNeeded", "Timer parado");
  }

  private String stringifyOSData() {
    OSData info = mOSItem;
    String jsonStr = "";
    // Only an executing order produces a snapshot. Any other status, or no loaded order, yields
    // "", which syncFilledDataIfNeeded treats as nothing to send.
    if (info != null && info.getMainData().getStatus() == MainData.STATUS_EXECUTING) {
      jsonStr = GsonUtils.object2json(mOSItem);
    }
    return jsonStr;
  }

  private void syncFilledDataIfNeeded() {
    String json = stringifyOSData();
    // Skips when the order isn't executing or the JSON equals the last queued snapshot, so an
    // unchanged order is queued only once.
    if (json.isEmpty() || lastSentOSData.equals(json)) {
      debugLog("syncFilledDataIfNeeded", "Nada a enviar");
      return;
    }

    debugLog("syncFilledDataIfNeeded", "Enviando modificações");
    // Recorded before the request is queued; the next tick compares against this value.
    lastSentOSData = json;
    // Summary with a null event, the last confirmed location and a status delay of 0.
    OSJsonSummary summaryRequest = new OSJsonSummary(this, mOSItem, null, LocationManager.getLastConfirmedLocation(this), 0);
    enqueue(summaryRequest);
  }

  public void enqueue(TimedRequest request) {
    enqueue(request, -1);
  }

  public void enqueue(TimedRequest request, long timestamp) {
    // -1 is the sentinel for the current time from DateTimeUtils; any other value is used as
    // given. The request is filed under the OS type and this order's id.
    long time = timestamp == -1 ? DateTimeUtils.now(this) : timestamp;
    RequestManager.getInstance(this).enqueue(RequestManager.OS_TYPE, mOSItem.getMainData().getId(), time, request);
  }

  /**
   * Finds a queued request for this order by class and predicate, delegating to RequestManager.
   */
  public <T extends TimedRequest> RequestManager.TimedTaskInfo getTask(Class<T> taskClass, Predicate<T> predicate) {
    return RequestManager.getInstance(this).getTask(RequestManager.OS_TYPE, mOSItem.getMainData().getId(), taskClass, predicate);
  }

  void debugLog(String tag, String message) {
    // Needs mOSItem to be loaded. Prefixes the message with the order's OS number so log lines
    // from different orders can be told apart.
    message = "[osId=" + mOSItem.getMainData().getOSId() + "] " + message;
    Log.d(tag, message);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(DatabaseUtils.class.getName(), "UNREGISTERING");
    MyApplication.bus.unregister(busEventListener);
  }

  /**
   * A missing or canceled order shows a toast and finishes the activity. mOSItem then keeps its
   * previous value, which is null on the first load.
   */
  private void refreshOS(int osId) {
    OSData info = TMOS.getOSItem(this, osId);

    if (info == null || info.getMainData().getStatus() == MainData.STATUS_CANCELED) {
      Toast.makeText(this, "Essa OS não existe mais!", Toast.LENGTH_LONG).show();
      finish();
    } else {
      this.mOSItem = info;
    }
  }

  public void backToParentActivity() {
    // Held off while a launched page is open; the launcher callback reloads the order instead.
    if (launchedOtherPageActivity) {
      return;
    }
    Intent i = new Intent(this, HomeActivity.class);
    // CLEAR_TOP removes activities above an existing HomeActivity. The extras open the OS fragment
    // on its open-orders tab.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.OS_FRAGMENT_ID);
    i.putExtra(OSListFragment.OS_LIST_TAB_EXTRA, OSListFragment.OS_LIST_TAB_OPEN_INDEX);
    startActivity(i);
    finish();
  }

  public boolean canChangeProperty() {
    return canChangeProperty(true);
  }

  /**
   * Only an executing order can be edited. A finished order is refused silently; any other status
   * shows the check-in toast when showMessage is true.
   */
  public boolean canChangeProperty(boolean showMessage) {
    int status = getInfo().getMainData().getStatus();
    if (status != MainData.STATUS_EXECUTING) {
      if (showMessage && status != MainData.STATUS_FINISHED) {
        showOutOfCheckinErrorMessage(this);
      }
      return false;
    }
    return true;
  }

  public static void showOutOfCheckinErrorMessage(Context context) {
    Toast.makeText(context, "Essa ação não pode ser executada sem o check-in.", Toast.LENGTH_LONG).show();
  }

  @Override
  public void notifyMainDataChange() {
    notifyMainDataChange(false);
  }

  @Override
  public void notifyMainDataChange(boolean dueDateChanged) {
    // Does nothing until the custom-field fragment assigns itself to the public field.
    if (fragmentCommunicatorCustomField != null)
      fragmentCommunicatorCustomField.notifyDataChange(dueDateChanged);
  }

  /**
   * Appends tabs to the getPages list in a fixed order: custom fields, activities, extra
   * activities, used materials, extra materials, recovered materials, media, observations. On
   * summary screens the activity tabs get the " Realizadas" suffix. mOSItem must already be
   * loaded.
   */
  protected void addPages() {
    List<OSPageItem<OSItemFragment>> pages = getPages();
    OSData info = getInfo();
    String suffix = isSummary() ? " Realizadas" : "";
    // 1 - Dados personalizados
    if (info.getCustomFieldsList().size() > 0) {
      // Falls back to "Informação" when the order's custom title is null or empty.
      String title = info.getMainData().getCustomFieldTitle() != null && !info.getMainData().getCustomFieldTitle().isEmpty()
              ? info.getMainData().getCustomFieldTitle() : "Informação";
      pages.add(new OSPageItem(title, new OSItemCustomFieldsFragment()));
    }

    OSItemActivityFragment activityFragment = new OSItemActivityFragment();
    List<ActivityData> activityList = activityFragment.getList(this);

    if (isSummary()) {
      // On a summary, a sole activity with quantity 0 is set to 1 and stored, so it shows 1 rather
      // than 0.
      if (activityList.size() == 1) {
        ActivityData activityData = activityList.get(0);

        if (activityData.getQuantity() == 0) {
          updateQuantity(activityData, 1);
        }
      }
    }
    // 2 - Atividades
    if (!activityList.isEmpty()) {
      pages.add(new OSPageItem("Atividades" + suffix, activityFragment));
    }

    // Shown when the order allows extras and isn't finished, or when extras already exist. A
    // finished order with no extras hides the tab.
    if ((info.getMainData().hasExtraActivities() && !isOSFinished()) || (info.getExtraActivityList().size() > 0))
      // 3 - Atividades Extras
      pages.add(new OSPageItem("Atividades Extras" + suffix, new OSItemExtraActivityFragment()));

    // 4 - Materiais Utilizados
    if (!info.getMaterialList().isEmpty()) {
      pages.add(new OSPageItem("Materiais Utilizados", new OSItemUsedMaterialFragment()));
    }

    if ((info.getMainData().hasExtraMaterials() && !isOSFinished()) || (info.getExtraMaterialList().size() > 0))
      // 5 - Materiais Extras Utilizados
      pages.add(new OSPageItem("Materiais Extras Utilizados", new OSItemExtraMaterialFragment()));

    // 6 - Materiais Recuperados
    if (!info.getRecoveredMaterialList().isEmpty()) {
      pages.add(new OSPageItem("Materiais Recuperados", new OSItemRecoveredMaterialFragment()));
    }

    // 7 - Mídias
    if (!isOSFinished() || !info.getPhotoDataList().isEmpty()) {
      pages.add(new OSPageItem(PHOTO_TAB_TITLE, new OSItemPhotoFragment()));
    }

    // 8 - Observações
    if (!isOSFinished() || info.getPostscriptList().size() > 0) {
      pages.add(new OSPageItem("Observações", new OSItemPostscriptFragment()));
    }
  }

  public boolean isOSFinished() {
    return this.getInfo().getMainData().getStatus() == MainData.STATUS_FINISHED;
  }

  public OSData getInfo() {
    return mOSItem;
  }

  public void updateQuantity(ActivityData activityData, float quantity) {
    // Changes the object in memory, then saves it for this order.
    activityData.setQuantity(quantity);
    TMActivityList.updateQuantity(this, getInfo().getMainData().getId(), activityData);
  }

  public boolean isValid(int position) {
    // A null message from the page's fragment means the page is valid. Otherwise the pager jumps
    // to that page and the message is shown in a dialog.
    Spanned message = this.getPages().get(position).getFragment().invalidMessage(this);

    if (message == null) {
      return true;
    } else {
      getPager().setCurrentItem(position);
      new CustomDialogBuilder(this).create("Atenção", message, "Fechar", null, null, null).show();
      return false;
    }
  }

  public void launchPageActivity(Intent intent) {
    // The flag is set before launching, so backToParentActivity stays blocked until the result
    // callback clears it.
    launchedOtherPageActivity = true;
    pageActivityLauncher.launch(intent);
  }
}
