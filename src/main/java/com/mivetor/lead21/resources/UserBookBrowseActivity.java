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
 * Shows the signed-in user's books, or bundled preset books when signed out, in a grid backed by a
 * MatrixCursor. It also handles the cart, downloads, the daily check, activity results and upgrade
 * prompts.
 */
@SuppressLint("NewApi")
public class UserBookBrowseActivity extends BaseActivity
  implements View.OnClickListener, NicknameEvents.NicknameListener, BookBrowseItemView.Callback
{
  private static final String EXTRA_GRADE = "grade";
  private static final String EXTRA_SUBJECT = "subject";
  private static final String EXTRA_UNIT = "unit";
  private static final int MSG_ACTIVITY_RESULT = 1;
  private static final int MSG_UPGRADE = 2;
  private static final String PREF_FIRST_LAUNCH = "firstLaunch";
  private static final String PREF_LATEST_DAY = "latestDay";
  private static final String TAG = UserBookBrowseActivity.class.getSimpleName();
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
  int grade;
  int unit;
  String subject;
  private GridView bookGrid;
  BookGridAdapter bookAdapter;
  GestureDetector gestureDetector;
  private static final String DEFAULT_SUBJECT = "No Subject";
  private GestureDetector.SimpleOnGestureListener gestureListener = new BrowseGestureListener(this);
  Dialog upgradeDialog;
  Dialog payDialog;
  public HashMap<String, Book> bookMap;
  public ArrayList<Book> ownBooks;
  HashMap<Long, Book> bookById = new HashMap<Long, Book>();
  private ArrayList<Book> cartBooks = new ArrayList<Book>();
  boolean refreshing = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_book_browse);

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

    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro.otf");
    this.levelProgress = ((MaskedImageView)findViewById(R.id.img_level_progress));

    this.levelProgress.setProgress(0);

    this.levelText = ((TextView)findViewById(R.id.text_level));

    this.levelText.setTypeface(typeface);
    initBookOptions();
    initAvatarOptions();

    this.userNameView = ((TextView)findViewById(R.id.tv_user_name));

    this.userSession = LeadApplication.getInstance().getUserSession();
    if ((this.userSession != null) && (!TextUtils.isEmpty(this.userSession.sessionId))) {
      this.imageLoader.displayImage(this.userSession.imgUrlMedium, this.userIcon, this.avatarOptions);
      if (this.userNameView != null) {
        this.userNameView.setVisibility(View.VISIBLE);
        // The name shown falls back from nickname to email to user id, whichever is first
        // non-empty.
        this.userNameView.setText(TextUtils.isEmpty(this.userSession.nickName) ? TextUtils.isEmpty(this.userSession.email) ? this.userSession.uid : this.userSession.email : this.userSession.nickName);
      }
    }

    NicknameEvents.register(toString(), this);

    // Defaults are grade 0, unit 1 and DEFAULT_SUBJECT. The subject extra replaces the default
    // only when it is non-empty.
    this.grade = 0;
    this.unit = 1;
    this.subject = DEFAULT_SUBJECT;

    Intent intent = getIntent();
    if (intent != null) {
      this.grade = intent.getIntExtra(EXTRA_GRADE, 0);
      this.unit = intent.getIntExtra(EXTRA_UNIT, 1);
      Logger.debug("mGrade = " + this.grade + ", mUnit = " + this.unit);
      String localObject = intent.getStringExtra(EXTRA_SUBJECT);
      if (!TextUtils.isEmpty(localObject)) {
        this.subject = (localObject);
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
    this.bookGrid.setEmptyView(this.emptyInfoView);

    checkUpgrade();
  }

   View emptyBookContainer;
   class ActivityMessageHandler extends Handler
  {
    private ActivityMessageHandler()
    {
    }

    @Override
    public void handleMessage(Message paramMessage)
    {
      // Each case first removes queued messages of its own type, so several results posted close
      // together produce a single dialog.
      switch (paramMessage.what)
      {
      case MSG_ACTIVITY_RESULT:
        removeMessages(MSG_ACTIVITY_RESULT);

        boolean bool = paramMessage.getData().getBoolean("RESULT");

        if (bool) {
          UserBookBrowseActivity.this.showActivityResult();
        }
        break;
      case MSG_UPGRADE:
        removeMessages(MSG_UPGRADE);
        UserBookBrowseActivity.this.dismissProgress();

        ApkInfo apkInfo = (ApkInfo)paramMessage.getData().getSerializable(UPGRADE_KEY);
        // The upgrade is offered only for a non-empty package whose channel matches this install's
        // channel. Package name and label are filled in locally before the dialog uses them.
        if ((apkInfo != null) && (apkInfo.fileSize > 0L) && (NetworkUtils.getChannelId().equals(apkInfo.channelId))) {
          apkInfo.packageName = UserBookBrowseActivity.this.getPackageName();
          apkInfo.label = UserBookBrowseActivity.this.getString(R.string.app_name);
          UserBookBrowseActivity.this.showUpgradeDialog(apkInfo);
        }
        break;
      }

      super.handleMessage(paramMessage);
    }
  }

  @Override
protected void onRightClick()
  {
    startActivity(new Intent(this, SettingActivity.class));
  }

  @Override
public void finish() {
    // The transition is set right after finish() so it applies to this exit.
    super.finish();

    overridePendingTransition(R.anim.slide_in_from_left, R.anim.activity_zoom_out_exit_alpha);
  }

   Handler handler = new Handler();

   final void postDelayedRefresh()
  {
    // The refresh runs on the main thread after a 100 ms delay.
    handler.postDelayed(new ReloadTask(this), 100L);
  }

  private boolean isFirstLaunch() {
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

    // Defaults to true when the flag has never been written.
    return sharedPref.getBoolean(PREF_FIRST_LAUNCH, true);
  }

  UserSession userSession;

  /**
   * Runs the daily check at most once per local calendar day, judged by the day stored under
   * PREF_LATEST_DAY. A stored 0 means it has never run. The check runs on a plain background
   * thread and receives the current time taken here.
   */
  private void checkDailyReward() {
    this.userSession = LeadApplication.getInstance().getUserSession();
    if (this.userSession != null)
    {
      SharedPreferences localSharedPreferences = getPreferences(0);

      long l1 = localSharedPreferences.getLong(PREF_LATEST_DAY, 0L);

      long l2 = System.currentTimeMillis();
      boolean flag = false;
      if (0L != l1) {
        Time localTime2 = new Time();
        localTime2.set(l1);
        Time localTime1 = new Time();
        localTime1.set(l2);

         // A new day means a later calendar date in local time: a later year, or the same year
         // with a later day of the year. Within the same day, or after the clock is set back, no
         // check runs.
         if ((localTime1.year > localTime2.year) || ((localTime1.year == localTime2.year) && (localTime1.yearDay > localTime2.yearDay)))
           flag = true;
       } else {
         flag = true;
       }
      if (flag)
        new Thread(new UseDaysUpdateTask(this, localSharedPreferences, l2)).start();
    }
  }

   private void refreshExperience()
  {
    if ((this.userSession != null) && (this.asyncLead != null))
    {
      this.asyncLead.getExperience(this.userSession.sessionId, new ExperienceAdapter(this));
    }
  }

  private void requestActivityTicket(long paramLong, String paramString)
  {
    if (NetworkUtils.isNetworkAvailable(this))
      this.asyncLead.activityGetTicket(paramString, paramLong, new TicketAdapter(this));
  }

  private void checkUpgrade()
  {
     // No upgrade check is made while any APK download is in progress.
     if (!com.mivetor.lead21.service.ApkDownloader.getDownloadMap().isEmpty()) {
      Log.d(TAG, "checkUpGrade() download map is not null");
     }
    else {
      if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
        PackageManager localPackageManager = LeadApplication.getInstance().getPackageManager();

        PackageInfo localPackageInfo = null;
        try
        {
          localPackageInfo = localPackageManager.getPackageInfo(LeadApplication.getInstance().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException localNameNotFoundException)
        {
          localNameNotFoundException.printStackTrace();
        }

        // If the package lookup fails, the version code is sent as 0. A missing session sends an
        // empty session id.
        int i = 0;
        if (localPackageInfo != null) {
          i = localPackageInfo.versionCode;
        }
        UserSession localUserSession = LeadApplication.getInstance().getUserSession();
        this.asyncLead.upgrade(localUserSession == null ? "" : localUserSession.sessionId, i, 1, String.valueOf(1), new UpgradeAdapter(this));
      }
    }
  }

  private void showUpgradeDialog(ApkInfo paramApkInfo) {
    this.upgradeDialog = new CustomDialog(this, 
    	false, 
    	getString(R.string.upgrade_later_title), 
    	getString(R.string.upgrade_now_title), 
    	getString(R.string.upgrade_dialog_title), 
    	String.format(getString(R.string.upgrade_dialog_msg), 
    	FileSizeFormatter.format(paramApkInfo.fileSize, 2)), 
    	new DismissUpgradeListener(this), 
    	new UpgradeClickListener2(this, paramApkInfo), 
    	false);
    // show() can throw when the window can no longer be attached, for instance once the activity
    // is finishing. Such failures are ignored and the dialog simply does not appear.
    try {
      this.upgradeDialog.show();
    }
    catch (Exception localException) {
    }
  }

  @Override
protected void onResume() {
    super.onResume();
    // The stored cart is read afresh: a purchase or an order sync meanwhile changes only the stored one.
    new CartRestoreTask().execute();
    UserSession session = LeadApplication.getInstance().getUserSession();

    if ((session != null) && (!TextUtils.isEmpty(session.sessionId))) {
      checkActivityTicket(session.sessionId);
      checkDailyReward();
    }
    refreshExperience();

    // Clearing the cursor first empties the grid while the reload runs. Signed-out users get the
    // bundled presets. Signed-in users get the stored list, followed by a purchased-books request.
    bookAdapter.changeCursor(null);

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

  private void checkActivityTicket(String paramString) {
    // The store is loaded only when empty, so repeated resumes reuse what is already there.
    if (ActivityStore.activities.size() <= 0) {
      ActivityStore.load(this);
    }
    // A ticket is requested only when exactly three activities are loaded, and only for the one at
    // index 1.
    if (ActivityStore.activities.size() == 3)
      requestActivityTicket(ActivityStore.activities.get(1).id, paramString);
  }

  private void loadPageList()
  {
    showLoading();
    UserSession localUserSession = LeadApplication.getInstance().getUserSession();
    if (this.asyncLead == null) {
      this.asyncLead = LeadApplication.getInstance().getAsyncLead();
    }
    this.asyncLead.getPageList(this.grade, this.unit, (localUserSession != null) && (localUserSession.sessionId != null) ? localUserSession.sessionId : "", new BookPageListCallback(this));
  }

  ActivityMessageHandler messageHandler;

  @Override
protected void onDestroy() {
    super.onDestroy();

    NicknameEvents.unregister(toString());
  }

  private void initBookOptions()
  {
    this.bookOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.book_holder).showImageForEmptyUri(R.drawable.book_holder).showImageOnFail(R.drawable.book_holder).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).build();
  }

  private void initAvatarOptions() {
    this.avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent).showImageForEmptyUri(R.drawable.transparent).showImageOnFail(R.drawable.transparent).cacheInMemory(true).cacheOnDisk(true).displayer(new AvatarDisplayer()).build();
  }

  /**
   * Copies only rows whose column 4 (file name) is non-empty, regrouped by the letter at index 8
   * of that name. All 'I' rows come first, then 'S', then 'B', then 'A', each group in cursor
   * order. Rows with any other letter are dropped, and a non-empty name shorter than nine
   * characters throws. The source is read with moveToNext(), so it must be positioned before its
   * first row. Column positions 0 to 17 must match the order appendBookRows writes.
   */
  void appendSortedRows(MatrixCursor paramMatrixCursor, Cursor paramCursor)
  {
    if ((paramMatrixCursor == null) || (paramCursor == null)) {
      return;
    }
    paramCursor.getColumnCount();
    paramCursor.getColumnNames();

    ArrayList localArrayList = new ArrayList();
    ArrayList localArrayList3 = new ArrayList();
    ArrayList localArrayList2 = new ArrayList();
    ArrayList localArrayList1 = new ArrayList();

    // Padding and hidden rows from buildCursor have a null file name, so only real book rows pass
    // the test below.
    while (paramCursor.moveToNext()) {
      String str = paramCursor.getString(4);
      char c;
      if (!TextUtils.isEmpty(str)) {
        ArrayList<Object> localObject = new ArrayList();
        ((ArrayList<Object>)localObject).add(0, Long.valueOf(paramCursor.getLong(0)));
        ((ArrayList<Object>)localObject).add(1, paramCursor.getString(1));
        ((ArrayList<Object>)localObject).add(2, paramCursor.getString(2));
        ((ArrayList<Object>)localObject).add(3, Integer.valueOf(paramCursor.getInt(3)));
        ((ArrayList<Object>)localObject).add(4, paramCursor.getString(4));
        ((ArrayList<Object>)localObject).add(5, Integer.valueOf(paramCursor.getInt(5)));
        ((ArrayList<Object>)localObject).add(6, Integer.valueOf(paramCursor.getInt(6)));
        ((ArrayList<Object>)localObject).add(7, paramCursor.getString(7));
        ((ArrayList<Object>)localObject).add(8, Integer.valueOf(paramCursor.getInt(8)));
        ((ArrayList<Object>)localObject).add(9, Float.valueOf(paramCursor.getFloat(9)));
        ((ArrayList<Object>)localObject).add(10, Float.valueOf(paramCursor.getFloat(10)));
        ((ArrayList<Object>)localObject).add(11, Float.valueOf(paramCursor.getFloat(11)));
        ((ArrayList<Object>)localObject).add(12, Long.valueOf(paramCursor.getLong(12)));
        ((ArrayList<Object>)localObject).add(13, Long.valueOf(paramCursor.getLong(13)));
        ((ArrayList<Object>)localObject).add(14, Integer.valueOf(paramCursor.getInt(14)));
        ((ArrayList<Object>)localObject).add(15, paramCursor.getString(15));
        ((ArrayList<Object>)localObject).add(16, paramCursor.getString(16));
        ((ArrayList<Object>)localObject).add(17, Long.valueOf(paramCursor.getLong(17)));

         // Rows are grouped by the type letter at position 8 of the file name.
         c = str.charAt(8);

         if (c == 'I')
           localArrayList.add(localObject);
         else if (c == 'S')
           localArrayList3.add(localObject);
         else if (c == 'B')
           localArrayList2.add(localObject);
         else if (c == 'A')
           localArrayList1.add(localObject);
      }
    }
    // The order of these four loops sets the display order of the groups.
    int j;
    for (j = 0; j < localArrayList.size(); j++) {
      paramMatrixCursor.addRow((Iterable<?>)localArrayList.get(j));
    }

    for (j = 0; j < localArrayList3.size(); j++) {
      paramMatrixCursor.addRow((Iterable<?>)localArrayList3.get(j));
    }

    for (j = 0; j < localArrayList2.size(); j++) {
      paramMatrixCursor.addRow((Iterable<?>)localArrayList2.get(j));
    }

    for (j = 0; j < localArrayList1.size(); j++)
      paramMatrixCursor.addRow((Iterable<?>)localArrayList1.get(j));
  }

  void postBookRefresh(long paramLong, BookBrowseItemView paramBookBrowseItemView)
  {
    this.handler.post(new ShowDownloadErrorTask(this, paramLong));
  }

  final void scheduleReload() {
    this.handler.post(new ReloadTask(this));
  }

  final void reloadBooks() {
    UserSession session = LeadApplication.getInstance().getUserSession();
    bookAdapter.changeCursor(null);
    if ((session == null) || (TextUtils.isEmpty(session.sessionId)))
      new PresetBooksTask().execute();
    else
      new BookListLoadTask().execute();
  }

  final void onSwipeRight() {
    this.handler.post(new FinishActivityTask(this));
  }

  final void resetPages() {
    // The next initLoader then creates a loader that reads the saved page afresh.
    getSupportLoaderManager().destroyLoader(0);
  }

  final void updateDownloadState() {
    bookAdapter.notifyDataSetChanged();
    new DownloadStateTask().execute();
  }

  void refreshBookView(long paramLong, BookBrowseItemView paramBookBrowseItemView) {
    // Views are recycled, so the refresh is posted only if this view still shows the book with the
    // given id.
    if (paramBookBrowseItemView.getBookId() == paramLong)
      this.handler.post(new ResetProgressTask(this, paramBookBrowseItemView));
  }

  void updateBookProgress(long paramLong, int paramInt, BookBrowseItemView paramBookBrowseItemView)
  {
    // Same id check as above. The progress is then applied on the main thread through the handler.
    if (paramBookBrowseItemView.getBookId() == paramLong)
      this.handler.post(new UpdateProgressTask(this, paramBookBrowseItemView, paramInt));
  }

  void postSwapCursor(Cursor paramCursor)
  {
    this.handler.post(new ChangeCursorTask(this, paramCursor));
  }

  private void showLoading()
  {
    this.loadingAnimation.reset();
    this.loadingBg.setVisibility(View.VISIBLE);
    this.loadingView.startAnimation(this.loadingAnimation);
    this.loadingView.setVisibility(View.VISIBLE);
  }

  final void hideLoading()
  {
    this.loadingView.clearAnimation();
    this.loadingView.setVisibility(View.INVISIBLE);
    this.loadingBg.setVisibility(View.INVISIBLE);
  }

  @Override
public void onClick(View paramView)
  {
    switch (paramView.getId()) {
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

  private void openGradeBrowse(View paramView, int paramInt) {
    Intent localIntent = new Intent(this, UnitBrowseActivity.class);
    // The grade browser opens on the current grade.
    localIntent.putExtra(EXTRA_GRADE, this.grade);
    startActivity(localIntent);
    overridePendingTransition(R.anim.activity_zoom_out_enter, R.anim.activity_zoom_out_exit);
  }

  private void openProfile()
  {
    this.userSession = LeadApplication.getInstance().getUserSession();

    startActivity(new Intent(this, ProfileTabActivity.class));
  }

  private void launchActivity(Class<?> paramClass) {
    startActivity(new Intent(this, paramClass));
  }

  @Override
public void onAddToCart(long paramLong) {
    addToCart((Book)this.bookById.get(Long.valueOf(paramLong)));
  }

  /**
   * A null book only logs an error. A book already in the cart shows a toast and leaves the cart
   * and its bubble unchanged.
   */
  private void addToCart(Book book)
  {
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
   * The list never holds the same book twice. The id set is updated every time, which changes
   * nothing for a repeated id.
   */
  private synchronized void addCartBook(Book paramBook) {
    if (!this.cartBooks.contains(paramBook)) {
      this.cartBooks.add(paramBook);
    }
    this.cartIds.add(paramBook.id);
  }

  private void updateCartBubble() {
    TextView localTextView = (TextView)findViewById(R.id.bubble_in_cart);
    localTextView.setTypeface(this.myriadFont);
    if (localTextView != null) {
      // An empty cart hides the bubble; otherwise the bubble shows the number of books.
      if (this.cartBooks.size() == 0)
        localTextView.setVisibility(View.GONE);
      else {
        localTextView.setText(String.valueOf(this.cartBooks.size()));
        localTextView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
protected void onStop() {
    super.onStop();

    // The cart is saved in the background each time the activity stops.
    new CartSaveTask().execute();
  }

  @Override
public void onDownload(BookRecord record) {
    LeadApplication.getInstance().startDownload(this, record, downloadListener);

    bookAdapter.notifyDataSetChanged();
  }

  private void updateDownloadState(long paramLong1, String paramString, long paramLong2) {
    LeadApplication.getInstance().attachDownload(paramLong1, paramString, paramLong2, downloadListener);
  }

  @Override
public void onBuyNow(long paramLong) {
    addToCart((Book)this.bookById.get(Long.valueOf(paramLong)));
    Intent intent = new Intent(this, ShoppingCartActivity.class);
    // The whole cart list goes along as the "RESULT" extra, including books added before this one.
    intent.putExtra("RESULT", this.cartBooks);

    startActivity(intent);
  }

  /**
   * Uses the activity at index 1 in ActivityStore. Card type 3300 lists book names separated by
   * commas, 3100 shows a rounded discount divided by ten, and 3200 shows a money amount. Only the
   * type of the first card chooses the message template.
   */
  private void showActivityResult()
  {
    ActivityInfo localActivityInfo = ActivityStore.activities.get(1);
    if (localActivityInfo != null) {
      StringBuilder localStringBuilder = new StringBuilder();
      int i;
      CardInfo localCardInfo;
      if (localActivityInfo.cardInfos != null) {
        for (i = 0; i < localActivityInfo.cardInfos.size(); i++) {
          localCardInfo = localActivityInfo.cardInfos.get(i);
          if (localCardInfo != null)
            if (localCardInfo.cardType == 3300L) {
              // Commas are added only between book-card entries. Discount and money values are
              // appended without a separator.
              if (localStringBuilder.length() > 0) {
                localStringBuilder.append(",");
              }
              if (localCardInfo.book != null)
                localStringBuilder.append(localCardInfo.book.name);
            }
            else if (localCardInfo.cardType == 3100L)
            {
              // preferential is rounded before dividing, so 84.6 gives 85 / 10.0 = 8.5.
              localStringBuilder.append(Math.round(localCardInfo.preferential) / 10.0D);
            } else if (localCardInfo.cardType == 3200L) {
              localStringBuilder.append(localCardInfo.money);
            }
        }
        if (localActivityInfo.cardInfos.size() > 0)
        {
            i = (int)localActivityInfo.cardInfos.get(0).cardType;
          if (i == 3300)
            showResultDialog(String.format(getString(R.string.book_quan_huodong), new Object[] { localStringBuilder.toString() }));
          else if (i == 3100)
            showResultDialog(String.format(getString(R.string.discount_quan_huodong), new Object[] { localStringBuilder.toString() }));
          else if (i == 3200)
            showResultDialog(String.format(getString(R.string.xianjin_quan_huodong), new Object[] { localStringBuilder.toString() }));
        }
      }
    }
  }

  private void showResultDialog(String paramString)
  {
    this.payDialog = new CustomDialog(this, 
    	true, "", "", 
    	getString(R.string.pay_finished_dialog_title), 
    	paramString, null, 
    	new DismissPayDialogListener(this), false);
    // As with the upgrade dialog, a failed show() is ignored.
    try {
      this.payDialog.show();
    }
    catch (Exception localException) {
    }
  }

  @Override
public void onNicknameChanged(String paramString) {
    this.userSession = LeadApplication.getInstance().getUserSession();
    // Without a session, the name is cleared and hidden. Otherwise the new nickname is shown,
    // falling back to email and then user id when it is empty.
    if (this.userSession == null) {
      this.userNameView.setText("");
      this.userNameView.setVisibility(View.INVISIBLE);
      return;
    }

    this.userNameView.setVisibility(View.VISIBLE);

    this.userNameView.setText(TextUtils.isEmpty(paramString) ? TextUtils.isEmpty(this.userSession.email) ? this.userSession.uid : this.userSession.email : paramString);
  }

  @Override
public void onAvatarChanged(String paramString) {
    // An empty avatar URL also resets the level progress and the level text.
    if (TextUtils.isEmpty(paramString)) {
      this.userIcon.setImageResource(R.drawable.transparent);

      this.levelProgress.setProgress(0);
      this.levelText.setText("");
    } else {
      this.imageLoader.displayImage(paramString, this.userIcon, this.avatarOptions);
    }
  }

  TextView emptyInfoView;

   public void setHasBooks(boolean paramBoolean) {
  }

   final void loadBuyBooks(){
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
    // The request is sent only with a non-empty session id and asks for 20 books from offset 0.
    // Without a network, a toast is shown and nothing is loaded.
    if ((this.userSession != null) && (!TextUtils.isEmpty(this.userSession.sessionId)))
    {
      showLoading();

      this.asyncLead.getBuyBookList(this.userSession.sessionId, 0L, String.valueOf(20L), new BuyBookListCallback(this));
      // The grade's and unit's page is asked next, so its books are shown last.
      loadPageList();
    }
  }

   /**
    * Groups books by the key grade * 10 + unit (grade 3, unit 2 gives 32) and returns the groups
    * from the highest key down, each group in input order. Null books are skipped, and a null
    * collection returns null. Units of 10 or more share keys with the next grade: grade 1 unit 12
    * and grade 2 unit 2 both give 22.
    */
   protected ArrayList<Book> sortBooks(Collection<Book> paramCollection)
  {
    ArrayList localObject;
    if (paramCollection == null) {
      localObject = null;
    } else {
      localObject = new ArrayList();

      SparseArray localSparseArray = new SparseArray();
      for (Book localBook : paramCollection) {
        if (localBook != null) {
          int i = localBook.grade * 10 + localBook.unit;
          ArrayList localArrayList2 = (ArrayList)localSparseArray.get(i);
          if (localArrayList2 == null) {
            localArrayList2 = new ArrayList();
            localSparseArray.put(i, localArrayList2);
          }
          localArrayList2.add(localBook);
        }
      }

      for (int j = localSparseArray.size() - 1; j >= 0; j--) {
        ArrayList localArrayList1 = (ArrayList)localSparseArray.valueAt(j);
        if (localArrayList1 != null) {
          ((ArrayList)localObject).addAll(localArrayList1);
        }
      }
    }
    return localObject;
  }

  MatrixCursor buildCursor(ArrayList<Book> paramList)
  {
    MatrixCursor localMatrixCursor;
    // A null or empty list yields null rather than an empty cursor, so the grid gets no rows at
    // all, not even padding.
    if ((paramList != null) && (!paramList.isEmpty())) {
      String[] arrayOfString = AccountDatabase.COLUMNS;
      localMatrixCursor = new MatrixCursor(arrayOfString);
      appendBookRows(localMatrixCursor, paramList);

      // Fill the last grid row of three with blank cells, then add three hidden rows.
      int i = (3 - paramList.size() % 3) % 3;
      // With 7 books, (3 - 7 % 3) % 3 = 2 blank cells bring the count to 9. With 6 books the outer
      // % 3 turns 3 into 0, so no blank cell is added. The three Long.MIN_VALUE rows always
      // follow, so 7 books give a 12-row cursor.
      for (int j = 0; j < i; j++) {
        Object[] arrayOfObject = new Object[arrayOfString.length];
        arrayOfObject[0] = Long.MAX_VALUE;
        localMatrixCursor.addRow(arrayOfObject);
      }
      // These rows carry only the id column and every other column is null. The adapter must
      // therefore check the id before reading any other field.
      Object[] arrayOfObject1 = new Object[arrayOfString.length];
      arrayOfObject1[0] = Long.MIN_VALUE;
      localMatrixCursor.addRow(arrayOfObject1);
      Object[] arrayOfObject2 = new Object[arrayOfString.length];
      arrayOfObject2[0] = Long.MIN_VALUE;
      localMatrixCursor.addRow(arrayOfObject2);
      Object[] arrayOfObject3 = new Object[arrayOfString.length];
      arrayOfObject3[0] = Long.MIN_VALUE;
      localMatrixCursor.addRow(arrayOfObject3);
      // Rewinds to before the first row, so a consumer that iterates with moveToNext() starts at
      // row 0.
      localMatrixCursor.moveToPosition(-1);
    } else {
      localMatrixCursor = null;
    }
    return localMatrixCursor;
  }

  /**
   * Writes one 18-value row per non-null book, in the column positions appendSortedRows reads
   * back. Only books whose file name has 'I', 'S', 'B' or 'A' at index 8 are kept. Unlike
   * appendSortedRows, the kept rows stay in list order. A null file name, or one shorter than nine
   * characters, throws.
   */
  private void appendBookRows(MatrixCursor paramMatrixCursor, ArrayList<Book> paramList)
  {
    int i = 0;
    if ((paramMatrixCursor != null) && (paramList != null)) {
      ArrayList localArrayList = new ArrayList();
      new ArrayList<Object>();
      new ArrayList<Object>();
      new ArrayList<Object>();
      for (int j = 0; j < paramList.size(); j++) {
        ArrayList<Object> localRow = new ArrayList<Object>();
        Book localBook = paramList.get(j);
        if (localBook != null) {
          bookById.put(Long.valueOf(localBook.id), localBook);
          localRow.add(0, Long.valueOf(localBook.id));
          localRow.add(1, localBook.bookId);
          localRow.add(2, localBook.name);
          localRow.add(3, Integer.valueOf(localBook.fileSize));
          String filename = localBook.filename;
          localRow.add(4, filename);
          localRow.add(5, Integer.valueOf(localBook.grade));
          localRow.add(6, Integer.valueOf(localBook.unit));
          localRow.add(7, localBook.theme);
          localRow.add(8, Integer.valueOf(localBook.level));
          localRow.add(9, Float.valueOf(localBook.priceO));
          localRow.add(10, Float.valueOf(localBook.priceU));
          localRow.add(11, Float.valueOf(localBook.priceF));
          localRow.add(12, Long.valueOf(localBook.createTime));
          localRow.add(13, Long.valueOf(localBook.deleteTime));
          localRow.add(14, Integer.valueOf(localBook.sort));
          localRow.add(15, localBook.thumbnail);
          localRow.add(16, localBook.url);
          localRow.add(17, Long.valueOf(localBook.downloadId));
          char c = filename.charAt(8);
          if (c == 'I')
            localArrayList.add(localRow);
          else if (c == 'S')
            localArrayList.add(localRow);
          else if (c == 'B')
            localArrayList.add(localRow);
          else if (c == 'A')
            localArrayList.add(localRow);
        }
      }
      for (; i < localArrayList.size(); i++) {
        paramMatrixCursor.addRow((Iterable<?>)localArrayList.get(i));
      }
    }
  }

   /**
    * Reads the shared book map, the owned list and the stored books off the main thread, then
    * fills the grid on the main thread.
    */
   private class BookListLoadTask extends AsyncTask<Void, Void, List<Book>> {
     private BookListLoadTask() {
    }

    protected void onPreExecute()
    {
      showLoading();

      super.onPreExecute();
    }

    protected List<Book> doInBackground(Void[] paramArrayOfVoid)
    {
      bookMap = LeadApplication.getInstance().getBookMap();
      ownBooks = LeadApplication.getInstance().getOwnBooks();

      return AccountDatabase.getInstance(UserBookBrowseActivity.this).queryBooks();
    }

    protected void onPostExecute(List<Book> paramList) {
      showBooks(paramList);
    }

    protected void showBooks(List<Book> paramList)
    {
      super.onPostExecute(paramList);
      hideLoading();
      if (localBooks.size() > 0) {
        localBooks.clear();
      }
      if (paramList != null) {
        localBooks.addAll(paramList);
        // Bought books are stored as well; each is listed once, with the owned ones.
        localBooks.removeAll(ownBooks);
      }

      // The grid is rebuilt only when the query or the owned list has entries. Owned books that
      // are null or have id 0 are skipped.
      if (((paramList != null) && (paramList.size() > 0)) || ((ownBooks != null) && (ownBooks.size() > 0))) {
        bookList.clear();

        if ((ownBooks != null) && (ownBooks.size() > 0)) {
          for (int i = 0; i < ownBooks.size(); i++) {
            Book localBook = ownBooks.get(i);
            if ((localBook != null) && (localBook.id != 0L)) {
              bookList.add(localBook);
            }

          }

        }
        bookList.addAll(localBooks);
        MatrixCursor localMatrixCursor = buildCursor(bookList);
        bookAdapter.changeCursor(localMatrixCursor);
        setHasBooks(true);
      } else {
        setHasBooks(false);
      }

      // Purchased books are requested after every load, whether or not anything was shown.
      loadBuyBooks();
    }
   }

   private class CartRestoreTask extends AsyncTask<Void, Void, List<Book>> {
     private CartRestoreTask() {
    }

    protected List<Book> doInBackground(Void[] paramArrayOfVoid)
    {
      return loadCart(paramArrayOfVoid);
    }

    protected void onPostExecute(List<Book> paramList)
    {
      restoreCart(paramList);
    }

    protected List<Book> loadCart(Void[] paramArrayOfVoid) {
      return database.queryCartBooks();
    }

    protected void restoreCart(List<Book> paramList) {
      super.onPostExecute(paramList);
      cartBooks.clear();
      if ((paramList != null) && (paramList.size() > 0)) {
        Iterator localIterator = paramList.iterator();
        while (localIterator.hasNext()) {
          Book localBook = (Book)localIterator.next();
          addCartBook(localBook);
        }
      }
      updateCartBubble();
    }
   }

   private class CartSaveTask extends AsyncTask<Void, Void, Void> {
     private CartSaveTask() {
    }

    protected Void doInBackground(Void[] paramArrayOfVoid) {
      return saveCart(paramArrayOfVoid);
    }

    protected Void saveCart(Void[] paramArrayOfVoid) {
      // An empty cart is not written, so the stored cart contents are left as they were.
      if ((cartBooks != null) && (cartBooks.size() > 0)) {
        database.saveCartBooks(cartBooks);
      }
      return null;
    }
   }

   class BookGridAdapter extends CursorAdapter
  {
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
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      View localView = super.getView(paramInt, paramView, paramViewGroup);
      if ((localView instanceof BookBrowseItemView)) {
        BookBrowseItemView localBookBrowseItemView = (BookBrowseItemView)localView;

        HashSet localObject = (HashSet)this.viewsByPosition.get(Integer.valueOf(paramInt));
        if (localObject == null) {
          localObject = new HashSet();
          this.viewsByPosition.put(Integer.valueOf(paramInt), (HashSet<BookBrowseItemView>) localObject);
        }
        ((HashSet)localObject).add(localBookBrowseItemView);

        LeadApplication.DownloadTask localTask = LeadApplication.getInstance().getDownloadTask(localBookBrowseItemView.getBookId());
        if (localTask != null) {
          localTask.position = paramInt;

          localBookBrowseItemView.progressView.setVisibility(View.VISIBLE);
          localBookBrowseItemView.progressView.setProgress(localTask.progress);
        }
      }

      return localView;
    }

    @Override
    public View newView(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup) {
      LayoutInflater localLayoutInflater = (LayoutInflater)paramContext.getSystemService("layout_inflater");
      View localView = localLayoutInflater.inflate(R.layout.book_grid_item, paramViewGroup, false);
      return localView;
    }

    @Override
    public void bindView(View paramView, Context paramContext, Cursor paramCursor) {
      paramView.setClickable(false);
      BookBrowseItemView localBookBrowseItemView = (BookBrowseItemView)paramView;

      UserSession localUserSession = LeadApplication.getInstance().getUserSession();

      localBookBrowseItemView.loggedIn = ((localUserSession != null) && 
      	(!TextUtils.isEmpty(localUserSession.sessionId)));

      // Every sub-view is reset here, before the row type is known. List cells are recycled and
      // would otherwise keep the visibility, text and listeners of the book they showed last.
      TextView localTextView1 = (TextView)paramView.findViewById(R.id.book_name);
      localTextView1.setVisibility(View.GONE);

      ImageView localImageView1 = (ImageView)paramView.findViewById(R.id.downloaded_indicate);
      localImageView1.setVisibility(View.GONE);

      ImageView localImageView2 = (ImageView)paramView.findViewById(R.id.book_thumbnail);
      localImageView2.setVisibility(View.GONE);

      ImageButton localImageButton = (ImageButton)paramView.findViewById(R.id.ic_to_buy);
      localImageButton.setVisibility(View.GONE);

      ImageView localImageView3 = (ImageView)paramView.findViewById(R.id.book_locked);
      localImageView3.setVisibility(View.GONE);

      ImageView localImageView4 = (ImageView)paramView.findViewById(R.id.pick_book);
      localImageView4.setVisibility(View.GONE);
      localBookBrowseItemView.pickView = localImageView4;

      TextView localTextView2 = (TextView)paramView.findViewById(R.id.book_desc);
      localTextView2.setVisibility(View.INVISIBLE);

      ProgressView localProgressView = (ProgressView)paramView.findViewById(R.id.book_dl_progress);
      localProgressView.setVisibility(View.GONE);
      localProgressView.setTextView(localTextView2);

      View localView1 = paramView.findViewById(R.id.lock_mask);
      localView1.setVisibility(View.GONE);

      View localView2 = paramView.findViewById(R.id.book_item_wrapper);

      long l = paramCursor.getLong(paramCursor.getColumnIndexOrThrow(BookColumns.ID));
      // Long.MAX_VALUE marks a padding cell. Its wrapper stays visible with nothing shown inside,
      // so it fills a slot as an empty cell. Long.MIN_VALUE marks a trailing row whose wrapper is
      // hidden entirely. Any other id is a real book.
      if (l == 9223372036854775807L) {
        localProgressView.setVisibility(View.GONE);
        localView2.setVisibility(View.VISIBLE);
      } else if (l == -9223372036854775808L) {
        localProgressView.setVisibility(View.GONE);
        localView2.setVisibility(View.GONE);
      } else {
        localView2.setVisibility(View.VISIBLE);
        localImageView2.setVisibility(View.VISIBLE);
        localTextView1.setVisibility(View.VISIBLE);
        localBookBrowseItemView.setCallback(UserBookBrowseActivity.this);
        localBookBrowseItemView.progressView = ((ProgressView)localBookBrowseItemView.findViewById(R.id.book_dl_progress));
        localBookBrowseItemView.progressView.setVisibility(View.GONE);
        String str1 = paramCursor.getString(paramCursor.getColumnIndexOrThrow(BookColumns.BOOK_ID));
        long l2 = paramCursor.getLong(paramCursor.getColumnIndexOrThrow(BookColumns.DOWNLOAD_ID));
        LeadApplication localLeadApplication = LeadApplication.getInstance();
        // The row's download id dates from when the grid was built; a queued download has its own.
        if (localLeadApplication.getDownloadTask(l) != null) l2 = localLeadApplication.getDownloadTask(l).downloadId;
        int localInt1 = localLeadApplication.getDownloadState(l2);
        // Download state 4 shows the progress bar as paused.
        if (localInt1 == 4)
          localBookBrowseItemView.progressView.setPaused(true);
        else {
          localBookBrowseItemView.progressView.setPaused(false);
        }
        String str2 = paramCursor.getString(paramCursor.getColumnIndexOrThrow(BookColumns.NAME));
        localTextView1.setTypeface(myriadFont);

        localTextView1.setText(str2);

        localImageView2.setOnClickListener(localBookBrowseItemView);
        localImageButton.setOnClickListener(localBookBrowseItemView);

        String str3 = paramCursor.getString(paramCursor.getColumnIndexOrThrow(BookColumns.THUMBNAIL));

        int j = 0;
        int k = 4;

        localTextView2.setTypeface(myriadFont);

        BookRecord localBookRecord = LeadApplication.getInstance().getBookRecord(str1);
        if (localBookRecord != null) {
          k = localBookRecord.state;
          j = localBookRecord.progress;
          localBookBrowseItemView.setBookData(localBookRecord);

          // Without a record the cell keeps state 4, the locked look. A record in state 0, 1, 3 or
          // 4 is used as is. Any other state becomes 1 when the file is on disk and 0 when it is not.
          if ((k == 0) || (k == 1) || (k == 3) || (k == 4));
          else if (NetworkUtils.fileExists(localBookRecord.filePath))
            k = 1;
          else {
            k = 0;
          }
         }
        localBookBrowseItemView.state = k;
        switch (k)
        {
        case 3:
          localView1.setVisibility(View.GONE);
          double d = paramCursor.getDouble(paramCursor.getColumnIndexOrThrow(BookColumns.PRICE_F));

          localImageView4.setVisibility(View.VISIBLE);
          localTextView2.setVisibility(View.VISIBLE);
          localImageButton.setVisibility(View.VISIBLE);
          localImageView3.setVisibility(View.GONE);
          localImageView1.setVisibility(View.GONE);
          localBookBrowseItemView.setFree(false);
          DecimalFormat localDecimalFormat = new DecimalFormat("0.00");
          // The full price is shown with two decimals, so 12.5 becomes "12.50".
          String str4 = getString(R.string.price_title, new Object[] { localDecimalFormat.format(d) });

          localImageView4.setBackgroundResource(R.drawable.pick_book_pay);
          localTextView2.setText(str4);
          localImageView4.setOnClickListener(localBookBrowseItemView);
          break;
        case 1:
          localView1.setVisibility(View.GONE);
          localImageView4.setVisibility(View.GONE);
          localImageView4.setImageDrawable(null);
          localImageView4.setOnClickListener(null);
          localImageButton.setVisibility(View.GONE);
          localImageView3.setVisibility(View.GONE);
          localTextView2.setVisibility(View.VISIBLE);
          localImageView1.setVisibility(View.VISIBLE);
          localImageView1.setImageResource(R.drawable.ic_downloaded);
          localTextView2.setText(getString(R.string.read_progress, new Object[] { Integer.valueOf(j) }));
          break;
        case 0:
        case 2:
          localImageView4.setVisibility(View.GONE);
          localImageView4.setImageDrawable(null);
          localImageView4.setOnClickListener(null);
          localImageButton.setVisibility(View.GONE);
          localImageView3.setVisibility(View.GONE);
          localTextView2.setVisibility(View.VISIBLE);
          localImageView1.setVisibility(View.VISIBLE);
          localImageView1.setImageResource(R.drawable.ic_in_cloud);
          localTextView2.setText(getString(R.string.read_progress, new Object[] { Integer.valueOf(j) }));
          localView1.setVisibility(View.GONE);
          break;
        case 4:
          localView1.setVisibility(View.VISIBLE);
          localImageView4.setVisibility(View.GONE);
          localImageView4.setBackgroundResource(0);
          localImageView4.setOnClickListener(null);
          localTextView2.setVisibility(View.GONE);
          localImageButton.setVisibility(View.GONE);
          localImageView3.setVisibility(View.VISIBLE);
          localImageView1.setVisibility(View.GONE);
        }

        // An empty thumbnail URL shows the placeholder directly instead of going through the image
        // loader.
        if (TextUtils.isEmpty(str3))
          localImageView2.setImageResource(R.drawable.book_holder);
        else
          imageLoader.displayImage(str3, localImageView2, bookOptions);
      }
    }
  }

   private class PresetBooksTask extends AsyncTask<Void, Void, Void>
  {
     private ArrayList<Book> books;

    private PresetBooksTask()
    {
    }

    protected Void doInBackground(Void[] paramArrayOfVoid)
    {
      return loadPresets(paramArrayOfVoid);
    }

    protected void onPostExecute(Void paramVoid)
    {
      showPresets(paramVoid);
    }

    protected Void loadPresets(Void[] paramArrayOfVoid)
    {
      try
      {
        InputStream localInputStream = getAssets().open("presets.json");
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        IOUtils.copy(localInputStream, localByteArrayOutputStream);
        localInputStream.close();
        ArrayList<Book> localArrayList = (ArrayList<Book>)Book.createFromJson(new String(localByteArrayOutputStream.toByteArray()));

          // Presets are stored with -1 for both the grade and the unit argument, and each then
          // gets its book record inserted.
          AccountDatabase.getInstance(getApplicationContext()).insertBooks(-1, -1, localArrayList);
        Iterator<Book> localIterator = localArrayList.iterator();
        while (localIterator.hasNext()) {
          Book localBook = localIterator.next();
          BookRecord localBookRecord = LeadApplication.getInstance().getBookRecord(localBook.bookId);

          AccountDatabase.getInstance(getApplicationContext()).insertBookRecord(localBookRecord);
        }
        // Reached only if parsing and both inserts succeed. On any caught exception, books stays
        // null and showPresets leaves the grid as it was.
        this.books = localArrayList;
      } catch (IOException|TwitterException|JSONException localIOException) {
      }
      return null;
    }

    protected void showPresets(Void paramVoid)
    {
      super.onPostExecute(paramVoid);

      if ((this.books != null) && (this.books.size() > 0)) {
        if (bookList != null) {
          bookList.clear();
        }

        bookList = this.books;

        MatrixCursor localMatrixCursor;
        Cursor localCursor = buildCursor(bookList);
        if (localCursor != null) {
          try {
            if (localCursor.moveToFirst()) {
              // subject becomes the theme of the first built row, replacing the value taken from
              // the intent.
              subject = localCursor.getString(localCursor.getColumnIndexOrThrow(BookColumns.THEME));
            }
          }
          finally
          {
            // The finally block rewinds even if reading the theme throws. appendSortedRows walks
            // the cursor with moveToNext() and would otherwise skip the first row.
            localCursor.moveToPosition(-1);
          }
          String[] arrayOfString = localCursor.getColumnNames();
          localMatrixCursor = new MatrixCursor(arrayOfString);

          appendSortedRows(localMatrixCursor, localCursor);

          // Padding here is sized for rows of four from the built cursor's full count, which
          // already includes its own blank and hidden rows. For example, a count of 10 gives (4 -
          // 10 % 4) % 4 = 2 blank cells.
          int i = (4 - localCursor.getCount() % 4) % 4;
          for (int j = 0; j < i; j++) {
            Object[] arrayOfObject2 = new Object[arrayOfString.length];
            arrayOfObject2[0] = Long.valueOf(Long.MAX_VALUE);
            localMatrixCursor.addRow(arrayOfObject2);
          }
          Object[] arrayOfObject1 = new Object[arrayOfString.length];
          arrayOfObject1[0] = Long.valueOf(Long.MIN_VALUE);
          localMatrixCursor.addRow(arrayOfObject1);
          arrayOfObject1 = new Object[arrayOfString.length];
          arrayOfObject1[0] = Long.valueOf(Long.MIN_VALUE);
          localMatrixCursor.addRow(arrayOfObject1);
          arrayOfObject1 = new Object[arrayOfString.length];
          arrayOfObject1[0] = Long.valueOf(Long.MIN_VALUE);
          localMatrixCursor.addRow(arrayOfObject1);

          localMatrixCursor.moveToPosition(-1);
        } else {
          localMatrixCursor = null;
        }

        bookAdapter.changeCursor(localMatrixCursor);
      }

      // Runs even when the presets failed to load, so download state is attached for whatever
      // bookList already holds.
      new DownloadStateTask().execute();
      loadPageList();
    }
   }

   class DownloadStateTask extends AsyncTask<Void, Void, Void>
  {
    DownloadStateTask()
    {
    }

    protected Void doInBackground(Void[] paramArrayOfVoid)
    {
      return updateDownloadStates(paramArrayOfVoid);
    }

    protected Void updateDownloadStates(Void[] paramArrayOfVoid)
    {
      Iterator<Book> localIterator = bookList.iterator();
      while (localIterator.hasNext()) {
        Book localBook = localIterator.next();

        // For signed-out users, the download id is read back from the provider by row id.
        // Signed-in books keep the download id they already carry.
        if ((userSession == null) || (TextUtils.isEmpty(userSession.sessionId)))
        {
          Cursor localCursor = getContentResolver().query(Lead21Provider.BOOK_URI, new String[] { BookColumns.DOWNLOAD_ID }, BookColumns.ID + "=" + localBook.id, null, null);

          if (localCursor != null)
            try {
              if (localCursor.moveToFirst()) {
                localBook.downloadId = localCursor.getLong(localCursor.getColumnIndexOrThrow(BookColumns.DOWNLOAD_ID));
              }
            } finally {
              localCursor.close();
            }
        }
        // Every book in bookList gets the shared download listener attached, whatever the session
        // state.
        updateDownloadState(localBook.id, localBook.filename, localBook.downloadId);
      }
      return null;
    }
  }

   BookBrowseCallbacks.BookBrowseCallback downloadListener = new DownloadListener(this);

  Loader<Cursor> loader;
   final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new BookLoaderCallbacks(this);

   private HashSet<Long> cartIds = new HashSet<Long>();
   ArrayList<Book> bookList = new ArrayList<Book>();
   ArrayList<Book> localBooks = new ArrayList<Book>();
}
