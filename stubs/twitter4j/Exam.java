// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): an exam with its questions.
package twitter4j;

import java.util.ArrayList;

public class Exam {
	public int id;
	public long category;
	public String name;
	public ArrayList<Question> mQuestions = new ArrayList<Question>();

	public int getId() {
		return id;
	}

	public ArrayList<Question> getQuestions() {
		return mQuestions;
	}

	/** type 1 listening (audio, picture url after the last <br>), 2 picture options, 3 cloze, 4 text. */
	public static class Question {
		public String name;
		public int type;
		public int score;
		public String content;
		public String audio;
		public ArrayList<Answer> answers = new ArrayList<Answer>();
		public int correct;
		public int choice = -1;
	}

	public static class Answer {
		public String content;
	}
}
