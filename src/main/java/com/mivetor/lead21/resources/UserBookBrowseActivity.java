/*
 * Shows the user's books in a three-column grid, or a bundled preset list when there is no
 * signed-in session, with each cell reflecting its book's purchase and download state. It also
 * keeps a shopping cart and checks for an app upgrade. onCreate wires the views, reads grade, unit
 * and subject from the launching intent and starts the upgrade request. Each onResume restores the
 * cart from the database, runs the ticket and daily-reward checks for a signed-in session, and
 * starts one of two AsyncTasks that rebuild bookList, turn it into a padded MatrixCursor for
 * BookGridAdapter and then request the grade's page list. Work from background threads and
 * callbacks reaches the views through handler posts or ActivityMessageHandler, and the cart is
 * written back to the database in onStop.
 */
package com.mivetor.lead21.resources;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.AccountDatabase.BookColumns;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.FileSizeFormatter;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.AvatarDisplayer;
import com.mivetor.lead21.view.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

import twitter4j.ActivityInfo;
import twitter4j.ApkInfo;
import twitter4j.Book;
import twitter4j.CardInfo;
import twitter4j.TwitterException;
import twitter4j.UserSession;
import twitter4j.internal.org.json.JSONException;

/**
 * Plays three listener roles: clicks on the back and avatar buttons, nickname and avatar change
 * events, and per-cell actions from BookBrowseItemView such as add to cart, buy now and download.
 */
@SuppressLint("NewApi")
public class UserBookBrowseActivity extends BaseActivity
  implements View.OnClickListener, NicknameEvents.NicknameListener, BookBrowseItemView.Callback
{
  /**
   * Intent extra keys. When an extra is absent, grade falls back to 0, unit to 1 and subject to
   * DEFAULT_SUBJECT. The grade key is also written when opening UnitBrowseActivity.
   */
  private static final String EXTRA_GRADE = "grade";
  private static final String EXTRA_SUBJECT = "subject";
  private static final String EXTRA_UNIT = "unit";
  /**
   * Values of Message.what handled by ActivityMessageHandler.
   */
  private static final int MSG_ACTIVITY_RESULT = 1;
  private static final int MSG_UPGRADE = 2;
  /**
   * Keys in this activity's private preferences from getPreferences. PREF_LATEST_DAY holds epoch
   * milliseconds, and 0 means no earlier record.
   */
  private static final String PREF_FIRST_LAUNCH = "firstLaunch";
  private static final String PREF_LATEST_DAY = "latestDay";
  private static final String TAG = UserBookBrowseActivity.class.getSimpleName();
  /**
   * Bundle key under which an MSG_UPGRADE message carries a serializable ApkInfo.
   */
  private static final String UPGRADE_KEY = "APP_UPGRADE_KEY";
  private Typeface myriadFont;
  ImageView loadingView;
  private ImageView loadingBg;
  private Animation loadingAnimation;
  private ImageButton backButton;
  private ImageButton extraButton;
  private ImageView gradeIcon;
  private ImageView userIcon;
  MaskedImageView levelProgress;
  TextView levelText;
  private TextView userNameView;
  private View footerView;
  private DisplayImageOptions bookOptions;
  private DisplayImageOptions avatarOptions;
  /**
   * Grade and unit select the page list requested from the server. Subject is replaced by the
   * first preset book's theme when presets are shown.
   */
  int grade;
  int unit;
  String subject;
  private GridView bookGrid;
  BookGridAdapter bookAdapter;
  GestureDetector gestureDetector;
  private static final String DEFAULT_SUBJECT = "No Subject";
  private GestureDetector.SimpleOnGestureListener gestureListener = new BrowseGestureListener(this);
  Dialog upgradeDialog;
  Dialog resultDialog;
  /**
   * Assigned from the application on BookListLoadTask's worker thread and read afterwards in
   * showBooks on the UI thread.
   */
  public HashMap<String, Book> bookMap;
  public ArrayList<Book> ownBooks;
  /**
   * Maps book id to Book for every non-null book passed to appendBookRows. Cell callbacks carry
   * only an id and look the Book up here, so an id never put in a cursor yields null.
   */
  HashMap<Long, Book> bookById = new HashMap<Long, Book>();
  /**
   * Cart contents in insertion order. Duplicates are kept out with contains, which depends on
   * Book's equals.
   */
  private ArrayList<Book> cartBooks = new ArrayList<Book>();
  boolean refreshing = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_book_browse);

    // Handler() binds to the current thread's looper, and onCreate runs on the main thread, so the
    // dialogs it opens are created there.
    messageHandler = new ActivityMessageHandler();

    this.emptyBookContainer = findViewById(R.id.empty_book_container);

    this.loadingBg = (ImageView)findViewById(R.id.loading_bg);
    this.loadingView = ((ImageView)findViewById(R.id.loading));
    this.loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);

    this.backButton = ((ImageButton)findViewById(R.id.btn_magic_english_left));
    this.backButton.setBackgroundResource(R.drawable.book_store_button);
    this.backButton.setOnClickListener(this);

    this.gradeIcon = ((ImageView)findViewById(R.id.img_btn_grade));

    this.userIcon = ((ImageView)findViewById(R.id.img_btn_user));
    this.userIcon.setOnClickListener(this);

    // Regular face for the level text. The bold face loaded later is used for book names, prices
    // and the cart bubble.
    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro.otf");
    this.levelProgress = ((MaskedImageView)findViewById(R.id.img_level_progress));

    this.levelProgress.setProgress(0);

    this.levelText = ((TextView)findViewById(R.id.text_level));

    this.levelText.setTypeface(typeface);
    initBookOptions();
    initAvatarOptions();

    this.userNameView = ((TextView)findViewById(R.id.tv_user_name));

    this.userSession = LeadApplication.getInstance().getUserSession();
    // The avatar and name are filled only for a session whose id is non-empty. Otherwise the name
    // view keeps its visibility from the layout.
    if ((this.userSession != null) && (!TextUtils.isEmpty(this.userSession.sessionId))) {
      this.imageLoader.displayImage(this.userSession.imgUrlMedium, this.userIcon, this.avatarOptions);
      if (this.userNameView != null) {
        this.userNameView.setVisibility(View.VISIBLE);
        // The name falls back from nickname to email to uid, and each is used only when the one
        // before it is empty.
        this.userNameView.setText(TextUtils.isEmpty(this.userSession.nickName) ? TextUtils.isEmpty(this.userSession.email) ? this.userSession.uid : this.userSession.email : this.userSession.nickName);
      }
    }

    // Registered under this instance's toString so that onDestroy removes the same entry.
    NicknameEvents.register(toString(), this);

    this.grade = 0;
    this.unit = 1;
    this.subject = DEFAULT_SUBJECT;

    Intent intent = getIntent();
    if (intent != null) {
      this.grade = intent.getIntExtra(EXTRA_GRADE, 0);
      this.unit = intent.getIntExtra(EXTRA_UNIT, 1);
      Logger.debug("mGrade = " + this.grade + ", mUnit = " + this.unit);
      String subjectExtra = intent.getStringExtra(EXTRA_SUBJECT);
      // An empty or missing subject extra keeps DEFAULT_SUBJECT.
      if (!TextUtils.isEmpty(subjectExtra)) {
        this.subject = subjectExtra;
      }
    }

    this.myriadFont = Typeface.createFromAsset(getAssets(), "fonts/MyriadProB.otf");

    this.bookAdapter = new BookGridAdapter();
    this.bookGrid = ((GridView)findViewById(R.id.book_list));

    this.bookGrid.setAdapter(this.bookAdapter);

    this.emptyInfoView = ((TextView)findViewById(R.id.no_book_info));
    this.emptyInfoView.setVisibility(View.GONE);
    this.emptyInfoView.setText(R.string.have_no_book);
    hideLoading();

    this.gestureDetector = new GestureDetector(this, this.gestureListener);

    this.bookGrid.setOnTouchListener(new BrowseTouchListener(this));
    // GridView shows this view whenever the adapter has no rows, which includes the null cursor
    // set in onResume.
    this.bookGrid.setEmptyView(this.emptyInfoView);

    checkUpgrade();
  }

   View emptyBookContainer;
   /**
    * Runs on the main thread and turns posted messages into dialogs. Both cases drop other queued
    * messages of the same kind first, so a burst of identical messages opens one dialog.
    */
   class ActivityMessageHandler extends Handler
  {
    private ActivityMessageHandler()
    {
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case MSG_ACTIVITY_RESULT:
        removeMessages(MSG_ACTIVITY_RESULT);

        // The message is consumed without a dialog unless the RESULT flag in its bundle is true.
        if (msg.getData().getBoolean("RESULT")) {
          UserBookBrowseActivity.this.showActivityResult();
        }
        break;
      case MSG_UPGRADE:
        removeMessages(MSG_UPGRADE);
        UserBookBrowseActivity.this.dismissProgress();

        ApkInfo apkInfo = (ApkInfo)msg.getData().getSerializable(UPGRADE_KEY);
        // The dialog opens only for a non-null ApkInfo with a positive file size whose channel id
        // equals the one from NetworkUtils.getChannelId.
        if ((apkInfo != null) && (apkInfo.fileSize > 0L) && (NetworkUtils.getChannelId().equals(apkInfo.channelId))) {
          // The package name and label are set from this app, replacing whatever the message
          // carried.
          apkInfo.packageName = UserBookBrowseActivity.this.getPackageName();
          apkInfo.label = UserBookBrowseActivity.this.getString(R.string.app_name);
          UserBookBrowseActivity.this.showUpgradeDialog(apkInfo);
        }
        break;
      }

      super.handleMessage(msg);
    }
  }

  @Override
protected void onRightClick()
  {
    // Opens the settings screen.
    startActivity(new Intent(this, SettingActivity.class));
  }

  @Override
public void finish() {
    super.finish();

    // Called after super.finish so the exit uses this slide-in and zoom-out pair instead of the
    // default transition.
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.activity_zoom_out_exit_alpha);
  }

   /**
    * Created while the activity is constructed on the main thread, so every runnable posted
    * through it touches views on that thread.
    */
   Handler handler = new Handler();

   /**
    * Runs a ReloadTask after 100 ms. scheduleReload posts the same task with no delay.
    */
   final void postDelayedRefresh()
  {
    handler.postDelayed(new ReloadTask(this), 100L);
  }

  /**
   * Returns true when the key has never been written.
   */
  private boolean isFirstLaunch() {
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

    return sharedPref.getBoolean(PREF_FIRST_LAUNCH, true);
  }

  UserSession userSession;

  /**
   * Compares calendar days in the device's time zone, not 24-hour spans. A last check at 23:50
   * followed by one at 00:10 the next day counts as a new day. Across a year end the year test
   * decides: last yearDay 364 (31 December, non-leap) and today yearDay 0 gives newDay, because
   * today.year is greater. A second call on the same day starts no thread.
   */
  private void checkDailyReward() {
    this.userSession = LeadApplication.getInstance().getUserSession();
    if (this.userSession != null)
    {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      long latestDay = preferences.getLong(PREF_LATEST_DAY, 0L);

      long now = System.currentTimeMillis();
      boolean newDay = false;
      // A stored 0 is treated as a new day.
      if (0L != latestDay) {
        Time last = new Time();
        last.set(latestDay);
        Time today = new Time();
        today.set(now);

         if ((today.year > last.year) || ((today.year == last.year) && (today.yearDay > last.yearDay)))
           newDay = true;
       } else {
         newDay = true;
       }
      if (newDay)
        new Thread(new UseDaysUpdateTask(this, preferences, now)).start();
    }
  }

   private void refreshExperience()
  {
    // Nothing is requested unless both the cached session field and asyncLead are set. The reply
    // goes to ExperienceAdapter.
    if ((this.userSession != null) && (this.asyncLead != null))
    {
      this.asyncLead.getExperience(this.userSession.sessionId, new ExperienceAdapter(this));
    }
  }

  private void requestActivityTicket(long activityId, String sessionId)
  {
    // Without a network the request is skipped silently.
    if (NetworkUtils.isNetworkAvailable(this))
      this.asyncLead.activityGetTicket(sessionId, activityId, new BrowseTicketCallback(this));
  }

  private void checkUpgrade()
  {
     // The check is skipped while ApkDownloader's download map has any entry, and also when there
     // is no network.
     if (!com.mivetor.lead21.service.ApkDownloader.getDownloadMap().isEmpty()) {
      Log.d(TAG, "checkUpGrade() download map is not null");
     }
    else {
      if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
        PackageManager packageManager = LeadApplication.getInstance().getPackageManager();

        PackageInfo packageInfo = null;
        try
        {
          packageInfo = packageManager.getPackageInfo(LeadApplication.getInstance().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
          e.printStackTrace();
        }

        // The version code stays 0 if package info cannot be read.
        int versionCode = 0;
        if (packageInfo != null) {
          versionCode = packageInfo.versionCode;
        }
        UserSession session = LeadApplication.getInstance().getUserSession();
        // A missing session sends an empty session id.
        this.asyncLead.upgrade(session == null ? "" : session.sessionId, versionCode, 1, String.valueOf(1), new BrowseUpgradeCallback(this));
      }
    }
  }

  private void showUpgradeDialog(ApkInfo apkInfo) {
    // The message formats the file size with FileSizeFormatter to two places. The later button
    // gets DismissUpgradeListener and the now button gets BrowseUpgradeClickListener with the
    // ApkInfo.
    this.upgradeDialog = new CustomDialog(this, 
    	false, 
    	getString(R.string.upgrade_later_title), 
    	getString(R.string.upgrade_now_title), 
    	getString(R.string.upgrade_dialog_title), 
    	String.format(getString(R.string.upgrade_dialog_msg), 
    	FileSizeFormatter.format(apkInfo.fileSize, 2)), 
    	new DismissUpgradeListener(this), 
    	new BrowseUpgradeClickListener(this, apkInfo), 
    	false);
    // Any exception from show is ignored, so the dialog simply does not appear.
    try {
      this.upgradeDialog.show();
    }
    catch (Exception e) {
    }
  }

  @Override
protected void onResume() {
    super.onResume();
    // The stored cart is read afresh: a purchase or an order sync meanwhile changes only the stored one.
    new CartRestoreTask().execute();
    // The ticket and daily-reward checks need a session with a non-empty id.
    UserSession session = LeadApplication.getInstance().getUserSession();

    if ((session != null) && (!TextUtils.isEmpty(session.sessionId))) {
      checkActivityTicket(session.sessionId);
      checkDailyReward();
    }
    // refreshExperience reads the userSession field, not the local session, and checkDailyReward
    // has just reassigned that field when a session exists.
    refreshExperience();

    // Clearing the cursor closes the previous one and empties the grid until one of the tasks
    // supplies a new cursor.
    bookAdapter.changeCursor(null);

      // Without a signed-in session the bundled presets are shown. Otherwise the stored and owned
      // books are shown.
      if ((session == null) || (TextUtils.isEmpty(session.sessionId)))
      {
        new PresetBooksTask().execute();
      }
      else
      {
        new BookListLoadTask().execute();
      }
    emptyInfoView.setVisibility(View.GONE);
  }

  private void checkActivityTicket(String sessionId) {
    // ActivityStore is loaded only while its list is empty. A ticket is requested only when
    // exactly three activities are stored, and then for the one at index 1.
    if (ActivityStore.activities.size() <= 0) {
      ActivityStore.load(this);
    }
    if (ActivityStore.activities.size() == 3)
      requestActivityTicket(ActivityStore.activities.get(1).id, sessionId);
  }

  private void loadPageList()
  {
    // Shows the loading overlay, creates asyncLead if needed, and asks for the page of the current
    // grade and unit. A missing session or session id is sent as an empty string, and
    // BookPageListCallback receives the reply.
    showLoading();
    UserSession session = LeadApplication.getInstance().getUserSession();
    if (this.asyncLead == null) {
      this.asyncLead = LeadApplication.getInstance().getAsyncLead();
    }
    this.asyncLead.getPageList(this.grade, this.unit, (session != null) && (session.sessionId != null) ? session.sessionId : "", new BookPageListCallback(this));
  }

  ActivityMessageHandler messageHandler;

  @Override
protected void onDestroy() {
    super.onDestroy();

    // Removes the entry registered under the same toString in onCreate.
    NicknameEvents.unregister(toString());
  }

  private void initBookOptions()
  {
    // Book covers use book_holder while loading, for empty URLs and on failure, are cached in
    // memory and on disk, and are not scaled.
    this.bookOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.book_holder).showImageForEmptyUri(R.drawable.book_holder).showImageOnFail(R.drawable.book_holder).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).build();
  }

  private void initAvatarOptions() {
    // Avatars use a transparent placeholder and are drawn through AvatarDisplayer.
    this.avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent).showImageForEmptyUri(R.drawable.transparent).showImageOnFail(R.drawable.transparent).cacheInMemory(true).cacheOnDisk(true).displayer(new AvatarDisplayer()).build();
  }

  void appendSortedRows(MatrixCursor target, Cursor source)
  {
    if ((target == null) || (source == null)) {
      return;
    }
    source.getColumnCount();
    source.getColumnNames();

    ArrayList iRows = new ArrayList();
    ArrayList sRows = new ArrayList();
    ArrayList bRows = new ArrayList();
    ArrayList aRows = new ArrayList();

    while (source.moveToNext()) {
      String filename = source.getString(4);
      char c;
      if (!TextUtils.isEmpty(filename)) {
        ArrayList<Object> row = new ArrayList();
        // The value types mirror appendBookRows, so a copied row matches one built from a Book.
        row.add(0, Long.valueOf(source.getLong(0)));
        row.add(1, source.getString(1));
        row.add(2, source.getString(2));
        row.add(3, Integer.valueOf(source.getInt(3)));
        row.add(4, source.getString(4));
        row.add(5, Integer.valueOf(source.getInt(5)));
        row.add(6, Integer.valueOf(source.getInt(6)));
        row.add(7, source.getString(7));
        row.add(8, Integer.valueOf(source.getInt(8)));
        row.add(9, Float.valueOf(source.getFloat(9)));
        row.add(10, Float.valueOf(source.getFloat(10)));
        row.add(11, Float.valueOf(source.getFloat(11)));
        row.add(12, Long.valueOf(source.getLong(12)));
        row.add(13, Long.valueOf(source.getLong(13)));
        row.add(14, Integer.valueOf(source.getInt(14)));
        row.add(15, source.getString(15));
        row.add(16, source.getString(16));
        row.add(17, Long.valueOf(source.getLong(17)));

         // Rows are grouped by the type letter at position 8 of the file name.
         c = filename.charAt(8);

         if (c == 'I')
           iRows.add(row);
         else if (c == 'S')
           sRows.add(row);
         else if (c == 'B')
           bRows.add(row);
         else if (c == 'A')
           aRows.add(row);
      }
    }
    int j;
    for (j = 0; j < iRows.size(); j++) {
      target.addRow((Iterable<?>)iRows.get(j));
    }

    for (j = 0; j < sRows.size(); j++) {
      target.addRow((Iterable<?>)sRows.get(j));
    }

    for (j = 0; j < bRows.size(); j++) {
      target.addRow((Iterable<?>)bRows.get(j));
    }

    for (j = 0; j < aRows.size(); j++)
      target.addRow((Iterable<?>)aRows.get(j));
  }

  void postDownloadError(long bookId, BookBrowseItemView itemView)
  {
    this.handler.post(new ShowDownloadErrorTask(this, bookId));
  }

  final void scheduleReload() {
    this.handler.post(new ReloadTask(this));
  }

  /**
   * Makes the same session-based choice as onResume, after clearing the grid.
   */
  final void reloadBooks() {
    UserSession session = LeadApplication.getInstance().getUserSession();
    bookAdapter.changeCursor(null);
    if ((session == null) || (TextUtils.isEmpty(session.sessionId)))
      new PresetBooksTask().execute();
    else
      new BookListLoadTask().execute();
  }

  final void onSwipeRight() {
    // The finish is posted rather than called, so it runs after the current touch event completes.
    this.handler.post(new FinishActivityTask(this));
  }

  final void resetPages() {
    // The next initLoader then creates a loader that reads the saved page afresh.
    getSupportLoaderManager().destroyLoader(0);
  }

  /**
   * Cells are redrawn at once. DownloadStateTask then reattaches download listeners for every book
   * in bookList off the UI thread.
   */
  final void updateDownloadState() {
    bookAdapter.notifyDataSetChanged();
    new DownloadStateTask().execute();
  }

  /**
   * A cell view can be rebound to another book. The id check keeps an update meant for one book
   * off a cell that now shows another.
   */
  void refreshBookView(long bookId, BookBrowseItemView itemView) {
    if (itemView.getBookId() == bookId)
      this.handler.post(new ResetProgressTask(this, itemView));
  }

  /**
   * Posts the new progress only while the cell still shows this book, for the same reason as
   * refreshBookView.
   */
  void updateBookProgress(long bookId, int progress, BookBrowseItemView itemView)
  {
    if (itemView.getBookId() == bookId)
      this.handler.post(new UpdateProgressTask(this, itemView, progress));
  }

  void postSwapCursor(Cursor cursor)
  {
    this.handler.post(new ChangeCursorTask(this, cursor));
  }

  private void showLoading()
  {
    // The animation is reset so it restarts from its first frame each time the overlay appears.
    this.loadingAnimation.reset();
    this.loadingBg.setVisibility(View.VISIBLE);
    this.loadingView.startAnimation(this.loadingAnimation);
    this.loadingView.setVisibility(View.VISIBLE);
  }

  final void hideLoading()
  {
    // INVISIBLE rather than GONE keeps the overlay's space in the layout.
    this.loadingView.clearAnimation();
    this.loadingView.setVisibility(View.INVISIBLE);
    this.loadingBg.setVisibility(View.INVISIBLE);
  }

  @Override
public void onClick(View v)
  {
    // The avatar opens the profile, and the back button finishes with the custom exit transition.
    switch (v.getId()) {
    case R.id.img_btn_user:
      openProfile();
      break;
    case R.id.btn_magic_english_left:
      finish();
    }
  }

  private void openUnitBrowse()
  {
    startActivity(new Intent(this, UnitBrowseActivity.class));
    overridePendingTransition(R.anim.activity_zoom_enter_alpha, R.anim.slide_out_to_left);
  }

  private void openGradeBrowse(View view, int page) {
    // Only the grade is passed to UnitBrowseActivity.
    Intent intent = new Intent(this, UnitBrowseActivity.class);
    intent.putExtra(EXTRA_GRADE, this.grade);
    startActivity(intent);
    overridePendingTransition(R.anim.activity_zoom_out_enter, R.anim.activity_zoom_out_exit);
  }

  private void openProfile()
  {
    this.userSession = LeadApplication.getInstance().getUserSession();

    startActivity(new Intent(this, ProfileTabActivity.class));
  }

  private void launchActivity(Class<?> activityClass) {
    startActivity(new Intent(this, activityClass));
  }

  @Override
public void onAddToCart(long id) {
    addToCart(this.bookById.get(Long.valueOf(id)));
  }

  private void addToCart(Book book)
  {
    // A book already in the cart shows a toast with its name and leaves the cart unchanged.
    if (book == null) {
      Log.e(TAG, " error, doAddbookToCart() book is null");
    }
    else if (this.cartBooks.contains(book)) {
      ErrorToast.show("\"" + book.name + "\" has been in your cart.");
    } else {
      addCartBook(book);
      updateCartBubble();
    }
  }

  /**
   * cartIds receives the id even when the book is already in cartBooks. Being a set, it holds each
   * id once.
   */
  private synchronized void addCartBook(Book book) {
    if (!this.cartBooks.contains(book)) {
      this.cartBooks.add(book);
    }
    this.cartIds.add(book.id);
  }

  private void updateCartBubble() {
    TextView bubbleView = (TextView)findViewById(R.id.bubble_in_cart);
    bubbleView.setTypeface(this.myriadFont);
    if (bubbleView != null) {
      // The bubble is hidden for an empty cart and otherwise shows the number of books.
      if (this.cartBooks.size() == 0)
        bubbleView.setVisibility(View.GONE);
      else {
        bubbleView.setText(String.valueOf(this.cartBooks.size()));
        bubbleView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
protected void onStop() {
    super.onStop();

    // CartSaveTask writes only a non-empty cart. With an empty cart the stored one is left as it
    // was.
    new CartSaveTask().execute();
  }

  @Override
public void onDownload(BookRecord record) {
    // Starts the download with the shared downloadListener, then redraws the cells so that getView
    // can attach the new task's progress.
    LeadApplication.getInstance().startDownload(this, record, downloadListener);

    bookAdapter.notifyDataSetChanged();
  }

  private void attachDownload(long id, String filename, long downloadId) {
    LeadApplication.getInstance().attachDownload(id, filename, downloadId, downloadListener);
  }

  @Override
public void onBuyNow(long id) {
    addToCart(this.bookById.get(Long.valueOf(id)));
    Intent intent = new Intent(this, ShoppingCartActivity.class);
    intent.putExtra("RESULT", this.cartBooks);

    startActivity(intent);
  }

  /**
   * Uses the activity at index 1 of ActivityStore. Type 3300 cards contribute their book names
   * joined by commas. Type 3100 cards contribute preferential rounded and divided by ten, so 85
   * gives 8.5. Type 3200 cards contribute money. The last two types are appended with no
   * separator. The string template is chosen by the first card's type only, and a first card of
   * any other type shows nothing.
   */
  private void showActivityResult()
  {
    ActivityInfo activityInfo = ActivityStore.activities.get(1);
    if (activityInfo != null) {
      StringBuilder cardText = new StringBuilder();
      int i;
      CardInfo cardInfo;
      if (activityInfo.cardInfos != null) {
        for (i = 0; i < activityInfo.cardInfos.size(); i++) {
          cardInfo = activityInfo.cardInfos.get(i);
          if (cardInfo != null)
            if (cardInfo.cardType == 3300L) {
              if (cardText.length() > 0) {
                cardText.append(",");
              }
              if (cardInfo.book != null)
                cardText.append(cardInfo.book.name);
            }
            else if (cardInfo.cardType == 3100L)
            {
              cardText.append(Math.round(cardInfo.preferential) / 10.0D);
            } else if (cardInfo.cardType == 3200L) {
              cardText.append(cardInfo.money);
            }
        }
        if (activityInfo.cardInfos.size() > 0)
        {
            int cardType = (int)activityInfo.cardInfos.get(0).cardType;
          if (cardType == 3300)
            showResultDialog(String.format(getString(R.string.book_quan_huodong), new Object[] { cardText.toString() }));
          else if (cardType == 3100)
            showResultDialog(String.format(getString(R.string.discount_quan_huodong), new Object[] { cardText.toString() }));
          else if (cardType == 3200)
            showResultDialog(String.format(getString(R.string.xianjin_quan_huodong), new Object[] { cardText.toString() }));
        }
      }
    }
  }

  private void showResultDialog(String message)
  {
    // A dialog with no button texts, the pay_finished_dialog_title title, and
    // DismissResultDialogListener. Exceptions from show are ignored.
    this.resultDialog = new CustomDialog(this, 
    	true, "", "", 
    	getString(R.string.pay_finished_dialog_title), 
    	message, null, 
    	new DismissResultDialogListener(this), false);
    try {
      this.resultDialog.show();
    }
    catch (Exception e) {
    }
  }

  @Override
public void onNicknameChanged(String nickname) {
    this.userSession = LeadApplication.getInstance().getUserSession();
    // With no session the name is cleared and hidden. Otherwise the fallback from onCreate
    // applies, with the new nickname first.
    if (this.userSession == null) {
      this.userNameView.setText("");
      this.userNameView.setVisibility(View.INVISIBLE);
      return;
    }

    this.userNameView.setVisibility(View.VISIBLE);

    this.userNameView.setText(TextUtils.isEmpty(nickname) ? TextUtils.isEmpty(this.userSession.email) ? this.userSession.uid : this.userSession.email : nickname);
  }

  @Override
public void onAvatarChanged(String avatarUrl) {
    // An empty URL resets the avatar to transparent, the level progress to 0 and the level text to
    // empty.
    if (TextUtils.isEmpty(avatarUrl)) {
      this.userIcon.setImageResource(R.drawable.transparent);

      this.levelProgress.setProgress(0);
      this.levelText.setText("");
    } else {
      this.imageLoader.displayImage(avatarUrl, this.userIcon, this.avatarOptions);
    }
  }

  TextView emptyInfoView;

   public void setHasBooks(boolean hasBooks) {
  }

   final void loadBuyBooks(){
    // Without a network an error toast is shown and nothing is requested. Without a session id the
    // method returns quietly.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      ErrorToast.show();
      return;
    }

    if (this.userSession == null) {
      this.userSession = LeadApplication.getInstance().getUserSession();
    }

    if (this.asyncLead == null) {
      this.asyncLead = LeadApplication.getInstance().getAsyncLead();
    }
    if ((this.userSession != null) && (!TextUtils.isEmpty(this.userSession.sessionId)))
    {
      showLoading();

      // Requests bought books with 0 and PAGE_SIZE as the paging arguments. BuyBookListCallback
      // receives the reply.
      this.asyncLead.getBuyBookList(this.userSession.sessionId, 0L, String.valueOf(PAGE_SIZE), new BuyBookListCallback(this));
      // The grade's and unit's page is asked next, so its books are shown last.
      loadPageList();
    }
  }

   /**
    * Groups non-null books under the key grade * 10 + unit and returns the groups from the highest
    * key to the lowest, each keeping input order. SparseArray keeps its keys ascending, so the
    * loop runs backwards. Example: (grade 1, unit 2), (2, 1), (1, 2) give keys 12, 21, 12 and come
    * out as the 21 book, then both 12 books in their original order. Null input returns null.
    */
   protected ArrayList<Book> sortBooks(Collection<Book> books)
  {
    ArrayList sorted;
    if (books == null) {
      sorted = null;
    } else {
      sorted = new ArrayList();

      SparseArray groups = new SparseArray();
      for (Book book : books) {
        if (book != null) {
          int key = book.grade * 10 + book.unit;
          ArrayList group = (ArrayList)groups.get(key);
          if (group == null) {
            group = new ArrayList();
            groups.put(key, group);
          }
          group.add(book);
        }
      }

      for (int j = groups.size() - 1; j >= 0; j--) {
        ArrayList group = (ArrayList)groups.valueAt(j);
        if (group != null) {
          sorted.addAll(group);
        }
      }
    }
    return sorted;
  }

  /**
   * Returns null for a null or empty list, which leaves the grid empty. bindView draws
   * Long.MAX_VALUE id rows as empty visible cells and hides Long.MIN_VALUE rows. Example: 7 books
   * give (3 - 7 % 3) % 3 = 2 blank rows, so with the three hidden rows the cursor has 12 rows.
   */
  MatrixCursor buildCursor(ArrayList<Book> books)
  {
    MatrixCursor cursor;
    if ((books != null) && (!books.isEmpty())) {
      String[] columns = AccountDatabase.COLUMNS;
      cursor = new MatrixCursor(columns);
      appendBookRows(cursor, books);

      // Fill the last grid row of three with blank cells, then add three hidden rows.
      int blankCount = (3 - books.size() % 3) % 3;
      for (int j = 0; j < blankCount; j++) {
        Object[] row = new Object[columns.length];
        row[0] = Long.MAX_VALUE;
        cursor.addRow(row);
      }
      Object[] firstHiddenRow = new Object[columns.length];
      firstHiddenRow[0] = Long.MIN_VALUE;
      cursor.addRow(firstHiddenRow);
      Object[] secondHiddenRow = new Object[columns.length];
      secondHiddenRow[0] = Long.MIN_VALUE;
      cursor.addRow(secondHiddenRow);
      Object[] thirdHiddenRow = new Object[columns.length];
      thirdHiddenRow[0] = Long.MIN_VALUE;
      cursor.addRow(thirdHiddenRow);
      // Left before the first row, so a reader that starts with moveToNext sees every row.
      cursor.moveToPosition(-1);
    } else {
      cursor = null;
    }
    return cursor;
  }

  /**
   * Puts every non-null book in bookById, including one whose row is then dropped. A row in the
   * AccountDatabase.COLUMNS order is added only when the letter at index 8 of the filename is I,
   * S, B or A. Unlike appendSortedRows, accepted rows keep their list order. Each non-null book
   * needs a filename of at least nine characters.
   */
  private void appendBookRows(MatrixCursor cursor, ArrayList<Book> books)
  {
    int i = 0;
    if ((cursor != null) && (books != null)) {
      ArrayList rows = new ArrayList();
      for (int j = 0; j < books.size(); j++) {
        ArrayList<Object> row = new ArrayList<Object>();
        Book book = books.get(j);
        if (book != null) {
          bookById.put(Long.valueOf(book.id), book);
          row.add(0, Long.valueOf(book.id));
          row.add(1, book.bookId);
          row.add(2, book.name);
          row.add(3, Integer.valueOf(book.fileSize));
          String filename = book.filename;
          row.add(4, filename);
          row.add(5, Integer.valueOf(book.grade));
          row.add(6, Integer.valueOf(book.unit));
          row.add(7, book.theme);
          row.add(8, Integer.valueOf(book.level));
          row.add(9, Float.valueOf(book.priceO));
          row.add(10, Float.valueOf(book.priceU));
          row.add(11, Float.valueOf(book.priceF));
          row.add(12, Long.valueOf(book.createTime));
          row.add(13, Long.valueOf(book.deleteTime));
          row.add(14, Integer.valueOf(book.sort));
          row.add(15, book.thumbnail);
          row.add(16, book.url);
          row.add(17, Long.valueOf(book.downloadId));
          char c = filename.charAt(8);
          if (c == 'I')
            rows.add(row);
          else if (c == 'S')
            rows.add(row);
          else if (c == 'B')
            rows.add(row);
          else if (c == 'A')
            rows.add(row);
        }
      }
      for (; i < rows.size(); i++) {
        cursor.addRow((Iterable<?>)rows.get(i));
      }
    }
  }

   /**
    * Reads the application's book map and owned books and the stored books on a worker thread,
    * merges them into bookList with owned books first, and then chains into loadBuyBooks.
    */
   private class BookListLoadTask extends AsyncTask<Void, Void, List<Book>> {
     private BookListLoadTask() {
    }

    protected void onPreExecute()
    {
      showLoading();

      super.onPreExecute();
    }

    protected List<Book> doInBackground(Void[] params)
    {
      bookMap = LeadApplication.getInstance().getBookMap();
      ownBooks = LeadApplication.getInstance().getOwnBooks();

      // The database query runs off the UI thread. onPostExecute delivers its result on the UI
      // thread.
      return AccountDatabase.getInstance(UserBookBrowseActivity.this).queryBooks();
    }

    protected void onPostExecute(List<Book> books) {
      showBooks(books);
    }

    protected void showBooks(List<Book> books)
    {
      super.onPostExecute(books);
      hideLoading();
      // localBooks is rebuilt from scratch on each run.
      if (localBooks.size() > 0) {
        localBooks.clear();
      }
      if (books != null) {
        localBooks.addAll(books);
        // Bought books are stored as well; each is listed once, with the owned ones.
        localBooks.removeAll(ownBooks);
      }

      // The grid is replaced only if either list has entries. With both empty, the grid keeps
      // whatever cursor it had, which is null after onResume or reloadBooks.
      if (((books != null) && (books.size() > 0)) || ((ownBooks != null) && (ownBooks.size() > 0))) {
        bookList.clear();

        if ((ownBooks != null) && (ownBooks.size() > 0)) {
          for (int i = 0; i < ownBooks.size(); i++) {
            Book book = ownBooks.get(i);
            // Owned books that are null or have id 0 are left out.
            if ((book != null) && (book.id != 0L)) {
              bookList.add(book);
            }

          }

        }
        bookList.addAll(localBooks);
        MatrixCursor cursor = buildCursor(bookList);
        bookAdapter.changeCursor(cursor);
        setHasBooks(true);
      } else {
        setHasBooks(false);
      }

      // Runs whether or not books were found.
      loadBuyBooks();
    }
   }

   /**
    * Reads the stored cart on a worker thread, then on the UI thread empties cartBooks, re-adds
    * each book through addCartBook and refreshes the bubble.
    */
   private class CartRestoreTask extends AsyncTask<Void, Void, List<Book>> {
     private CartRestoreTask() {
    }

    protected List<Book> doInBackground(Void[] params)
    {
      return loadCart(params);
    }

    protected void onPostExecute(List<Book> books)
    {
      restoreCart(books);
    }

    protected List<Book> loadCart(Void[] params) {
      return database.queryCartBooks();
    }

    protected void restoreCart(List<Book> books) {
      super.onPostExecute(books);
      cartBooks.clear();
      if ((books != null) && (books.size() > 0)) {
        Iterator<Book> iterator = books.iterator();
        while (iterator.hasNext()) {
          addCartBook(iterator.next());
        }
      }
      updateCartBubble();
    }
   }

   /**
    * Writes the cart on a worker thread. It reads cartBooks from that thread while the UI thread
    * may still change it.
    */
   private class CartSaveTask extends AsyncTask<Void, Void, Void> {
     private CartSaveTask() {
    }

    protected Void doInBackground(Void[] params) {
      return saveCart(params);
    }

    protected Void saveCart(Void[] params) {
      if ((cartBooks != null) && (cartBooks.size() > 0)) {
        database.saveCartBooks(cartBooks);
      }
      return null;
    }
   }

   /**
    * A CursorAdapter without auto-requery that starts with no cursor. Its cursors come from
    * buildCursor or from the preset path's sorted copy.
    */
   class BookGridAdapter extends CursorAdapter
  {
     /**
      * Item views seen at each adapter position. An entry is added for each view handed out and
      * none is removed here.
      */
     HashMap<Integer, HashSet<BookBrowseItemView>> viewsByPosition = new HashMap<Integer, HashSet<BookBrowseItemView>>();

    public BookGridAdapter()
    {
      super(UserBookBrowseActivity.this, null, false);
    }

    /**
     * Records each item view under the position it was handed out for. It also points any running
     * download task for that book at this position, so progress can reach the visible cell, and
     * shows the percent it has reached, which bindView has just replaced. A
     * recycled view stays in the set of every position it has served.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = super.getView(position, convertView, parent);
      if ((view instanceof BookBrowseItemView)) {
        BookBrowseItemView itemView = (BookBrowseItemView)view;

        HashSet<BookBrowseItemView> views = this.viewsByPosition.get(Integer.valueOf(position));
        if (views == null) {
          views = new HashSet();
          this.viewsByPosition.put(Integer.valueOf(position), views);
        }
        views.add(itemView);

        LeadApplication.DownloadTask task = LeadApplication.getInstance().getDownloadTask(itemView.getBookId());
        if (task != null) {
          task.position = position;

          itemView.progressView.setVisibility(View.VISIBLE);
          itemView.progressView.setProgress(task.progress);
        }
      }

      return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Inflates book_grid_item, whose root is cast to BookBrowseItemView in bindView and getView.
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.book_grid_item, parent, false);
    }

    /**
     * Views are recycled between rows, so every child is first reset to hidden or cleared. The id
     * column then picks one of three layouts: Long.MAX_VALUE gives an empty visible wrapper as a
     * padding cell, Long.MIN_VALUE hides the wrapper for a tail row, and any other id is drawn as
     * a real book.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      view.setClickable(false);
      BookBrowseItemView itemView = (BookBrowseItemView)view;

      UserSession session = LeadApplication.getInstance().getUserSession();

      // Recomputed on every bind, so a sign-in or sign-out is reflected when cells are redrawn.
      itemView.loggedIn = ((session != null) && 
      	(!TextUtils.isEmpty(session.sessionId)));

      TextView nameView = (TextView)view.findViewById(R.id.book_name);
      nameView.setVisibility(View.GONE);

      ImageView downloadedView = (ImageView)view.findViewById(R.id.downloaded_indicate);
      downloadedView.setVisibility(View.GONE);

      ImageView thumbnailView = (ImageView)view.findViewById(R.id.book_thumbnail);
      thumbnailView.setVisibility(View.GONE);

      ImageButton buyButton = (ImageButton)view.findViewById(R.id.ic_to_buy);
      buyButton.setVisibility(View.GONE);

      ImageView lockedView = (ImageView)view.findViewById(R.id.book_locked);
      lockedView.setVisibility(View.GONE);

      ImageView pickView = (ImageView)view.findViewById(R.id.pick_book);
      pickView.setVisibility(View.GONE);
      itemView.pickView = pickView;

      TextView descView = (TextView)view.findViewById(R.id.book_desc);
      descView.setVisibility(View.INVISIBLE);

      ProgressView progressView = (ProgressView)view.findViewById(R.id.book_dl_progress);
      progressView.setVisibility(View.GONE);
      progressView.setTextView(descView);

      View lockMask = view.findViewById(R.id.lock_mask);
      lockMask.setVisibility(View.GONE);

      View wrapper = view.findViewById(R.id.book_item_wrapper);

      long id = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.ID));
      if (id == Long.MAX_VALUE) {
        progressView.setVisibility(View.GONE);
        wrapper.setVisibility(View.VISIBLE);
      } else if (id == Long.MIN_VALUE) {
        progressView.setVisibility(View.GONE);
        wrapper.setVisibility(View.GONE);
      } else {
        wrapper.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        itemView.setCallback(UserBookBrowseActivity.this);
        itemView.progressView = ((ProgressView)itemView.findViewById(R.id.book_dl_progress));
        itemView.progressView.setVisibility(View.GONE);
        String bookId = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.BOOK_ID));
        long downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.DOWNLOAD_ID));
        LeadApplication app = LeadApplication.getInstance();
        // The row's download id dates from when the grid was built; a queued download has its own.
        if (app.getDownloadTask(id) != null) downloadId = app.getDownloadTask(id).downloadId;
        // A paused download state shows the paused look, and every other state clears it.
        int downloadState = app.getDownloadState(downloadId);
        if (downloadState == LeadApplication.STATE_PAUSED)
          itemView.progressView.setPaused(true);
        else {
          itemView.progressView.setPaused(false);
        }
        String name = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.NAME));
        nameView.setTypeface(myriadFont);

        nameView.setText(name);

        thumbnailView.setOnClickListener(itemView);
        buyButton.setOnClickListener(itemView);

        String thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.THUMBNAIL));

        // Without a BookRecord for the string book id, progress stays 0 and state stays 4.
        int progress = 0;
        int state = 4;

        descView.setTypeface(myriadFont);

        // Looked up by the string BOOK_ID column, not by the numeric row id.
        BookRecord record = LeadApplication.getInstance().getBookRecord(bookId);
        if (record != null) {
          state = record.state;
          progress = record.progress;
          itemView.setBookData(record);

          // Without a record the cell keeps state 4, the locked look. A record in state 0, 1, 3 or
          // 4 is used as is. Any other state becomes 1 when the file is on disk and 0 when it is not.
          if ((state == 0) || (state == 1) || (state == 3) || (state == 4));
          else if (NetworkUtils.fileExists(record.filePath))
            state = 1;
          else {
            state = 0;
          }
         }
        itemView.state = state;
        // State 3 shows the price and buy controls, 1 shows the downloaded icon with read
        // progress, 0 and 2 show the in-cloud icon with read progress, and 4 shows the lock and
        // mask.
        switch (state)
        {
        case 3:
          lockMask.setVisibility(View.GONE);
          // Read from the PRICE_F column and shown with two decimals, so 3.5 appears as 3.50 in
          // price_title.
          double price = cursor.getDouble(cursor.getColumnIndexOrThrow(BookColumns.PRICE_F));

          pickView.setVisibility(View.VISIBLE);
          descView.setVisibility(View.VISIBLE);
          buyButton.setVisibility(View.VISIBLE);
          lockedView.setVisibility(View.GONE);
          downloadedView.setVisibility(View.GONE);
          itemView.setFree(false);
          DecimalFormat priceFormat = new DecimalFormat("0.00");
          String priceText = getString(R.string.price_title, new Object[] { priceFormat.format(price) });

          pickView.setBackgroundResource(R.drawable.pick_book_pay);
          descView.setText(priceText);
          pickView.setOnClickListener(itemView);
          break;
        case 1:
          lockMask.setVisibility(View.GONE);
          pickView.setVisibility(View.GONE);
          pickView.setImageDrawable(null);
          pickView.setOnClickListener(null);
          buyButton.setVisibility(View.GONE);
          lockedView.setVisibility(View.GONE);
          descView.setVisibility(View.VISIBLE);
          downloadedView.setVisibility(View.VISIBLE);
          downloadedView.setImageResource(R.drawable.ic_downloaded);
          descView.setText(getString(R.string.read_progress, new Object[] { Integer.valueOf(progress) }));
          break;
        case 0:
        case 2:
          pickView.setVisibility(View.GONE);
          pickView.setImageDrawable(null);
          pickView.setOnClickListener(null);
          buyButton.setVisibility(View.GONE);
          lockedView.setVisibility(View.GONE);
          descView.setVisibility(View.VISIBLE);
          downloadedView.setVisibility(View.VISIBLE);
          downloadedView.setImageResource(R.drawable.ic_in_cloud);
          descView.setText(getString(R.string.read_progress, new Object[] { Integer.valueOf(progress) }));
          lockMask.setVisibility(View.GONE);
          break;
        case 4:
          lockMask.setVisibility(View.VISIBLE);
          pickView.setVisibility(View.GONE);
          pickView.setBackgroundResource(0);
          pickView.setOnClickListener(null);
          descView.setVisibility(View.GONE);
          buyButton.setVisibility(View.GONE);
          lockedView.setVisibility(View.VISIBLE);
          downloadedView.setVisibility(View.GONE);
        }

        // An empty thumbnail URL shows book_holder directly instead of going through the image
        // loader.
        if (TextUtils.isEmpty(thumbnail))
          thumbnailView.setImageResource(R.drawable.book_holder);
        else
          imageLoader.displayImage(thumbnail, thumbnailView, bookOptions);
      }
    }
  }

   /**
    * Reads presets.json from the assets, parses it into books, and stores them in AccountDatabase
    * along with a record for each. On the UI thread it then shows them grouped by type letter and
    * padded to a multiple of four. Any IO or parse error leaves books null: the grid is then left
    * unchanged, but DownloadStateTask and loadPageList still run.
    */
   private class PresetBooksTask extends AsyncTask<Void, Void, Void>
  {
     private ArrayList<Book> books;

    private PresetBooksTask()
    {
    }

    protected Void doInBackground(Void[] params)
    {
      return loadPresets(params);
    }

    protected void onPostExecute(Void result)
    {
      showPresets(result);
    }

    protected Void loadPresets(Void[] params)
    {
      try
      {
        InputStream in = getAssets().open("presets.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(in, out);
        in.close();
        // The bytes are decoded with the platform's default charset.
        ArrayList<Book> presets = (ArrayList<Book>)Book.createFromJson(new String(out.toByteArray()));

          AccountDatabase.getInstance(getApplicationContext()).insertBooks(-1, -1, presets);
        Iterator<Book> iterator = presets.iterator();
        while (iterator.hasNext()) {
          Book book = iterator.next();
          BookRecord record = LeadApplication.getInstance().getBookRecord(book.bookId);

          AccountDatabase.getInstance(getApplicationContext()).insertBookRecord(record);
        }
        this.books = presets;
      } catch (IOException|TwitterException|JSONException e) {
      }
      return null;
    }

    protected void showPresets(Void result)
    {
      super.onPostExecute(result);

      if ((this.books != null) && (this.books.size() > 0)) {
        if (bookList != null) {
          bookList.clear();
        }

        // bookList now refers to the preset list itself, so DownloadStateTask iterates these
        // books.
        bookList = this.books;

        MatrixCursor sortedCursor;
        // buildCursor has already added its blank and hidden rows. appendSortedRows drops them
        // again because their filename column is null, so sortedCursor receives only the real
        // books, reordered.
        Cursor cursor = buildCursor(bookList);
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              subject = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.THEME));
            }
          }
          finally
          {
            // The position is reset even if reading the theme fails, so appendSortedRows starts
            // with the first row.
            cursor.moveToPosition(-1);
          }
          String[] columns = cursor.getColumnNames();
          sortedCursor = new MatrixCursor(columns);

          appendSortedRows(sortedCursor, cursor);

          // Counts the intermediate cursor including its padding. Example: 5 books give 5 + 1 + 3
          // = 9 rows, so (4 - 9 % 4) % 4 = 3 blanks, and the sorted cursor holds 5 real, 3 blank
          // and 3 hidden rows.
          int blankCount = (4 - cursor.getCount() % 4) % 4;
          for (int j = 0; j < blankCount; j++) {
            Object[] row = new Object[columns.length];
            row[0] = Long.valueOf(Long.MAX_VALUE);
            sortedCursor.addRow(row);
          }
          Object[] hiddenRow = new Object[columns.length];
          hiddenRow[0] = Long.valueOf(Long.MIN_VALUE);
          sortedCursor.addRow(hiddenRow);
          hiddenRow = new Object[columns.length];
          hiddenRow[0] = Long.valueOf(Long.MIN_VALUE);
          sortedCursor.addRow(hiddenRow);
          hiddenRow = new Object[columns.length];
          hiddenRow[0] = Long.valueOf(Long.MIN_VALUE);
          sortedCursor.addRow(hiddenRow);

          sortedCursor.moveToPosition(-1);
        } else {
          sortedCursor = null;
        }

        bookAdapter.changeCursor(sortedCursor);
      }

      // Starts whether or not presets were loaded.
      new DownloadStateTask().execute();
      loadPageList();
    }
   }

   /**
    * For each book in bookList, on a worker thread: without a signed-in session the book's
    * downloadId is refreshed from the provider's BOOK_URI row with the same id. attachDownload
    * then hands the id, filename and download id to the application with downloadListener.
    */
   class DownloadStateTask extends AsyncTask<Void, Void, Void>
  {
    DownloadStateTask()
    {
    }

    protected Void doInBackground(Void[] params)
    {
      return updateDownloadStates(params);
    }

    protected Void updateDownloadStates(Void[] params)
    {
      Iterator<Book> iterator = bookList.iterator();
      while (iterator.hasNext()) {
        Book book = iterator.next();

        if ((userSession == null) || (TextUtils.isEmpty(userSession.sessionId)))
        {
          // The selection is built by appending the numeric id, so it matches that single row. The
          // cursor is always closed in finally.
          Cursor cursor = getContentResolver().query(Lead21Provider.BOOK_URI, new String[] { BookColumns.DOWNLOAD_ID }, BookColumns.ID + "=" + book.id, null, null);

          if (cursor != null)
            try {
              if (cursor.moveToFirst()) {
                book.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.DOWNLOAD_ID));
              }
            } finally {
              cursor.close();
            }
        }
        attachDownload(book.id, book.filename, book.downloadId);
      }
      return null;
    }
  }

   /**
    * Shared by startDownload and attachDownload, so every download reports to the same listener.
    */
   BookBrowseCallbacks.BookBrowseCallback downloadListener = new DownloadListener(this);

  Loader<Cursor> loader;
   /**
    * resetPages destroys loader 0, and these callbacks serve the next loader created for it.
    */
   final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new BookLoaderCallbacks(this);

   /**
    * Ids of books added to the cart. The set is added to here but never cleared here.
    */
   private HashSet<Long> cartIds = new HashSet<Long>();
   /**
    * The list behind the current grid. showBooks rebuilds it in place, the preset path replaces
    * the reference, and DownloadStateTask iterates it.
    */
   ArrayList<Book> bookList = new ArrayList<Book>();
   /**
    * Stored books that are not among the owned books, rebuilt on each BookListLoadTask run.
    */
   ArrayList<Book> localBooks = new ArrayList<Book>();
}
