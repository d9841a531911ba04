// Stands in for the lead21 API client (twitter4j package, the maker's own client): each call runs in turn on one background
// thread against the server (LeadServer) and answers through the TwitterAdapter reply of the same name, or onException
// with the server's status code. A session error (20119) is first handed to the attached account listener.
package twitter4j;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mivetor.lead21.account.AccountListenerRegistry;

public class AsyncLead {
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AsyncLead");
		t.setDaemon(true);
		return t;
	});
	private final LeadServer server;
	private volatile AccountListenerRegistry.AccountListener accountListener;

	public AsyncLead() {
		this(LeadServer.getInstance());
	}

	public AsyncLead(LeadServer server) {
		this.server = server;
	}

	public void attachAccountListener(AccountListenerRegistry.AccountListener listener) {
		accountListener = listener;
	}

	/** Drops the listener if it is still the attached one. */
	public void detachAccountListener(AccountListenerRegistry.AccountListener listener) {
		if (accountListener == listener) {
			accountListener = null;
		}
	}

	private interface Call {
		void run() throws TwitterException;
	}

	private void call(final TwitterMethod method, final TwitterAdapter adapter, final Call call) {
		executor.execute(() -> {
			try {
				call.run();
			} catch (TwitterException e) {
				AccountListenerRegistry.AccountListener listener = accountListener;
				if (e.getStatusCode() == LeadServer.SESSION_REPLACED && listener != null) {
					listener.handleSessionError(e);
				}
				adapter.onException(e, method);
			}
		});
	}

	public void login(String account, String password, TwitterAdapter a) {
		call(TwitterMethod.LOGIN, a, () -> a.login(server.login(account, password)));
	}

	public void thirdPartyLogin(ThirdParty thirdParty, TwitterAdapter a) {
		call(TwitterMethod.THIRD_PARTY_LOGIN, a, () -> a.login(server.thirdPartyLogin(thirdParty)));
	}

	public void register(String account, String password, TwitterAdapter a) {
		call(TwitterMethod.REGISTER_ACCOUNT, a, () -> a.registerAccount(server.register(account, password)));
	}

	public void logout(String sessionId, TwitterAdapter a) {
		call(TwitterMethod.LOGOUT, a, () -> a.logout(server.logout(sessionId)));
	}

	public void updatePassword(String sessionId, String oldPassword, String newPassword, TwitterAdapter a) {
		call(TwitterMethod.UPDATE_PASSWORD, a, () -> a.updatePassword(server.updatePassword(sessionId, oldPassword, newPassword)));
	}

	/** A null nickName leaves it as it is. */
	public void editProfile(String sessionId, String nickName, int gender, TwitterAdapter a) {
		call(TwitterMethod.EDIT_PROFILE, a, () -> a.editProfile(server.editProfile(sessionId, nickName, gender)));
	}

	public void updatePhoto(String sessionId, File photo, TwitterAdapter a) {
		call(TwitterMethod.UPDATE_PHOTO, a, () -> a.updatePhoto(server.updatePhoto(sessionId, photo)));
	}

	public void getSingleBase(String sessionId, String uid, TwitterAdapter a) {
		call(TwitterMethod.GET_SINGLE_BASE, a, () -> a.getSingleBase(server.getSingleBase(sessionId, uid)));
	}

	public void getPageList(int grade, int unit, String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_PAGE_LIST, a, () -> a.getPageList(server.getPageList(grade, unit, sessionId)));
	}

	public void getBuyBookList(String sessionId, long start, String count, TwitterAdapter a) {
		call(TwitterMethod.GET_BUY_BOOK_LIST, a, () -> a.getBuyBookList(server.getBuyBookList(sessionId, start, count)));
	}

	/** bookIds: comma separated. */
	public void getBookState(String sessionId, String bookIds, TwitterAdapter a) {
		call(TwitterMethod.GET_BOOK_STATE, a, () -> a.getBookState(server.getBookState(sessionId, bookIds)));
	}

	public void reportDownloadBegin(String sessionId, String bookId, TwitterAdapter a) {
		call(TwitterMethod.REPORT_DOWNLOAD_BEGIN, a, () -> a.reportDownloadBegin(server.reportDownload(sessionId, bookId, false)));
	}

	public void reportDownloaded(String sessionId, String bookId, TwitterAdapter a) {
		call(TwitterMethod.REPORT_DOWNLOADED, a, () -> a.reportDownloaded(server.reportDownload(sessionId, bookId, true)));
	}

	public void getWealthList(String sessionId, long start, int listType, String count, TwitterAdapter a) {
		call(TwitterMethod.GET_WEALTH_LIST, a, () -> a.getWealthList(server.getWealthList(sessionId)));
	}

	public void getRechargeRecords(String sessionId, long start, String count, TwitterAdapter a) {
		call(TwitterMethod.GET_RECHARGE_RECORDS, a, () -> a.getRechargeRecords(server.getRechargeRecords(sessionId, start, count)));
	}

	public void rechargeGolden(String sessionId, long amount, TwitterAdapter a) {
		call(TwitterMethod.RECHARGE_GOLDEN, a, () -> a.rechargeGolden(server.rechargeGolden(sessionId, amount)));
	}

	public void orderCreate(String sessionId, String bookIds, TwitterAdapter a) {
		call(TwitterMethod.ORDER_CREATE, a, () -> a.orderCreate(server.orderCreate(sessionId, bookIds)));
	}

	public void updatePayType(String sessionId, String orderId, long payState, String couponId, String bookIds, TwitterAdapter a) {
		call(TwitterMethod.UPDATE_PAY_TYPE, a, () -> a.updatePayType(server.updatePayType(sessionId, orderId, payState, couponId, bookIds)));
	}

	public void orderPay(String sessionId, String orderId, String realMoney, int payMode, TwitterAdapter a) {
		call(TwitterMethod.ORDER_PAY, a, () -> a.orderPay(server.orderPay(sessionId, orderId, realMoney, payMode)));
	}

	public void orderFinish(String sessionId, String orderId, String realMoney, int payMode, String payTypeCode, TwitterAdapter a) {
		call(TwitterMethod.ORDER_FINISH, a, () -> a.orderFinish(server.orderFinish(sessionId, orderId, realMoney, payMode)));
	}

	public void orderGoldenPay(String sessionId, int goldenCount, int payMode, TwitterAdapter a) {
		call(TwitterMethod.ORDER_GOLDEN_PAY, a, () -> a.orderGoldenPay(server.orderGoldenPay(sessionId, goldenCount, payMode)));
	}

	public void orderGetState(String sessionId, String orderId, TwitterAdapter a) {
		call(TwitterMethod.ORDER_GET_STATE, a, () -> a.orderGetState(server.orderGetState(sessionId, orderId)));
	}

	public void reportYLResult(String sessionId, String transactionId, boolean success, TwitterAdapter a) {
		call(TwitterMethod.REPORT_YL_RESULT, a, () -> a.reportYLResult(server.reportYLResult(sessionId, transactionId)));
	}

	public void activityGetPageList(String sessionId, String keyword, int page, long pageSize, TwitterAdapter a) {
		call(TwitterMethod.ACTIVITY_GET_PAGE_LIST, a, () -> a.activityGetPageList(server.getActivities(sessionId)));
	}

	public void activityGetTicket(String sessionId, long activityId, TwitterAdapter a) {
		call(TwitterMethod.ACTIVITY_GET_TICKET, a, () -> a.activityGetTicket(server.getTicket(sessionId, activityId)));
	}

	public void getCouponList(String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_COUPON_LIST, a, () -> a.getCouponList(server.getCouponList(sessionId)));
	}

	public void updateUseDays(int days, boolean increase, String sessionId, TwitterAdapter a) {
		call(TwitterMethod.UPDATE_USE_DAYS, a, () -> a.useDaysUpdated(server.updateUseDays(sessionId)));
	}

	public void getExperience(String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_EXPERIENCE, a, () -> a.getExperience(server.getExperience(sessionId)));
	}

	public void getGrowUpList(String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_GROW_UP_LIST, a, () -> a.getGrowUpList(server.getGrowUpList(sessionId)));
	}

	public void getExamination(long examType, long categoryId, String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_EXAMINATION, a, () -> a.getExamination(server.getExamination(examType, categoryId)));
	}

	public void getExaminationById(int examId, String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_EXAMINATION_BY_ID, a, () -> a.getExamination(server.getExaminationById(examId)));
	}

	public void getExamResults(String sessionId, TwitterAdapter a) {
		call(TwitterMethod.GET_EXAM_RESULTS, a, () -> a.getExamResults(server.getExamResults(sessionId)));
	}

	public void uploadExamResult(int examId, int score, String stage, int level, String sessionId, TwitterAdapter a) {
		call(TwitterMethod.UPLOAD_EXAM_RESULT, a, () -> a.examUploaded(server.uploadExamResult(sessionId, examId, score, stage, level)));
	}

	/** Answers null when the offered version is not above versionCode. */
	public void upgrade(String sessionId, int versionCode, int platform, String channelId, TwitterAdapter a) {
		call(TwitterMethod.UPGRADE, a, () -> a.upgrade(server.upgrade(versionCode, channelId)));
	}
}
