/*
 * Robolectric tests of ExaminationActivity: a full run opened from ProfileTabActivity, the age
 * screen, the rules that turn question content into a title, and media named outside the cache
 * dir. Private methods such as showExam, prepareMedia, getCategoryIndex and getStageFromScore are
 * invoked through call, and private fields are read through field. Results are checked in the
 * local Lead21Provider exam table and on the server through Host. Before each test every
 * ShadowMediaPlayer source is given media info, so any audio can be prepared and played.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.resources.ExaminationActivity;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.NetworkUtils;
import com.umeng.socialize.media.UMImage;

import twitter4j.Exam;
import twitter4j.ExamResult;
import twitter4j.UserSession;

/** The placement exam from the profile, its result, the share and the activity reward. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	/** The device plays every audio file it is given. */
	@Before
	public void playable() {
		// Every data source gets a 1000 ms duration and no preparation delay, so players start at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void examFromTheProfileRunsEveryQuestionTypeThenSavesUploadsSharesAndRewards() throws Exception {
		UserSession session = Host.signIn();
		File cache = NetworkUtils.getCacheDir();
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Each MediaPlayer created is recorded, so the test can count players and check which one
		// plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Installs one share target's package, so exactly one of the two share buttons below is
		// enabled.
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		shadowOf(Host.context().getPackageManager()).installPackage(weibo);

		ProfileTabActivity profile = Host.start(new Intent(Host.context(), ProfileTabActivity.class));
		// Waits until ActivityStore.activities holds three entries before the profile's button is
		// used.
		assertTrue(Host.await(() -> ActivityStore.activities.size() == 3));
		profile.findViewById(R.id.btn_go_exam).performClick();
		assertTrue(Host.await(() -> shadowOf(profile).peekNextStartedActivity() != null));
		ExaminationActivity exam = Host.next(profile);
		// an earlier result of the same exam, replaced by this one
		ContentValues earlier = new ContentValues();
		earlier.put("exam_id", 1);
		Host.context().getContentResolver().insert(Lead21Provider.EXAM_URI, earlier);
		((EditText) exam.findViewById(R.id.user_age)).setText("8");
		exam.findViewById(R.id.btn_age_confirm).performClick();
		assertTrue(Host.await(() -> exam.findViewById(R.id.question_area).isShown()));

		// 1: listening, its picture and its audio from the cache dir, played on showing and on Play
		assertEquals("Question 1 Listen and choose.", text(exam, R.id.question_number) + " " + text(exam, R.id.question_title));
		// The question's picture and audio must already be written into the cache dir before it is
		// shown.
		assertTrue(new File(cache, "hen.jpg").length() > 0 && new File(cache, "hen.mp3").length() > 0);
		assertNotNull(((ImageView) exam.findViewById(R.id.question_image)).getDrawable());
		assertEquals("a hen|a cat|a bus|", options(exam));
		// Showing the question plays its audio on its own: one player, already playing.
		assertTrue(Host.await(() -> players.size() == 1 && players.get(0).isPlaying()));
		exam.findViewById(R.id.play_sound).performClick();
		// Play builds a second player instead of reusing the first one.
		assertTrue(players.size() == 2 && players.get(1).isPlaying());
		assertEquals(DataSource.toDataSource(Host.context(), Uri.fromFile(new File(cache, "hen.mp3"))),
				((ShadowMediaPlayer) Shadow.extract(players.get(1))).getDataSource());
		ViewGroup indicators = exam.findViewById(R.id.questions_indicator);
		// One indicator per question; eight questions in this exam.
		assertEquals(8, indicators.getChildCount());
		assertEquals("1", ((TextView) indicators.getChildAt(0).findViewById(R.id.indicator_text_sel)).getText().toString());
		assertFalse(indicators.getChildAt(1).findViewById(R.id.indicator_sel).isShown());
		assertEquals("Next", text(exam, R.id.btn_next_text));
		answer(exam, 0);

		answer(exam, 1);
		// 3: picture options, the pictures in their own row
		ViewGroup pictures = exam.findViewById(R.id.opt_images);
		assertEquals(3, pictures.getChildCount());
		assertTrue(((BitmapDrawable) ((ImageView) pictures.getChildAt(2)).getDrawable()).getBitmap().getWidth() > 0);
		// Picture options carry no text, so each of the three entries reads empty.
		assertEquals("|||", options(exam));
		assertTrue(((TextView) indicators.getChildAt(2).findViewById(R.id.indicator_text_sel)).getText().length() > 0);
		answer(exam, 2);
		answer(exam, 0);
		// 5: cloze, the first underlined span made a blank
		TextView title = exam.findViewById(R.id.question_title);
		// The underlined word becomes a blank of five non-breaking spaces, still underlined.
		assertEquals("Yesterday Tom \u00a0\u00a0\u00a0\u00a0\u00a0 to the park.", title.getText().toString().trim());
		assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), UnderlineSpan.class).length);
		answer(exam, 0);
		answer(exam, 2);
		// 7: text, the leading number stripped
		assertEquals("Which one is a fruit?", title.getText().toString());
		answer(exam, 1);
		// On the last question the Next label turns into Submit.
		assertEquals("Submit", text(exam, R.id.btn_next_text));
		answer(exam, 2);

		// 6 of 8 right (5 and 6 wrong): 75%, stage A; the weighted score 80 is stored and uploaded
		assertTrue(exam.findViewById(R.id.result_layout).isShown());
		assertEquals("Test result", text(exam, R.id.exam_title_text));
		assertEquals("Congratulations! You answered 6 questions correctly.", text(exam, R.id.result_correct));
		assertEquals("You did better than 75% of the children.", text(exam, R.id.result_sort));
		assertEquals(R.drawable.hg1, shadowOf(((ImageView) exam.findViewById(R.id.stage_logo)).getDrawable()).getCreatedFromResId());
		assertTrue(Host.await(() -> "A80".equals(storedResult(1))));
		assertTrue(Host.await(() -> uploaded(session, 1) != null));
		ExamResult uploaded = uploaded(session, 1);
		assertEquals("A 80 3", uploaded.stage + " " + uploaded.score + " " + uploaded.level);
		// with the exam taken, the profile's button opens it no more
		profile.findViewById(R.id.btn_go_exam).performClick();
		uploaded(session, 1);
		assertNull(shadowOf(profile).peekNextStartedActivity());

		// the share buttons of installed apps only; the reward of the first activity's ticket
		assertTrue(exam.findViewById(R.id.btn_share_to_weibo).isEnabled());
		assertFalse(exam.findViewById(R.id.btn_share_to_weixin).isEnabled());
		// The reward dialog opens without a tap once the result is in.
		assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog reward = ShadowDialog.getLatestDialog();
		assertEquals("You got discount coupons: 8.5 off.",
				((TextView) reward.findViewById(R.id.custom_dialog_message)).getText().toString());

		// The screenshot is deleted first, so its existence afterwards proves the share wrote it
		// anew.
		File shot = new File(cache, "exam_share.png");
		shot.delete();
		exam.findViewById(R.id.btn_share_to_more).performClick();
		assertTrue(Host.await(() -> shadowOf(exam).peekNextStartedActivity() != null));
		Intent send = shadowOf(exam).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent carries the screenshot file as its stream.
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shot.length() > 0);
		exam.findViewById(R.id.btn_share_to_weibo).performClick();
		// The social service's media and text are private fields, read by reflection after the
		// share click.
		Object social = field(exam, "socialService");
		assertTrue(Host.await(() -> field(social, "media") != null));
		assertEquals(shot, ((UMImage) field(social, "media")).file);
		assertEquals("I just took the Lead21 English test!", field(social, "text"));

		// The dialog's right button finishes the exam screen.
		reward.findViewById(R.id.custom_dialog_right).performClick();
		assertTrue(exam.isFinishing());
	}

	@Test
	public void ageScreenSendsOnlyANumberAndAnExamIdSkipsItAndBackCloses() throws Exception {
		ExaminationActivity exam = Host.start(new Intent(Host.context(), ExaminationActivity.class));
		EditText age = exam.findViewById(R.id.user_age);
		// A non-numeric age starts no loading and the welcome layout stays.
		age.setText("ten");
		exam.findViewById(R.id.btn_age_confirm).performClick();
		Host.idle(500);
		assertFalse(exam.findViewById(R.id.exam_loading).isShown());
		assertTrue(exam.findViewById(R.id.welcome_layout).isShown());
		// category 5 has an exam with no questions
		age.setText("15");
		exam.findViewById(R.id.btn_age_confirm).performClick();
		assertTrue(Host.await(() -> exam.findViewById(R.id.get_no_question).isShown()));
		assertFalse(exam.findViewById(R.id.exam_loading).isShown());

		// the category of ages 6..15, the stage of 0..8 correct answers
		StringBuilder rules = new StringBuilder();
		// Ages 6..15 give "0112233445": for example 6 is 0, 7 and 8 are 1, 15 is 5.
		for (int i = 6; i <= 15; i++) {
			rules.append(call(exam, "getCategoryIndex", i));
		}
		rules.append(' ');
		// 0..8 correct answers give stages "011122333": for example 0 is 0, 1 to 3 are 1, 6 to 8
		// are 3.
		for (int i = 0; i <= 8; i++) {
			rules.append(call(exam, "getStageFromScore", i));
		}
		assertEquals("0112233445 011122333", rules.toString());

		// An examId extra skips the age screen and loads that exam directly.
		ExaminationActivity direct = Host.start(new Intent(Host.context(), ExaminationActivity.class).putExtra("examId", 2));
		assertFalse(direct.findViewById(R.id.welcome_layout).isShown());
		assertTrue(Host.await(() -> direct.findViewById(R.id.question_area).isShown()));
		assertEquals("by bus|by boat|on foot|", options(direct));
		direct.findViewById(R.id.exam_back).performClick();
		assertTrue(direct.isFinishing());
	}

	@Test
	public void clozeBlankAndNumberStripRules() throws Exception {
		ExaminationActivity exam = Host.start(new Intent(Host.context(), ExaminationActivity.class));
		Exam custom = new Exam();
		// Each row is a type and a content string: two type 3 (cloze) and four type 4 (text).
		String[][] rows = { { "3", "A <u> b</u> c <u> d</u>.&1.null tail" }, { "3", "A <u>b</u> c&2.x" },
				{ "4", "12. Twelve" }, { "4", "0. Zero" }, { "4", "07. Seven" }, { "4", "A. Letter" } };
		for (String[] row : rows) {
			Exam.Question question = new Exam.Question();
			question.type = Integer.parseInt(row[0]);
			question.content = row[1];
			// Each question gets an empty audio name and one blank answer before it is shown.
			question.audio = "";
			question.answers.add(new Exam.Answer());
			custom.mQuestions.add(question);
		}
		// showExam is private, so it is invoked by reflection on the UI thread.
		exam.runOnUiThread(() -> call(exam, "showExam", custom));
		// Expected titles in row order: the first content shows with only its first underline
		// blanked and its tail after "&1." dropped, the second as "A b cx", and of the numbered
		// titles only "12. " is stripped, while "0. ", "07. " and "A. " stay.
		String[] shown = { "A \u00a0\u00a0\u00a0\u00a0\u00a0 c d.", "A b cx", "Twelve", "0. Zero", "07. Seven", "A. Letter" };
		for (String expected : shown) {
			assertEquals(expected, text(exam, R.id.question_title).trim());
			exam.findViewById(R.id.btn_next_question).performClick();
		}
	}

	@Test
	public void mediaNamedOutsideTheCacheDirIsNotWrittenAndItsQuestionShowsWithoutIt() throws Exception {
		ExaminationActivity exam = Host.start(new Intent(Host.context(), ExaminationActivity.class));
		Exam escape = (Exam) Host.ask(r -> Host.lead().getExaminationById(1, "", r));
		Exam.Question listening = escape.mQuestions.get(0);
		// "..%2F" is a percent-encoded "../", so the decoded names would point one level above the
		// cache dir.
		listening.content = listening.content.replace("hen.jpg", "..%2Fescape.jpg");
		listening.audio = listening.audio.replace("hen.mp3", "..%2Fescape.mp3");
		File outside = NetworkUtils.getCacheDir().getParentFile();
		// prepareMedia must write nothing above the cache dir, yet still write sun.jpg, the media
		// of the other questions.
		exam.runOnUiThread(() -> call(exam, "prepareMedia", escape));
		assertFalse(new File(outside, "escape.jpg").exists() || new File(outside, "escape.mp3").exists());
		assertTrue(new File(NetworkUtils.getCacheDir(), "sun.jpg").exists());
		exam.runOnUiThread(() -> call(exam, "showExam", escape));
		// The listening question still shows its title, with no picture set.
		assertEquals("Listen and choose.", text(exam, R.id.question_title));
		assertNull(((ImageView) exam.findViewById(R.id.question_image)).getDrawable());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String options(Activity exam) {
		// Joins each option's text followed by "|", so three options with empty text give "|||".
		ViewGroup group = exam.findViewById(R.id.options);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			out.append(((TextView) group.getChildAt(i)).getText()).append('|');
		}
		return out.toString();
	}

	/** Picks an option and goes on. */
	private static void answer(Activity exam, int option) {
		((ViewGroup) exam.findViewById(R.id.options)).getChildAt(option).performClick();
		// Picking alone does not advance; the next button moves on or submits.
		exam.findViewById(R.id.btn_next_question).performClick();
	}

	/** The exam's one stored row as stage and score. */
	private static String storedResult(int examId) {
		// Queries the stage and score columns of rows for this exam id.
		try (Cursor cursor = Host.context().getContentResolver().query(Lead21Provider.EXAM_URI,
				new String[] { "stage", "score" }, "exam_id=?", new String[] { String.valueOf(examId) }, null)) {
			// Returns stage followed by score, such as "A" and 80 giving "A80", only when exactly
			// one row exists; otherwise null.
			return cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) + cursor.getInt(1) : null;
		}
	}

	private static Object call(Object target, String name, Object argument) {
		try {
			// Looks only at methods declared on the runtime class and invokes the first one with
			// this name, passing one argument.
			for (Method method : target.getClass().getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return method.invoke(target, argument);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			// A missing method or a failing call becomes an AssertionError, so the test fails at
			// once.
			throw new AssertionError(e);
		}
	}

	private static Object field(Object target, String name) {
		try {
			// Looks only at fields declared on the object's own runtime class, not its
			// superclasses.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static ExamResult uploaded(UserSession session, int examId) {
		// Scans the session's results from the server for this exam id; null when none matches
		// yet, which the callers' waits poll on.
		for (ExamResult result : (List<ExamResult>) Host.ask(r -> Host.lead().getExamResults(session.sessionId, r))) {
			if (result.examId == examId) {
				return result;
			}
		}
		return null;
	}
}
