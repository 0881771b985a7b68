/*
 * Fetches a poll's question, its answers, the user's own answer and the vote total. parse packs
 * the four into an Object[] in the order Callback.success takes them, or returns null, which
 * invokeCallback turns into fail(-2, "").
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollsGetById extends APIRequest {
	Callback callback;

	public PollsGetById(int ownerID, int pollID) {
		super("polls.getById");
		param("owner_id", ownerID).param("poll_id", pollID);
	}

	/**
	 * {question, options, the answer the user voted for (0: none), total votes}; null when the
	 * reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			JSONArray answers = r.getJSONArray("answers");
			ArrayList<PollOption> options = new ArrayList<PollOption>();
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.getJSONObject(i);
				PollOption opt = new PollOption();
				opt.id = a.getInt("id");
				opt.title = a.getString("text");
				opt.numVotes = a.getInt("votes");
				// The rate is read as a double and narrowed to float, stored as the server gives
				// it with no scaling.
				opt.percent = (float) a.getDouble("rate");
				options.add(opt);
			}
			// question and votes are required; if either is missing, the whole reply is
			// unreadable. A missing answer_id gives 0.
			return new Object[] { r.getString("question"), options, r.optInt("answer_id"), r.getInt("votes") };
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-2, "");
		} else {
			Object[] r = (Object[]) result;
			// The Integer values unbox to the callback's int parameters.
			callback.success((String) r[0], (ArrayList<PollOption>) r[1], (Integer) r[2], (Integer) r[3]);
		}
	}

	public interface Callback {
		public void success(String question, ArrayList<PollOption> options, int answerID, int numVotes);
		public void fail(int ecode, String emsg);
	}
}
