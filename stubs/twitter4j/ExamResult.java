// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): an uploaded exam result (type 1 = the placement exam).
package twitter4j;

public class ExamResult {
	public int examId;
	public int type;
	public int score;
	public String stage;
	public int level;
	public long time;
}
