/*
 * Runs a language quiz chosen by age or by exam id. It fetches an exam, caches its audio and
 * pictures in the background, and shows one question at a time with radio options. At the end it
 * scores the answers, stores and uploads the result, offers screenshot sharing and may request an
 * activity reward. Control enters either through the age button, which posts MSG_LOAD_EXAM to the
 * handler, or through an "examId" extra read in onCreate, and both paths meet in PrepareExamTask,
 * whose worker step fills audioPaths and imagePaths before showExam reads them on the main thread.
 * currentQuestionIndex, selectedAnswer and each question's choice field carry the quiz state
 * between showQuestion, onRadioButtonClicked and nextQuestion, and showResult must run only after
 * every choice is stored.
 */
package com.mivetor.lead21.resources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.view.CustomDialog;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.bean.f;
import com.umeng.socialize.controller.listener.SocialSnsPostListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

import twitter4j.ActivityInfo;
import twitter4j.CardInfo;
import twitter4j.Exam;
import twitter4j.Exam.Question;
import twitter4j.UserSession;

public class ExaminationActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = ExaminationActivity.class.getSimpleName();

	/**
	 * Carries the entered age in arg1; ExamHandler passes it to loadExamination.
	 */
	public static final int MSG_LOAD_EXAM = 100;
	/**
	 * Sent from requestTicket's success callback with KEY_RESULT set to true in its data bundle.
	 */
	private static final int MSG_CHECK_RESULT = 200;

	Dialog paymentDialog;
	/**
	 * Maps each question's audio URL to its cached local file path. downloadAudio fills it on the
	 * PrepareExamTask worker and the main thread reads it when a question is shown; a URL missing
	 * here means nothing plays.
	 */
	HashMap<String, String> audioPaths = new HashMap<String, String>();

	private ImageView ageConfirmButton;
	private View welcomeLayout;
	private AlertDialog dialog;
	private ImageButton closeButton;
	private Button playSoundButton;
	private View questionArea;

	private TextView questionNumberText;
	private TextView questionTypeText;
	private TextView questionTitleText;
	private Typeface typeface;

	private ImageView questionImage;
	private RadioGroup optionsGroup;
	private LinearLayout optionImagesLayout;
	private LinearLayout indicatorLayout;

	private ImageButton backButton;
	private ImageView nextQuestionButton;
	private TextView nextButtonText;

	private TextView noQuestionText;

	private Button shareToWeiboButton;
	private Button shareToTweiboButton;
	private Button shareToWeixinButton;
	private Button shareToMoreButton;
	
	private View resultLayout;
	private UMSocialService socialService;
	private ImageView loadingBackground;
	private ImageView loadingImage;

	private MediaPlayer mediaPlayer;

	/**
	 * Opaque ARGB colour handed to highlightText for the two result lines.
	 */
	private static final int HIGHLIGHT_COLOR = 0xfffb6318;

	// 新浪微博
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	// 腾讯微博
	private static final String TENCENT_WEIBO_PACKAGE = "com.tencent.WBlog";
	// 微信
	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private DisplayImageOptions imageOptions;
	private Animation loadingAnimation;
	private UserSession userSession;

	/**
	 * Written by the sharing thread in shareScreenshot just before the chosen share method runs;
	 * every share method attaches this file, so none may run before a screenshot is saved.
	 */
	File shareImageFile;
	/**
	 * Set only by showExam when the loaded exam has at least one question; it stays null until
	 * then.
	 */
	private List<Exam.Question> questions;
	private Exam exam;


	/**
	 * Starts the activity without an "examId" extra, so the welcome screen with the age field is
	 * shown.
	 */
	public static void start(Context context) {
		Intent startIntent = new Intent(context, ExaminationActivity.class);
		context.startActivity(startIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = LeadApplication.getInstance().getUserSession();
		// One share service per activity; shareToWeibo and shareToWeixin set its text and image
		// right before posting.
		socialService = com.umeng.socialize.controller.c.a("com.umeng.share",
				com.umeng.socialize.controller.a_2.SOCIAL);

		setContentView(R.layout.activity_examination);
		typeface = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro.otf");

		initImageOptions();
		Intent intent = getIntent();
		// -1 means no exam id was passed, so the welcome layout stays visible and the quiz waits
		// for the age button.
		int examId = -1;
		if (intent != null) {
			examId = intent.getIntExtra("examId", -1);
		}

		// Views must be bound before loadExamById, which shows the loading overlay through these
		// fields.
		initViews();

	    if(examId != -1){
	  	  	 welcomeLayout.setVisibility(View.GONE);
	  	  	 loadExamById(examId);
	    }
		
	}

	boolean isPaused = false;

	@Override
	protected void onPause() {
		// Cleared again in onResume; playback is stopped so question audio does not keep sounding
		// behind another screen.
		isPaused = true;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		super.onPause();
	}

	/**
	 * Binds every view field and sets the start state: welcome visible; question area, result,
	 * indicators and no-question message hidden; loading overlay invisible. Clicks on the age,
	 * next, share and back controls are all routed to onClick in this class.
	 */
	private void initViews() {
		loadingBackground = (ImageView) findViewById(R.id.exam_loading_bg);
		loadingBackground.setVisibility(View.INVISIBLE);
		loadingImage = (ImageView) findViewById(R.id.exam_loading);
		loadingImage.setVisibility(View.INVISIBLE);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);

		// 测试question区域
		questionArea = findViewById(R.id.question_area);
		questionArea.setVisibility(View.GONE);

		// 开始测试界面
		welcomeLayout = findViewById(R.id.welcome_layout);
		welcomeLayout.setVisibility(View.VISIBLE);

		// 测试结果区域
		resultLayout = findViewById(R.id.result_layout);
		resultLayout.setVisibility(View.GONE);

		noQuestionText = (TextView) findViewById(R.id.get_no_question);
		noQuestionText.setVisibility(View.GONE);


		ageConfirmButton = (ImageView) findViewById(R.id.btn_age_confirm);
		ageConfirmButton.setOnClickListener(this);

		TextView examTitleText = (TextView) findViewById(R.id.exam_title_text);
		examTitleText.setTypeface(typeface);

		// 图像
		questionImage = (ImageView) findViewById(R.id.question_image);
		// 题号
		questionNumberText = (TextView) findViewById(R.id.question_number);
		questionNumberText.setTypeface(typeface);
		// 题目类型
		questionTypeText = (TextView) findViewById(R.id.question_type_name);
		questionTypeText.setTypeface(typeface);
		// 题目内容
		questionTitleText = (TextView) findViewById(R.id.question_title);
		questionTitleText.setTypeface(typeface);
		// 播放声音
		playSoundButton = (Button) findViewById(R.id.play_sound);
		// 选项组
		optionsGroup = (RadioGroup) findViewById(R.id.options);
		// 选项图片
		optionImagesLayout = (LinearLayout) findViewById(R.id.opt_images);
		// 底部显示题目指示器列表

		indicatorLayout = (LinearLayout) findViewById(R.id.questions_indicator);
		indicatorLayout.setVisibility(View.GONE);

		nextQuestionButton = (ImageView) findViewById(R.id.btn_next_question);
		nextQuestionButton.setOnClickListener(this);

		nextButtonText = (TextView) findViewById(R.id.btn_next_text);
		nextButtonText.setTypeface(typeface);

		// 结果按钮
		shareToWeiboButton = (Button) findViewById(R.id.btn_share_to_weibo);
		shareToWeiboButton.setOnClickListener(this);

		shareToTweiboButton = (Button) findViewById(R.id.btn_share_to_tweibo);
		shareToTweiboButton.setOnClickListener(this);

		shareToWeixinButton = (Button) findViewById(R.id.btn_share_to_weixin);
		shareToWeixinButton.setOnClickListener(this);

		shareToMoreButton = (Button) findViewById(R.id.btn_share_to_more);
		shareToMoreButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.exam_back);
		backButton.setOnClickListener(this);

	}

	private void showListeningLoading() {
		// reset lets the spinner restart from its first frame on each call; hideLoading undoes
		// this by clearing the animation and hiding both views.
		loadingAnimation.reset();
		loadingBackground.setVisibility(View.VISIBLE);
		loadingImage.startAnimation(loadingAnimation);
		loadingImage.setVisibility(View.VISIBLE);

	}

	private void hideLoading() {
		 loadingImage.clearAnimation();
		 loadingImage.setVisibility(View.INVISIBLE);
		 loadingBackground.setVisibility(View.INVISIBLE);
		 
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;

		// Only acts once dialog has been assigned; it is shown again when the activity returns to
		// the foreground.
		if (dialog != null) {
			dialog.show();
		}
	}

	private void initImageOptions() {
		// Uses book_holder while loading, for an empty URI and on failure, caches in memory and on
		// disk, and applies no scaling.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.book_holder)
				.showImageForEmptyUri(R.drawable.book_holder).showImageOnFail(R.drawable.book_holder).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).build();

	}

	/* Starts share API */

	final void shareViaSystem() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// Sends the cached screenshot with a subject and text through ACTION_SEND, so Android lets
		// the user pick a receiving app.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.share_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImageFile));
		startActivity(sendIntent);
	}

	final void shareToWeixin() {

		// Text and image are stored on the shared service before posting, so each post carries the
		// values set just before it.
		socialService.a(getString(R.string.share_text));
		socialService.a(new UMImage(this, shareImageFile));
		shareVia(com.umeng.socialize.bean.g.TENCENT);
	}

	final void shareToTweibo() {
	}

	final void shareToWeibo() {
		socialService.a(getString(R.string.share_text));
		socialService.a(new UMImage(this, shareImageFile));
		shareVia(com.umeng.socialize.bean.g.SINA);
	}

	/**
	 * Each radio button's tag is its option index, set in showOptions. A checked button records
	 * that index; otherwise selectedAnswer stays -1, which nextQuestion stores as unanswered.
	 */
	public void onRadioButtonClicked(View view) {
		selectedAnswer = -1;
		boolean checked = ((RadioButton) view).isChecked();
		if (checked) {
			selectedAnswer = (Integer) view.getTag();
		}
	}

	/**
	 * Index of the question on screen. nextQuestion advances it, and it reaches questions.size()
	 * after the last answer.
	 */
	private int currentQuestionIndex = 0;
	/**
	 * Option index picked for the current question. showQuestion resets it to -1, and nextQuestion
	 * copies it into the question's choice.
	 */
	private int selectedAnswer = 0;
	/**
	 * Posts the service's current text and image to the given platform. Both listener callbacks
	 * are empty, so the outcome is not reported to the user.
	 */
	private void shareVia(com.umeng.socialize.bean.g platform) {
		socialService.b(this, platform, new SocialSnsPostListener() {

			@Override
			public void a() {
			}

			@Override
			public void a(int code, f entity) {
			}

		});

	}

	/**
	 * Replaces the question area with the result layout, fills in the count, percentage and badge,
	 * and then starts saving, share-button updates and the reward check.
	 */
	private void showResult() {

		// 标题
		TextView title = (TextView) findViewById(R.id.exam_title_text);
		title.setText(R.string.exam_result); // 显示“测试结果”标题

		questionArea.setVisibility(View.GONE); // 隐藏题目区域
		resultLayout.setVisibility(View.VISIBLE);

		// 祝贺信息: 恭喜
		ImageView congratulations = (ImageView) findViewById(R.id.congratulations);
		congratulations.setVisibility(View.VISIBLE);

		// Unanswered questions hold -1 as their choice, so they count as wrong.
		int correctCount = countCorrectAnswers();

		TextView correctText = (TextView) findViewById(R.id.result_correct);
		correctText.setText(NetworkUtils
				.highlightText(getString(R.string.result_cong, correctCount),
						200, HIGHLIGHT_COLOR));

		TextView sortText = (TextView) findViewById(R.id.result_sort);
		// Example: 5 of 8 correct gives 100f*5/8 = 62.5, cast to 62 and shown as "62%". questions
		// is non-empty here because showExam only starts a quiz with at least one question.
		sortText.setText(NetworkUtils.highlightText(
				getString(R.string.result_sort,
						(int) (100f * correctCount / questions.size()) + "%"), 200,
				HIGHLIGHT_COLOR));

		// The stage drives both the badge and the letter that SaveResultTask saves, so it must be
		// set before that task starts.
		resultStage = getStageFromScore(correctCount);
		ImageView grade = (ImageView) findViewById(R.id.stage_logo);
		grade.setImageResource(getStageDrawable(resultStage));

		// The serial executor runs tasks one at a time; the task's onPostExecute then starts the
		// upload, which reads back the row just written.
		new SaveResultTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		updateShareButtons();
		loadActivityInfo();
	}

	private int resultStage; // I - 0 - 未达标，S - 1-通过，B - 2- 良好，A-3-优秀
	
	/**
	 * Each of these two buttons is enabled only when its app package is installed; the Tencent
	 * Weibo and "more" buttons are left as they are.
	 */
	private void updateShareButtons() {
		if (NetworkUtils.isAppInstalled(this, WEIBO_PACKAGE)) {
			shareToWeiboButton.setEnabled(true);
		} else {
			shareToWeiboButton.setEnabled(false);
		}

		if (NetworkUtils.isAppInstalled(this, WECHAT_PACKAGE)) {
			shareToWeixinButton.setEnabled(true);
		} else {
			shareToWeixinButton.setEnabled(false);
		}
	}

	// 计算结果等级
	private int getStageFromScore(int score) {
		// Correct count to stage: 1–3 gives 1, 4–5 gives 2, 6–8 gives 3, and anything else,
		// including 0, gives 0. Example: 5 correct gives stage 2, letter "B" and badge hg2.
		int stage;
		switch (score) {
		case 1:
		case 2:
		case 3:
			stage = 1;
			break;
		case 4:
		case 5:
			stage = 2;
			break;
		case 6:
		case 7:
		case 8:
			stage = 3;
			break;
		default:
			stage = 0;
			break;
		}
		return stage;
	}

	/**
	 * A higher stage gets a lower-numbered badge. Stage 0 returns 0, and setImageResource(0)
	 * leaves the badge empty.
	 */
	private int getStageDrawable(int stage) {
		int resId;
		switch (stage) {
		case 1:
			resId = R.drawable.hg3;
			break;
		case 2:
			resId = R.drawable.hg2;
			break;
		case 3:
			resId = R.drawable.hg1;
			break;
		default:
			resId = 0;
			break;
		}

		return resId;
	}

	private int countCorrectAnswers() {
		int count = 0;
		for (Question question : questions) {
			if (question.choice == question.correct) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Unlike countCorrectAnswers, this sums each correct question's score weight; the sum is what
	 * gets saved and uploaded.
	 */
	private int calculateScore() {
		int score = 0;
		for (Question question : questions) {
			if (question.choice == question.correct) {
				score += question.score;
			}
		}
		return score;
	}

	/**
	 * Inverse of the letter-to-level mapping in UploadResultTask; any stage outside 0–3 throws.
	 */
	public String getStageLetter(int stage) {
		switch (stage) {
		case 0:
			return "I";
		case 1:
			return "S";
		case 2:
			return "B";
		case 3:
			return "A";
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Walks every stored exam row, not just the latest one, and sends each row's id, weighted
	 * score, stage letter and numeric level with the session id, or an empty string when not
	 * logged in.
	 */
	private class UploadResultTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			Cursor cursor = getContentResolver().query(Lead21Provider.EXAM_URI,
					AccountDatabase.EXAM_PROJECTION, null, null, null);
			// A null cursor means nothing is uploaded.
			if (cursor != null) {

				try {
					while (cursor.moveToNext()) {
						int examId = cursor.getInt(cursor
								.getColumnIndexOrThrow(AccountDatabase.Columns.EXAM_ID));

						String stage = cursor.getString(cursor
								.getColumnIndexOrThrow(AccountDatabase.Columns.STAGE));
						int score = cursor.getInt(cursor
								.getColumnIndexOrThrow(AccountDatabase.Columns.SCORE));

						// Letter back to level: "B" gives 2, and an unknown or null letter gives
						// 0, the same as "I".
						int level = "I".equals(stage) ? 0

						: "S".equals(stage) ? 1

						: "B".equals(stage) ? 2

						: "A".equals(stage) ? 3 : 0;

						if (asyncLead != null) {
							asyncLead.uploadExamResult(examId, score, stage,
									level,
									hasSession() ? userSession.sessionId : "",
									new Lead21ResponseHandle() {

										@Override
										protected void onSuccess(Object data) {
											Log.v(TAG,
													"upload result success for exam id "
															+ examId);
										}
									});
						}
					}
				} finally {
					// Closing in finally releases the cursor even when getColumnIndexOrThrow
					// throws for a missing column.
					cursor.close();
				}
			}

			return null;
		}
	}

	private boolean hasSession() {
		// True only with a session that has a non-empty id; it gates both the upload and the
		// session id sent with it.
		return userSession != null
				&& !TextUtils.isEmpty(userSession.sessionId);
	}

	/**
	 * Keeps one row per exam: it deletes any row with this exam id, then inserts the stage letter
	 * and weighted score.
	 */
	private class SaveResultTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			// exam is non-null here because showResult is reached only after showExam has stored
			// an exam with questions.
			resolver.delete(Lead21Provider.EXAM_URI,
					AccountDatabase.Columns.EXAM_ID + "=" + exam.getId(), null);

			ContentValues values = new ContentValues();
			values.put(AccountDatabase.Columns.EXAM_ID, exam.getId());
			values.put(AccountDatabase.Columns.STAGE, getStageLetter(resultStage));
			values.put(AccountDatabase.Columns.SCORE, calculateScore());
			resolver.insert(Lead21Provider.EXAM_URI, values);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the row is written, so the upload sees the new result.
			uploadIfLoggedIn(result);
		}

		protected void uploadIfLoggedIn(Void result) {
			if (hasSession()) {
				new UploadResultTask().execute();
			}
		}

	}

	/**
	 * Created with the activity on the main thread, so every message it handles runs there.
	 */
	ExamHandler handler = new ExamHandler();

	private class ExamHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_EXAM:
				loadExamination(msg.arg1);
				break;
			case MSG_CHECK_RESULT:
				// Drops any other queued check messages, so several successful ticket replies show
				// the reward once.
				removeMessages(MSG_CHECK_RESULT);
				Bundle bundle = msg.getData();
				boolean success = bundle.getBoolean(KEY_RESULT);
				if (success)
					showActivityReward();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Fetches one exam by id; the loading overlay shown here is hidden later by showExam or
	 * showNoQuestion.
	 */
	private void loadExamById(int examId) {

		showListeningLoading();
		if (asyncLead != null) {
			asyncLead.getExaminationById(examId, "",
					new Lead21ResponseHandle<Exam>() {

						@Override
						protected void onSuccess(Exam entity) {

							new PrepareExamTask().execute(entity);

						}

					});
		}
	}

	/** Fetches the exam's media off the main thread, then shows the exam. */
	private class PrepareExamTask extends AsyncTask<Exam, Void, Exam> {
		@Override
		protected Exam doInBackground(Exam... exams) {
			// Android forbids network I/O on the main thread, so the downloads run here. The same
			// exam object is passed on, with its question list pruned in place.
			prepareMedia(exams[0]);
			return exams[0];
		}

		@Override
		protected void onPostExecute(Exam exam) {
			// onPostExecute runs on the main thread, after both path maps have been filled.
			showExam(exam);
		}
	}

	private void prepareMedia(Exam exam) {
		// Removes unusable questions from exam.mQuestions in place and downloads each remaining
		// question's audio and pictures into the cache dir.
		if (exam == null) {
			return;
		}

		ArrayList<Question> questions = exam.mQuestions;

		if (questions == null || questions.isEmpty()) {
			return;
		}

		Iterator<Question> iterator = questions.iterator();
		while (iterator.hasNext()) {
			Question question = iterator.next();

			// Questions with no answers are removed through the iterator, which avoids a
			// ConcurrentModificationException.
			if (question.answers.size() <= 0) {
				iterator.remove();
				continue;
			}

			String audioPath = question.audio;
			if (!TextUtils.isEmpty(audioPath)) {
				Uri audioUri = Uri.parse(audioPath);
				// The last path segment names the cache file; for example ".../listen/q1.mp3"
				// gives "q1.mp3".
				String audioName = audioUri.getLastPathSegment();

				// Questions whose audio file name does not end in ".mp3" are dropped from the
				// exam.
				if (!audioName.endsWith(".mp3")) {
					iterator.remove();
				}

				if (!audioPaths.containsKey(audioPath)) {
					downloadAudio(audioPath, audioName);
				}
			}

			if (question.type == 1 || question.type == 2) {
				String[] notes = question.content.split("<br>");
				String imageUrl = notes[notes.length - 1];
				if (!TextUtils.isEmpty(imageUrl)
						&& imageUrl.startsWith("http://")) {
					Uri imageUri = Uri.parse(imageUrl);
					String imageName = imageUri.getLastPathSegment();
					if (imageName.endsWith(".jpg")
							&& !imagePaths.containsKey(imageUrl)) {
						question.content = imageUrl;
						downloadImage(imageUrl, imageName);
					}
				}

			}

			// For type 2, each answer's content is an image URL, and each ".jpg" is cached for
			// showOptions.
			if (question.type == 2) {
				for (int i = 0; i < question.answers.size(); i++) {
					String imagePath = question.answers.get(i).content;
					Uri imageUri = Uri.parse(imagePath);
					String imageName = imageUri.getLastPathSegment();
					if (imageName.endsWith(".jpg")
							&& !imagePaths.containsKey(imagePath)) {
						downloadImage(imagePath, imageName);
					}
				}

			}
		}
	}

	/**
	 * Maps image URL to cached file path; filled during PrepareExamTask and read by
	 * showListeningQuestion and showOptions.
	 */
	private HashMap<String, String> imagePaths = new HashMap<String, String>();

	/**
	 * Caches one picture under fileName. A file that already exists is reused without a request.
	 * The path is recorded only after a complete copy.
	 */
	private void downloadImage(String imagePath, String fileName) {
		File cacheDir = NetworkUtils.getCacheDir();

		File file = new File(cacheDir, fileName);
		// Refuses a name whose canonical path lands outside the cache dir, such as one that
		// resolves through "..".
		if (!isInsideDir(cacheDir, file)) {
			return;
		}

		if (file.exists()) {
			imagePaths.put(imagePath, file.getAbsolutePath());
		} else {
			try {
				URL url = new URL(imagePath);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				int timeoutMs = 1000 * 10;

				if (conn.getReadTimeout() != timeoutMs) {

					InputStream imageIn = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					// IOUtils.copy streams the response body to the file until end of stream.
					IOUtils.copy(imageIn, fos);
					imageIn.close();
					fos.close();
					imagePaths.put(imagePath, file.getAbsolutePath());
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				// a part-written file would pass for the cached copy next time
				file.delete();
			}

		}
	}

	/**
	 * Same flow as downloadImage, but for audio, with results recorded in audioPaths.
	 */
	private void downloadAudio(String audioPath, String audioName) {
		File cacheDir = NetworkUtils.getCacheDir();

		File file = new File(cacheDir, audioName);
		if (!isInsideDir(cacheDir, file)) {
			return;
		}

		if (file.exists()) {
			audioPaths.put(audioPath, file.getAbsolutePath());
		} else {
			try {
				URL url = new URL(audioPath);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				int timeoutMs = 1000 * 10;
				if (urlConnection.getReadTimeout() != timeoutMs) {
					InputStream audioIn = urlConnection.getInputStream();
					FileOutputStream audioOut = new FileOutputStream(file);
					IOUtils.copy(audioIn, audioOut);
					audioIn.close();
					audioOut.close();
					audioPaths.put(audioPath, file.getAbsolutePath());
				}

			} catch (MalformedURLException e) {
			} catch (IOException e) {
				// a part-written file would pass for the cached copy next time
				file.delete();
			}

		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator appended to base keeps a
	 * sibling such as "/cache2/x" from passing as inside "/cache". An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// A null dir falls back to the canonical path of the working directory.
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stops any clip that is playing, then starts a new player for the local file; an empty path
	 * or a missing file leaves nothing playing.
	 */
	private void playAudio(String audioPath) {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		if (!TextUtils.isEmpty(audioPath)) {
			File audio = new File(audioPath);
			if (audio.exists()) {
				mediaPlayer = MediaPlayer.create(ExaminationActivity.this,
						Uri.fromFile(audio));
				mediaPlayer.start();
			}
		}

	}

	/**
	 * Fixed first argument to getExamination, sent together with categoryId.
	 */
	private long categoryBase = 1;

	// 开始测试
	private void loadExamination(int age) {
		// Turns the age into a category, stored in the categoryId field, and fetches a matching
		// exam.
		showListeningLoading();
		categoryId = getCategoryIndex(age);
		if (asyncLead != null) {
			asyncLead.getExamination(categoryBase, categoryId, "",
					new Lead21ResponseHandle<Exam>() {

						@Override
						public void onSuccess(Exam exam) {
							new PrepareExamTask().execute(exam);
						}
					});
		}
	}

	/**
	 * Stores the exam even when it is null or empty. With questions, it builds one indicator per
	 * question and shows question 0; otherwise it shows the no-question message. Both paths hide
	 * the loading overlay.
	 */
	private void showExam(Exam exam) {
		this.exam = exam;
		if (exam == null || exam.getQuestions().size() < 1) {
			showNoQuestion();

		} else {
			questions = this.exam.getQuestions();
			createIndicators(questions.size());
			currentQuestionIndex = 0;
			questionArea.setVisibility(View.VISIBLE);
			welcomeLayout.setVisibility(View.GONE);
			showQuestion(currentQuestionIndex);
			hideLoading();
		}
	}

	/**
	 * Old indicators are removed first, so loading a second exam does not add to the first exam's
	 * indicators.
	 */
	private void createIndicators(int length) {
		if (length > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			indicatorLayout.removeAllViews();
			indicatorLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < length; i++) {
				View indicatorItem = layoutInflater.inflate(
						R.layout.indicator_item, null, false);
				indicatorLayout.addView(indicatorItem);
			}
		}

	}

	/**
	 * The item at selectedIndex shows its selected view with a 1-based number, and the others show
	 * the normal background with no text. For example, index 2 shows "3" in the third item. An
	 * out-of-range index changes nothing.
	 */
	private void updateIndicators(int selectedIndex) {
		if (indicatorLayout != null && selectedIndex >= 0
				&& selectedIndex < indicatorLayout.getChildCount()) {
			for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
				View child = indicatorLayout.getChildAt(i);

				View normal = child.findViewById(R.id.indicator_bg_nor);
				View selected = child.findViewById(R.id.indicator_sel);

				TextView indicatorText = (TextView) child
						.findViewById(R.id.indicator_text_sel);
				indicatorText.setTypeface(typeface);
				if (selectedIndex == i) {
					normal.setVisibility(View.GONE);
					selected.setVisibility(View.VISIBLE);
					indicatorText.setText(String.valueOf(i + 1));
				} else {
					normal.setVisibility(View.VISIBLE);
					selected.setVisibility(View.GONE);
					indicatorText.setText("");
				}
			}
		}
	}

	private void showNoQuestion() {
		hideLoading();
		noQuestionText.setVisibility(View.VISIBLE);

	}

	private void showQuestion(int index) {
		// An out-of-range index, such as questions.size() after the last answer, does nothing.
		// Types 1 and 2 use the listening layout, 3 the cloze layout and 4 plain text.
		if (index >= 0 && index < questions.size()) {
			updateIndicators(index);
			questionNumberText.setText(getString(R.string.question_num,
					index + 1));
			// Reset here, so a question left unanswered stores -1.
			selectedAnswer = -1;
			Question question = questions.get(index);
			questionTypeText.setText(question.name);

			if (question.type == 1) {
				showListeningQuestion(question);
			} else if (question.type == 2) {
				showListeningQuestion(question);
			} else if (question.type == 3) {
				showClozeQuestion(question);
			} else if (question.type == 4) {
				showTextQuestion(question);
			}

			// Cleared after the options are rebuilt, so no option starts out checked.
			optionsGroup.clearCheck();
			// On the last question the button reads submit, and nextQuestion then shows the
			// result.
			if (currentQuestionIndex == questions.size() - 1) {
				nextButtonText.setText(R.string.submit);
			} else if (currentQuestionIndex < questions.size() - 1) {
				nextButtonText.setText(R.string.next_question);
			}

			// Plays the question's cached audio automatically, on a separate thread.
			final String audioPath = audioPaths.get(question.audio);
			if (!TextUtils.isEmpty(audioPath)) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						playAudio(audioPath);
					}
				}).start();
			}
		}
	}

	private void showListeningQuestion(final Question question) {
		// Uses a fixed prompt as the title. The picture is shown when prepareMedia replaced the
		// content with a URL, and the play button replays this question's audio.
		final String audioPath = audioPaths.get(question.audio);

		questionTitleText.setText(R.string.listen_to_the_question);

		if (question.content.startsWith("http://")) {
			questionImage.setVisibility(View.VISIBLE);
			// a picture that was not fetched leaves the image empty
			String imagePath = imagePaths.get(question.content);
			questionImage.setImageURI(imagePath == null ? null : Uri.parse(imagePath));
		} else {
			questionImage.setVisibility(View.GONE);
			questionImage.setImageResource(0);
		}

		showOptions(question);
		playSoundButton.setVisibility(View.VISIBLE);
		playSoundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				playAudio(audioPath);
			}
		});
	}

	private void showClozeQuestion(final Question question) {
		questionImage.setVisibility(View.GONE);
		questionImage.setImageResource(0);

		// The content needs at least one marker such as "&1.", because the second piece is read.
		// Example: "She &1.<u> ran</u> fast" splits into "She " and "<u> ran</u> fast", which are
		// joined back together.
		String[] strArray = question.content.split("&\\d+\\.");
		String content = strArray[0] + strArray[1];
		// Keeps only the text before the first literal "null".
		String data = content.split("null")[0];
		int firstU = data.indexOf("<u>");
		// If the first underlined span begins with a space, its whole contents become five &nbsp
		// to form a blank. For example, "He <u> went</u> home" becomes "He
		// <u>&nbsp&nbsp&nbsp&nbsp&nbsp</u> home".
		if (firstU >= 0) {
			// Continuing the example: "<u>" is at 4, so index is 7 and holds a space. "</u>" is at
			// 11, and the result is "She <u>" plus five &nbsp plus "</u> fast".
			int index = firstU + 3;
			char c = data.charAt(index);
			if (c == ' ') {
				int next = data.indexOf("</u>");
				String firstPart = data.substring(0, index);
				String secondPart = data.substring(next, data.length());
				data = firstPart + "&nbsp&nbsp&nbsp&nbsp&nbsp" + secondPart;
			}
		}
		questionTitleText.setText(Html.fromHtml(data));

		showOptions(question);

		// The play button appears only when this question's audio was cached.
		final String audioPath = audioPaths.get(question.audio);
		if (!TextUtils.isEmpty(audioPath)) {
			playSoundButton.setVisibility(View.VISIBLE);
			playSoundButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					playAudio(audioPath);
				}
			});
		} else {
			playSoundButton.setVisibility(View.GONE);
		}

	}

	private void showTextQuestion(Question question) {
		questionImage.setVisibility(View.GONE);
		questionImage.setImageResource(0);
		playSoundButton.setVisibility(View.GONE);

		// Strips a leading question number. For "12. Choose..." the dot is at 2 and "12" matches a
		// positive integer, so content becomes the text from 4 on, "Choose...", dropping the dot
		// and the one character after it. The change is written back into the question.
		int index = question.content.indexOf('.');
		if (index > 0) {
			String substr = question.content.substring(0, index);
			if (substr.matches("^\\+?[1-9][0-9]*$")) {
				question.content = question.content.substring(index + 2,
						question.content.length());
			}
		}
		questionTitleText.setText(Html.fromHtml(question.content));

		showOptions(question);
	}

	private void showOptions(Question question) {
		// Rebuilds one radio button per answer, tagged with its index. For type 2 the pictures go
		// into a separate layout in the same order.
		optionsGroup.removeAllViews();
		optionImagesLayout.removeAllViews();
		optionImagesLayout.setVisibility(View.GONE);

		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < question.answers.size(); i++) {
			RadioButton radioButton = (RadioButton) layoutInflater.inflate(
					R.layout.exam_radio_button, optionsGroup, false);
			radioButton.setTag(i);
			if (question.type == 2) {
				String imageUrl = question.answers.get(i).content;
				String path = imagePaths.get(imageUrl);
				// path is the cached file for this answer's image URL and is null when that image
				// was not cached.
				BitmapDrawable imageDrawable = new BitmapDrawable(
						getResources(), path);
				optionImagesLayout.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) layoutInflater.inflate(
						R.layout.exam_opt_image, optionImagesLayout, false);
				imageView.setImageDrawable(imageDrawable);
				optionImagesLayout.addView(imageView);
				ViewGroup.LayoutParams layoutParams = radioButton
						.getLayoutParams();
				// Picture-option buttons have no text and a fixed height of 60dp converted to
				// pixels.
				layoutParams.height = NetworkUtils.dipToPx(this, 60.0F);
				radioButton.setLayoutParams(layoutParams);
				radioButton.setChecked(false);
				radioButton.setTypeface(typeface);
				optionsGroup.addView(radioButton);
			} else {
				radioButton.setText(question.answers.get(i).content);
				radioButton.setChecked(false);
				radioButton.setTypeface(typeface);
				optionsGroup.addView(radioButton);
			}
		}

	}

	private void nextQuestion() {

		// Audio is stopped before the next question, which may start its own clip.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		// The choice is stored before the last-question check, so showResult counts this answer
		// too.
		questions.get(currentQuestionIndex).choice = selectedAnswer;
		if (currentQuestionIndex == questions.size() - 1) {
			indicatorLayout.setVisibility(View.GONE);
			showResult();
		}
		// After the result, the index moves past the end, and showQuestion then does nothing.
		currentQuestionIndex++;
		showQuestion(currentQuestionIndex);
	}

	private long categoryId = 0;

	private int getCategoryIndex(int age) {
		int categoryId;
		// Example: age 9 gives category 2, under 7 gives 0, and 15 or older gives 5.
		if (age < 7) {
			categoryId = 0;
		} else if (7 == age || 8 == age) {
			categoryId = 1;
		} else if (9 == age || 10 == age) {
			categoryId = 2;
		} else if (11 == age || 12 == age) {
			categoryId = 3;
		} else if (13 == age || 14 == age) {
			categoryId = 4;
		} else {
			categoryId = 5;
		}
		return categoryId;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_share_to_weibo:
		case R.id.btn_share_to_weixin:
		case R.id.btn_share_to_tweibo:
		case R.id.btn_share_to_more:
			shareScreenshot(v.getId());
			break;
		case R.id.btn_next_question:
			// Once the index has passed the last question, the button does nothing.
			if (currentQuestionIndex < questions.size()) {
				nextQuestion();
			}
			break;
		case R.id.btn_age_confirm:
			noQuestionText.setVisibility(View.GONE);
			EditText userAge = (EditText) findViewById(R.id.user_age);
			try {
				// Empty or non-numeric input throws NumberFormatException, which is caught and
				// logged, so no exam loads.
				int age = Integer.valueOf(userAge.getText().toString());
				// Posting through the handler runs loadExamination on a later pass of the main
				// loop.
				handler.sendMessage(Message.obtain(handler, MSG_LOAD_EXAM,
						age, 0));
			} catch (Exception exception) {
				Log.d(TAG, "" + exception.getMessage());
			}
			break;
		case R.id.exam_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void shareScreenshot(final int resId) {

		// The screenshot is taken on the main thread; the PNG file write and the chosen share call
		// run on a new thread.
		View decorView = getWindow().getDecorView().getRootView();

		final Bitmap bitmap = NetworkUtils.takeScreenshot(decorView, false);

		decorView.invalidate();

		new Thread(new Runnable() {

			@Override
			public void run() {
				FileOutputStream imgFile = null;
				try {
					// save the screenshot so the share targets can attach it
					shareImageFile = new File(NetworkUtils.getCacheDir(), "exam_share.png");
					imgFile = new FileOutputStream(shareImageFile);
					// PNG is lossless, so the quality value 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, imgFile);
					switch (resId) {
					case R.id.btn_share_to_more:
						shareViaSystem();
						break;
					case R.id.btn_share_to_weibo:
						shareToWeibo();						
						break;
					case R.id.btn_share_to_tweibo:
						shareToTweibo();
						break;
					case R.id.btn_share_to_weixin:
						shareToWeixin();
						break;
					default:
						break;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (imgFile != null) {
							imgFile.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	private List<Question> createEmptyList() {
		return new ArrayList<Exam.Question>();
	}

	final void loadActivityInfo() {

		// Loads the activity store when it is empty, and requests a ticket only when exactly three
		// activities are held, using the first activity's id.
		if (ActivityStore.activities.size() <= 0) {
			ActivityStore.load(this);
		}

		if (ActivityStore.activities.size() == 3) {
			long activityId = ActivityStore.activities.get(0).id;
			requestTicket(activityId);
		}
	}

	private void requestTicket(long activityId) {
		// Acts only with network and a logged-in session. On success it posts MSG_CHECK_RESULT; on
		// failure it toasts the result's state code.
		if (NetworkUtils.isNetworkAvailable(this)) {
			UserSession session = LeadApplication.getInstance().getUserSession();
			if (session != null
					&& !TextUtils.isEmpty(session.sessionId)) {
				asyncLead.activityGetTicket(session.sessionId, activityId,
						new Lead21ResponseHandle<Result>() {

							@Override
							protected void onFailure(Result result) {
								if (result != null) {
									showMessage(String.valueOf(result.state));
								}
							}

							@Override
							protected void onSuccess(Result data) {
								if (!data.hasError()) {
									Bundle bundle = new Bundle();
									bundle.putBoolean(KEY_RESULT, true);
									Message msg = handler.obtainMessage(
											MSG_CHECK_RESULT);
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							}

						});
			}
		}
	}

	private void showActivityReward() {
		// Builds the reward text from the first activity's cards. Course cards add their book
		// names, comma-separated; discount cards add preferential divided by 10; cash cards add
		// money. The first card's type picks the message template, and other types show no dialog.
		ActivityInfo activityInfo = ActivityStore.activities.get(0);
		Log.d(TAG, "activityInfo = " + activityInfo);
		if (activityInfo != null) {
			StringBuilder sb = new StringBuilder();
			if (activityInfo.cardInfos != null) {
				for (int i = 0; i < activityInfo.cardInfos.size(); i++) {
					CardInfo cardInfo = activityInfo.cardInfos.get(i);
					if (cardInfo != null) {
						if (cardInfo.cardType == 3300) { // 课程券
							if (sb.length() > 0) {
								sb.append(",");
							}
							if (cardInfo.book != null) {
								sb.append(cardInfo.book.name);
							}
						} else if (cardInfo.cardType == 3100) { // 折扣券
							// Example: a preferential value of 85 gives Math.round(85) / 10.0 =
							// 8.5.
							sb.append(Math.round(cardInfo.preferential) / 10.0);
						} else if (cardInfo.cardType == 3200) { // 现金券
							sb.append(cardInfo.money);
						}
					}
				}
				if (activityInfo.cardInfos.size() > 0) {
					switch ((int) activityInfo.cardInfos.get(0).cardType) {
					case 3100:
						showRewardDialog(String
								.format(getString(R.string.discount_quan_huodong),
										sb.toString()));
						break;
					case 3200:
						showRewardDialog(String
								.format(getString(R.string.xianjin_quan_huodong),
										sb.toString()));
						break;
					case 3300:
						showRewardDialog(String
								.format(getString(R.string.book_quan_huodong),
										sb.toString()));
						break;
					}
				}
			}
		}
	}

	private void showMessage(String message) {
		ErrorToast.show(message);
	}

	private void showRewardDialog(String message) {
		// Clicking the dialog's button finishes the activity, ending the quiz screen.
		paymentDialog = new CustomDialog(this, true, "", "",
				getString(R.string.pay_finished_dialog_title), message, null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				}, false);
		try {
			// Any exception thrown by show is caught and ignored, so no dialog appears in that
			// case.
			paymentDialog.show();
		} catch (Exception e) {

		}
	}
}
