// Stands in for the lead21 API client's callback base (twitter4j package, the maker's own client): one reply method per
// call of AsyncLead, each doing nothing until a listener overrides it.
package twitter4j;

import java.util.List;

public class TwitterAdapter {
	public void login(UserSession session) {}
	public void registerAccount(UserSession session) {}
	public void logout(boolean result) {}
	public void updatePassword(boolean result) {}
	public void editProfile(UserSession session) {}
	public void updatePhoto(UserSession session) {}
	public void getSingleBase(UserSession session) {}
	public void getPageList(List<Book> books) {}
	public void getBuyBookList(List<Book> books) {}
	public void getBookState(List<Book> books) {}
	public void reportDownloadBegin(boolean canStart) {}
	public void reportDownloaded(boolean success) {}
	public void getWealthList(List<Wealth> wealthList) {}
	public void getRechargeRecords(List<RechargeRecord> records) {}
	public void rechargeGolden(RechargeRecord record) {}
	public void orderCreate(Order order) {}
	public void updatePayType(Order order) {}
	public void orderPay(String payResult) {}
	public void orderFinish(boolean result) {}
	public void orderGoldenPay(String payResult) {}
	public void orderGetState(OrderState state) {}
	public void reportYLResult(boolean result) {}
	public void activityGetPageList(List<ActivityInfo> activities) {}
	public void activityGetTicket(boolean result) {}
	public void getCouponList(List<Coupon> coupons) {}
	public void useDaysUpdated(boolean result) {}
	public void getExperience(Experience experience) {}
	public void getGrowUpList(List<GrowUp> growUps) {}
	public void getExamination(Exam exam) {}
	public void getExamResults(List<ExamResult> results) {}
	public void examUploaded(boolean result) {}
	public void upgrade(ApkInfo apkInfo) {}

	public void onException(TwitterException e, TwitterMethod method) {}
}
