/*
 * Loads a poll by owner and id, shows a spinner, and then shows one row each for the question,
 * every answer and the vote total. A vote is sent with its own progress, and once it is accepted
 * loadData runs again, so the counts and the checkmark come from the server. The owner of the view
 * must call loadData; the constructor only sets up the layout.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.PollOption;
import com.syvitix.androidgvnu.api.PollsAddVote;
import com.syvitix.androidgvnu.api.PollsGetById;

import java.util.ArrayList;

/**
 * A poll in full: its question and its answers, each with its share of the votes. Until the user
 * has voted, a tap on an answer votes for it, and the poll is loaded again.
 */
public class PollAttachView extends LinearLayout {
	private int oid, pid;

	public PollAttachView(Context context, int oid, int pid) {
		super(context);
		this.oid = oid;
		this.pid = pid;
		setOrientation(VERTICAL);
		setPadding(0, Global.scale(4), 0, Global.scale(4));
	}

	public void loadData() {
		removeAllViews();
		// Whatever was shown before, poll or error, is replaced by the spinner.
		addView(new ProgressBar(getContext()));
		new PollsGetById(oid, pid).setCallback(new PollsGetById.Callback() {
			@Override
			public void success(String question, ArrayList<PollOption> options, int answerID, int numVotes) {
				show(question, options, answerID, numVotes);
			}

			@Override
			public void fail(int ecode, String emsg) {
				removeAllViews();
				TextView err = (TextView) inflate(getContext(), R.layout.poll_option, null);
				// An ecode of -1 picks err_text and any other picks the generic error. Tapping the
				// message loads again.
				err.setText(ecode == -1 ? R.string.err_text : R.string.error);
				err.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
					}
				});
				addView(err);
			}
		}).exec(this);
	}

	private void show(String question, ArrayList<PollOption> options, int answerID, int numVotes) {
		removeAllViews();
		TextView q = (TextView) inflate(getContext(), R.layout.poll_option, null);
		q.setText(question);
		q.setTextColor(getResources().getColor(R.color.main_text));
		addView(q);
		for (final PollOption opt : options) {
			TextView v = (TextView) inflate(getContext(), R.layout.poll_option, null);
			// The answer the user picked gets a checkmark after its text. The bar level below is
			// percent times 100, so 37.5 percent becomes 3750 of the drawable's 0 to 10000 range.
			v.setText(getResources().getString(R.string.poll_option, opt.title, Math.round(opt.percent), opt.numVotes) + (opt.id == answerID ? " \u2713" : ""));
			// the bar behind the answer is as long as its share
			v.getBackground().setLevel(Math.round(opt.percent * 100));
			// An answerID of 0 means no vote yet, and only then are the answers tappable.
			if (answerID == 0) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						vote(opt.id);
					}
				});
			}
			addView(v);
		}
		TextView total = (TextView) inflate(getContext(), R.layout.poll_option, null);
		total.setText(Global.langPlural(R.array.poll_votes, numVotes, getResources()));
		addView(total);
	}

	private void vote(int answerID) {
		new PollsAddVote(oid, pid, answerID).setCallback(new PollsAddVote.Callback() {
			@Override
			public void success() {
				loadData();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// A failed vote leaves the poll as shown and only shows a toast.
				android.widget.Toast.makeText(getContext(), ecode == -1 ? R.string.err_text : R.string.error, android.widget.Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}
}
