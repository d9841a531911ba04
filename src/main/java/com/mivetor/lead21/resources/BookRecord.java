package com.mivetor.lead21.resources;

import twitter4j.Book;

/**
 * A book as the grid and the download queue see it: the book, its cell state, where its file
 * lies and how far it has been read.
 */
public class BookRecord {

	/** The book this record is for. */
	public Book bookInfo;

	/**
	 * Cell state: 0 in the cloud, 1 downloaded, 2 downloading, 3 for sale (price, cart and buy
	 * buttons), 4 locked.
	 */
	public int state = 4;

	/** Percent read, shown on the cell as "read N%". */
	public int progress;

	/** Where the reader resumes. */
	public int readingProgress;

	/** 1 once the server has taken the report of the finished download. */
	public int downloadStatus;

	/** The downloaded file. */
	public String filePath;
}
